package com.jalvotec.mall;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jalvotec.util.AutoListView;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.Utils;
import com.galdeno.DBManager;
import com.galdeno.GoodsInfo;
import com.valvitra.guard.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows goods cached in SQLite first, then fetches from the server on a worker thread. Results
 * reach the UI only through mHandler.
 */
public class Mall_Fragment extends Fragment implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener {
	protected static final String TAG = "Mall_Fragment";

	private static final int Load_From_SQLite    = 0;  //读取本地数据库，做界面刷新
	private static final int Init_Start = 2;
	private static final int Init_Down = 3;
	private static final int Load_More_Finish = 4;
	private static final int Load_Data_Over = 5;
	private static final int Goods_Detailed = 6;

	private View rootView;

	private AutoListView lstv;
	private Mall_Adapter adapter;

	/**
	 * Set true on the calling thread when a request starts, and cleared by its worker thread. Calls
	 * made while it is true are dropped, not queued.
	 */
	volatile boolean Locked = false;
	private DBManager dbManager;

	public ProgressDialog myDialog = null;

	private List<GoodsInfo>	GoodsList = new ArrayList<GoodsInfo>();

	private boolean mLoadDataFinish = false;

	/**
	 * Post-incremented on each request, so the first request asks for page 0, the next for page 1,
	 * and so on. The reload button and pull-to-refresh send page 0, whose answer restarts the
	 * count at 1; a dropped load leaves it unchanged.
	 */
	private int myPage = 0;//从服务器获得数据使用的页数

	private ImageButton	BtnReload;

	//==============================
	public Mall_Fragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is kept across onCreateView calls. It is detached from its old parent first,
		// because a view with a parent cannot be added again. Reuse skips setup and the initial
		// fetch.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.show_goods_list, container, false);

			dbManager = new DBManager(getActivity());
			lstv = (AutoListView) rootView.findViewById(R.id.lstv);

			//首先显示本地数据库中的记录
			GoodsList = dbManager.Get_Goods(-1);
			// The adapter shares this exact list object, so later updates must change it in place
			// and not reassign it.
			adapter = new Mall_Adapter(getActivity(), mHandler, GoodsList);
			lstv.setAdapter(adapter);

			lstv.setOnRefreshListener(Mall_Fragment.this);
			lstv.setOnLoadListener(Mall_Fragment.this);

			//从服务器最新拉取数据
			Locked = false;	//解锁
			okHttp_Get_Goods_List("Login",URLs.Master_Server,myPage++);

			BtnReload = (ImageButton) rootView.findViewById(R.id.imgBtn_reload );

			BtnReload.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Locked) {  //是否锁定，如果锁定，则不允许刷新，可以避免用户重复点击
						Log.e(TAG, "上次网络访问还未结束，拒绝本次连接……");
					} else {
						Log.i(TAG, "刷新数据");
						Toast.makeText(getActivity(), "刷新数据，请稍后...", Toast.LENGTH_SHORT).show();
						okHttp_Get_Goods_List("Login",URLs.Master_Server,0);//刷新第一页
					}
				}
			});
		}

		return rootView;
	}

	//==============================
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case Load_From_SQLite://读取本地数据库

					Log.i(TAG, "收到消息：Load_From_SQLite");

					//更新界面数据
					List<GoodsInfo> result =  (List<GoodsInfo>) msg.obj;
					lstv.onRefreshComplete();
					lstv.onLoadComplete();

					// Cleared and refilled in place because the adapter holds this same list
					// reference.
					GoodsList.clear();
					GoodsList.addAll(result);

					lstv.setResultSize(result.size());
					adapter.notifyDataSetChanged();
					break;

				case Init_Start:
					Log.i(TAG, "Init_Start");
					myDialog = ProgressDialog.show(getActivity(), null, "连接服务器，请稍后……", true);
					break;

				case Init_Down:
					Log.i(TAG, "Init_Down");
					if (myDialog != null) {
						myDialog.dismiss();
					}
					break;

				case Load_Data_Over:
					Log.i(TAG, "收到消息：Load_Data_Over，已经读取服务器全部数据");
					lstv.onLoadComplete();
					// A result size of 0 marks that everything has been loaded.
					lstv.setResultSize(0);//数据全部加载完
					adapter.notifyDataSetChanged();
					break;

				case Goods_Detailed:
					Bundle msgBundle = msg.getData();
					int ProductID	= msgBundle.getInt("ProductID");
					String Product	= msgBundle.getString("Product");
					Log.i(TAG, "Goods_Detailed 查看商品详细：" + ProductID);
					Intent intent = new Intent();
					intent.setClass(getActivity(), MallDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("ProductID", ProductID);
					bundle.putString("Product", Product);
					bundle.putString("URL", URLs.Master_Server + URLs.Article_URL);
					intent.putExtras(bundle);
					startActivity(intent);
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onRefresh() {
		okHttp_Get_Goods_List("Login",URLs.Master_Server,0);
	}

	@Override
	public void onLoad() {
		Log.e(TAG, "滑动到底部，从服务器读取数据");
		// A dropped call keeps the page; the running request ends the load indicator.
		if (!Locked) {
			okHttp_Get_Goods_List("Login",URLs.Master_Server,myPage++);
		}
	}

	//==========================================================
	//解释传入的Json数据并刷新列表
	public void Process_Goods_List(String Json_Goods_List, int iPage) {
		try {
			JSONObject jsonobject = new JSONObject(Json_Goods_List);

			// Overwrites a shared static on every response. A value "X" becomes "X/goods_img/",
			// and the adapters read it when building image URLs.
			URLs.ImgSrv_Goods = jsonobject.getString("ImgSrv_Goods") + "/goods_img/";

			Log.e(TAG, "ImgSrv_Goods:" + URLs.ImgSrv_Goods);

			JSONArray jsonarray = jsonobject.getJSONArray("GoodsList");

			if (jsonarray.length() == 0) {
				mLoadDataFinish = true;  //服务器上数据全部加载完
			}

			// Page 0 empties the table before inserting and restarts the page count; later pages
			// are added to it. A parse error during the loop leaves the rows inserted so far, and
			// the list is reloaded from the table.
			if (iPage == 0) {
				dbManager.Clear_Goods();//清空内容
				myPage = 1;
			}

			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject singleRecord = jsonarray.getJSONObject(i);

				int ProductID = singleRecord.getInt("ProductID");  //产品ID
				String Brand = singleRecord.getString("Brand");  //品牌
				int SellerID = singleRecord.getInt("SellerID");  //商家ID
				int Stock = singleRecord.getInt("Stock");  //库存
				int Sales = singleRecord.getInt("Sales");  //销量

				String Seller = singleRecord.getString("Seller");  //商家名称
				String Icon_File = singleRecord.getString("Icon_File");
				String Banner = singleRecord.getString("Banner");
				String Product = singleRecord.getString("Product");//名称
				String Special_Tips = singleRecord.getString("Special_Tips");//特别提示
				String Keyword = singleRecord.getString("Keyword"); //关键词

				String GoodsType = singleRecord.getString("GoodsType");//商品类型
				String GoodsLevel = singleRecord.getString("GoodsLevel");//商品级别
				String Area = singleRecord.getString("Area");//区域

				String SetOnTop = singleRecord.getString("SetOnTop");

				double OrgPrice = singleRecord.getDouble("OrgPrice");
				double DisPrice = singleRecord.getDouble("DisPrice");

				dbManager.Add_Goods(	ProductID,Brand,SellerID,Seller,Icon_File,Banner,Product,
										Special_Tips,Keyword,GoodsType,GoodsLevel,Area,Stock,
										Sales,OrgPrice,DisPrice,SetOnTop);
			}

			// 读取数据
			if (jsonarray.length() > 0) {
				Log.d(TAG, "从服务器读取记录数:" + jsonarray.length() + "，刷新ListView");
				//更新界面中数据
				Message msg = mHandler.obtainMessage();
				msg.what = Load_From_SQLite;
				// The UI is reloaded from the database instead of from the parsed JSON, so the
				// screen matches what was stored.
				msg.obj = dbManager.Get_Goods(-1);
				mHandler.sendMessage(msg);

			} else {
				Log.d(TAG, "从服务器读取记录数:" + jsonarray.length() + "，已经读取全部记录");
				Message msg = mHandler.obtainMessage();
				msg.what = Load_Data_Over;
				mHandler.sendMessage(msg);
			}

		} catch (Exception e) {
			Log.e(TAG, "解释商品列表 Json数据出错:" + e.getMessage());
			e.printStackTrace();
			mHandler.obtainMessage(Load_From_SQLite, dbManager.Get_Goods(-1)).sendToTarget();
		}
	}

	//==============================
	//访问网络获得商品列表，Max_GoodsID从SQLite数据库获得
	public void okHttp_Get_Goods_List(final String Option, final String Srv_URL, final int iPage) {
		if (Locked) {//是否锁定，如果锁定，则不允许刷新，可以避免用户重复点击
			Log.e(TAG, "上次网络访问还未结束，拒绝本次连接……");
		} else {
			Locked = true;  //	锁定，一次只允许访问一个连接 true - 锁定   false - 解锁
			new Thread(new Runnable() {
				@Override
				public void run() {

					String Max_GoodsID = dbManager.Get_Max_GoodsID() + "";
					Log.i(TAG, "Max_GoodsID:" + Max_GoodsID);

					//使用Map传递参数
					HashMap<String, Object> paramsMap = new HashMap<String, Object>();

					paramsMap.put("Option", Option);
					paramsMap.put("Channel", URLs.Channel);
					paramsMap.put("Page", iPage + "");
					paramsMap.put("DeviceID", Keys.DeviceID);
					paramsMap.put("PK_Name", Keys.PK_Name);
					paramsMap.put("PK_Version", Keys.PK_Version);
					paramsMap.put("PK_Code", Keys.PK_Code);
					paramsMap.put("Max_GoodsID", Max_GoodsID);

					String Result = Utils.OkHttpPost(URLs.Master_Server + URLs.Get_Mall_Product, paramsMap);

					// A null result or the string "NetWork_Error" counts as failure; the list is
					// reloaded from the table, which ends the refresh and load indicators.
					if (Result == null || Result.equals("NetWork_Error")) {
						Log.e(TAG, "获取商品详情：获取的数据是NULL");
						mHandler.obtainMessage(Load_From_SQLite, dbManager.Get_Goods(-1)).sendToTarget();
					} else {
						Process_Goods_List(Result, iPage);
					}

					// Reached on success and failure alike, because Process_Goods_List catches its
					// own exceptions.
					Locked = false;  //	解锁
				}
			}).start();
		}
	}
}
