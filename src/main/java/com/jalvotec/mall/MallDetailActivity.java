/*
 * Shows one product's detail screen. It is built first from records in the local database and then
 * refreshed from the server. onCreate reads the product row, fills a top header and a stock
 * header, wires the bottom buttons, and calls setupViews. setupViews attaches the detail list and
 * the sub-product grid, then starts a background fetch. The fetch thread parses the JSON reply
 * into the database and posts to mHandler, so the views are updated on the main thread. Buttons,
 * the sub-product adapter and the parser all reach the screen through mHandler's message codes.
 */
package com.jalvotec.mall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotec.shopcart.ShopCartActivity;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galdeno.GoodsDetail;
import com.galdeno.GoodsInfo;
import com.galdeno.SubGoodsInfo;
import com.valvitra.guard.R;
import com.callatix.MD5Util;
import com.callatix.WeiXinUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MallDetailActivity extends Activity {

	private ListView mListview;
	private MallDetailAdapter Mall_DetailAdapter;
	private SubGoods_Adapter SubGoods_Adapter;
	private ImageView mImageView;
	private int myOffset = 0;
	private List<GoodsInfo> Goods_List = new ArrayList<GoodsInfo>();
	private List<GoodsDetail> GoodsDetail_List = new ArrayList<GoodsDetail>();
	private List<SubGoodsInfo> SubGoods_List = new ArrayList<SubGoodsInfo>();
	private GridView SubGoods_GridView;

	private TextView mTextView_Product;
	private TextView mProductName;
	private TextView mKeyword;
	private TextView mSaleprice;
	private TextView mDiscountPrice;
	private TextView mSeller;
	private TextView mStock;
	private TextView mLevel;
	private TextView mArea;
	private TextView mSpecial_Tips;
	private TextView mSales;

	private Button Btn_Add_to_cart, Btn_Buy_now, Btn_ShopCart, Btn_Collection;

	private ImageButton Btn_Share;

	private View TopView;
	private View StockView;
	private View BottomView;
	/**
	 * Set in onCreate so other classes can reach the live screen, for example to call
	 * NotifyDataSetChanged; it is not cleared anywhere here.
	 */
	public static MallDetailActivity _instance = null;
	protected static final String TAG = "MallDetail";
	private Context mContext;

	private static AlertDialog m_AlertDlg;
	public ProgressDialog myDialog = null;
	/**
	 * Message codes for mHandler. Reflash_Buys is public so other classes can ask for the cart
	 * count to be redrawn. The handler also reacts to 0 (show progress) and -1 (timeout).
	 */
	private static final int Init_Down = 1;
	private static final int Reflash_Begin = 10;
	private static final int Reflash_Down = 11;
	private static final int LoadData_Down = 12;
	public static final int Reflash_Buys = 2;
	private static final int Buy_Now = 18;
	private static final int Add_To_ShopCart = 19;

	private String ImgSavePath;

	int ProductID = 0;
	int SellerID = 0;

	/**
	 * Stock gates both purchase paths: Buy now and sub-product taps each refuse when it is zero or
	 * less.
	 */
	int Stock = 0;
	int Sales = 0;
	String Product = "";
	int Banner = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去标题栏
		setContentView(R.layout.goods_list_detail);
		_instance = this;
		mContext = this;
		// Keeps only the last segment of the package name, so a package "x.y.z" gives "/z".
		ImgSavePath = "/"
				+ mContext.getPackageName().substring(
						mContext.getPackageName().lastIndexOf(".") + 1);

		Bundle bundle = this.getIntent().getExtras(); // 得到传过来的bundle
		// The caller must put ProductID into the extras. A missing key gives 0, and an intent with
		// no extras at all makes getExtras return null, so this line throws.
		ProductID = bundle.getInt("ProductID");
		Product = bundle.getString("Product");

		title_center = (TextView) findViewById(R.id.title_center);
		title_left = (TextView) findViewById(R.id.title_left);

		title_left.setText(R.string.detail);
		title_left.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		mTextView_Product = (TextView) findViewById(R.id.product_name);
		Btn_Share = (ImageButton) findViewById(R.id.imgBtn_share);
		// The share button starts hidden; its listener is wired but only reachable if something
		// makes the button visible.
		Btn_Share.setVisibility(View.GONE);
		Btn_Share.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						mContext);
				builder.setTitle("分享到微信");
				builder.setIcon(R.drawable.weixin_icon_48);
				builder.setCancelable(true);
				builder.setItems(new String[] { "朋友圈", "好友" },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Title and description are read from the views at click time, so
								// they show what onCreate set from the database row.
								String Title = mTextView_Product.getText()
										.toString();
								String Description = mSpecial_Tips.getText().toString()+ " " +mKeyword.getText().toString();
								// The link carries the stored UnionID preference, the MD5 of the
								// product ID, the plain ID and the title.
								String ShareURL = URLs.Product_Detailed + "?UID="+Keys.Get_Preference(mContext, "UnionID")+"&SNMD="+MD5Util.MD5Encode(String.valueOf(ProductID),"")+"&SN=" + String.valueOf(ProductID)+"&Title="+Title;
								Log.i(TAG, "要分享的页面：" + ShareURL);
								// If the view holds no bitmap, the app icon is decoded and used as
								// the thumbnail instead.
								Bitmap IconThumb = ((BitmapDrawable) mImageView.getDrawable()).getBitmap();
								if (IconThumb != null) {
									Log.i(TAG, "要分享的图标大小："	+ IconThumb.getWidth() + " x "	+ IconThumb.getHeight());
								}else{
									Log.e(TAG,"没有获取到图标的 Bitmap");	
									IconThumb = BitmapFactory.decodeResource(
											mContext.getResources(),
											R.drawable.icon32);	 
								}
								// Item 0 passes true and item 1 passes false to the share helper;
								// both close the dialog afterwards.
								switch (which) {
									case 0: {
										WeiXinUtil.ShareWebPageToWeiXin(
												mContext,
												true,
												Title,
												Description,IconThumb,ShareURL);
										dialog.dismiss();
										break;
									}
									case 1: {
										WeiXinUtil.ShareWebPageToWeiXin(
												mContext,
												false,
												Title,
												Description,IconThumb,ShareURL);
										dialog.dismiss();
										break;
									}
									case 2: {
										dialog.dismiss();
										break;
									}
								}
							}
						});
				builder.create().show();

			}
		});

		// Reads the product's rows from the local database. At least one row is required, since
		// get(0) throws on an empty list.
		Goods_List = Keys.dbManager.Get_Goods(ProductID);
		Log.i(TAG, "商品详情，返回记录数：" + Goods_List.size());
		GoodsInfo info = Goods_List.get(0);
		// These locals shadow the fields of the same name, so the rest of onCreate, including its
		// listeners, sees the database values. The ProductID field keeps the intent value used by
		// setupViews and the fetch.
		int ProductID = info.ProductID;
		String Product = info.Product;
		String seller = info.Seller;
		String Special_Tips = info.Special_Tips;
		String Icon_File = info.Icon_File;
		String Keyword = info.Keyword;
		String GoodsType = info.GoodsType;
		String GoodsLevel = info.GoodsLevel;
		int Banner = info.Banner;
		// Stock and Sales go into fields, unlike the other values, because the buttons and the
		// grid check Stock later.
		Stock = info.Stock;
		Sales = info.Sales;
		double OrgPrice = info.OrgPrice;
		double DisPrice = info.DisPrice;

		// Inflated without a parent; setupViews attaches them to the list as header and footer
		// views.
		TopView = getLayoutInflater().inflate(R.layout.goods_list_item, null);
		StockView = getLayoutInflater().inflate(R.layout.goods_detail_stock,
				null);
		BottomView = getLayoutInflater().inflate(R.layout.goods_detail_bottom,
				null);
		
		mProductName = (TextView) TopView.findViewById(R.id.tv_GoodsName);
		mSpecial_Tips = (TextView) TopView.findViewById(R.id.tv_special_tips);
		mKeyword = (TextView) TopView.findViewById(R.id.tv_Keyword);
		mSaleprice = (TextView) TopView.findViewById(R.id.tv_saleprice);
		mDiscountPrice = (TextView) TopView
				.findViewById(R.id.tv_discount_price);
		mSeller = (TextView) TopView.findViewById(R.id.tv_seller);
		mLevel = (TextView) TopView.findViewById(R.id.tv_goods_level);
		mArea = (TextView) TopView.findViewById(R.id.tv_product_area);
		mImageView = (ImageView) TopView.findViewById(R.id.iv_image);

		mProductName.setText(info.Product);
		mSpecial_Tips.setText(info.Special_Tips);
		mKeyword.setText(info.Keyword);
		// An empty area, seller or level hides that line instead of showing an empty label.
		if (info.Area.equals("")) {
			mArea.setVisibility(View.GONE);
		} else {
			mArea.setText(info.Area);
		}
		if (info.Seller.equals("")) {
			mSeller.setVisibility(View.GONE);
		} else {
			mSeller.setText(info.Seller);
		}
		if (info.GoodsLevel.equals("")) {
			mLevel.setVisibility(View.GONE);
		} else {
			mLevel.setText(info.GoodsLevel);
		}

		mSaleprice.setVisibility(View.GONE);
		mDiscountPrice.setVisibility(View.GONE);

		Log.i(TAG, "TopView 添加完毕：" + Goods_List.size());

		String full_url = URLs.ImgSrv_Goods + "/" + Icon_File;
		mImageView.setVisibility(View.VISIBLE);
		mImageView.setTag(full_url);
		// Universal Image Loader fetches the icon asynchronously, using the shared download
		// options.
		ImageLoader.getInstance().displayImage(full_url, mImageView, URLs.DownLoadImgOptions);

		mTextView_Product.setText(Product);

		// Shrinks the title for long names: 15 characters give size 12, 25 give size 10, and 10 or
		// fewer keep the layout's size.
		int Product_name_len = Product.length();
		if (Product_name_len > 10 && Product_name_len < 20) {
			mTextView_Product.setTextSize(12);
		} else if (Product_name_len >= 20) {
			mTextView_Product.setTextSize(10);
		}

		mSales = (TextView) StockView.findViewById(R.id.tv_Sales);
		mStock = (TextView) StockView.findViewById(R.id.tv_Stock);
		mSales.setText(String.valueOf(Sales) + " 单");
		// Zero or negative stock shows the out-of-stock text in red instead of a count.
		if (Stock > 0) {
			mStock.setText(String.valueOf(Stock) + " 件");
		} else {
			mStock.setText("缺货");
			mStock.setTextColor(Color.RED);
		}

		Btn_ShopCart = (Button) findViewById(R.id.btn_shop_cart);
		Btn_Collection = (Button) findViewById(R.id.btn_collection);
		Btn_Add_to_cart = (Button) findViewById(R.id.btn_add_to_cart);
		Btn_Buy_now = (Button) findViewById(R.id.btn_buy_now);

		// Draws the current cart count on the cart button as soon as the screen opens.
		mHandler.sendEmptyMessage(Reflash_Buys);

		Btn_ShopCart.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				Log.i(TAG, "点击购物车");
				// The count is refreshed before ShopCartActivity starts with an empty bundle.
				mHandler.sendEmptyMessage(Reflash_Buys);
				Intent Intent_Shoppingcart = new Intent();
				Intent_Shoppingcart.setClass(mContext, ShopCartActivity.class);
				Bundle Bundle_Shoppingcart = new Bundle();
				Intent_Shoppingcart.putExtras(Bundle_Shoppingcart);
				startActivity(Intent_Shoppingcart);
			}
		});

		Btn_Collection.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
			}
		});

		Btn_Add_to_cart.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				Keys.dbManager.Get_ShopCart_Counts();
			}
		});

		Btn_Buy_now.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {

				Log.i(TAG, "立刻购买，先添加到购物车，再转入购物车界面,ProductID = "
						+ ProductID);
				// As choosing a sub-product: out of stock cannot be bought; else the first
				// sub-product goes into the cart.
				if (Stock <= 0) {
					Toast.makeText(mContext, "此产品缺货，暂不能购买", Toast.LENGTH_SHORT).show();
					return;
				}
				// With no sub-products loaded nothing is added, but the cart count is still
				// redrawn and the cart screen still opens.
				if (!SubGoods_List.isEmpty()) {
					Keys.dbManager.Add_ShopCart(SubGoods_List.get(0).SubProductID, ProductID, 1, 1);
				}

				int buys = Keys.dbManager.Get_ShopCart_Counts();
				Btn_ShopCart.setText(String.valueOf(buys));

				Intent Intent_Shoppingcart = new Intent();
				Intent_Shoppingcart.setClass(mContext, ShopCartActivity.class);
				startActivity(Intent_Shoppingcart);

			}
		});
		setupViews();
	}

	private void setupViews() {

		// Needs TopView, StockView and BottomView, which onCreate inflates first, since it
		// attaches them to the list.
		mListview = (ListView) findViewById(R.id.main_lv_list);

		// 设置headerview
		mListview.addHeaderView(TopView);
		mListview.addHeaderView(StockView);

		// The list first shows whatever detail rows the database already holds; LoadData_Down
		// later refills this same list object.
		GoodsDetail_List = Keys.dbManager.Get_GoodsDetail(ProductID);
		Mall_DetailAdapter = new MallDetailAdapter(this, // Activity
				GoodsDetail_List);

		// 添加并且显示
		mListview.setAdapter(Mall_DetailAdapter);
		mListview.setOnScrollListener(mScrollListener);
		// 添加点击
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// parent 发生点击动作的AdapterView
			// view在AdapterView中被点击的视图(它是由adpater提供的一个视图)。
			// position 视图在adapter中的位置
			// id 被点击元素的id
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		// 子产品列表
		SubGoods_List = Keys.dbManager.Get_Sub_Goods(ProductID);
		Log.i(TAG, "子产品列表，返回记录数：" + SubGoods_List.size());
		SubGoods_GridView = (GridView) findViewById(R.id.sub_goods_gridview); // 获取gridview
		SubGoods_GridView.setVisibility(View.VISIBLE);
		// Column count follows the sub-product count: up to 4 items get one column each, 5 or 6
		// use 3 columns, and more than 6 use 4. For example, 5 items give 3 columns.
		if (SubGoods_List.size() <= 4) {
			SubGoods_GridView.setNumColumns(SubGoods_List.size());
		} else if (SubGoods_List.size() > 4 && SubGoods_List.size() <= 6) {
			SubGoods_GridView.setNumColumns(3);
		} else if (SubGoods_List.size() > 6) {
			SubGoods_GridView.setNumColumns(4);
		}

		// The adapter receives mHandler so its items can post messages back to this screen.
		SubGoods_Adapter = new SubGoods_Adapter(this, mHandler, SubGoods_List);
		SubGoods_GridView.setAdapter(SubGoods_Adapter);
		SubGoods_Adapter.notifyDataSetChanged();

		SubGoods_GridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// A tap in stock posts Buy_Now with the tapped SubProductID boxed in msg.obj.
				if (Stock > 0) {
					mHandler.sendMessage(mHandler.obtainMessage(Buy_Now,
							SubGoods_List.get(position).SubProductID));
				} else {
					Toast.makeText(mContext, "此产品缺货，暂不能购买",
							Toast.LENGTH_SHORT).show();
				}
			}

		});

		// 设置footerview
		mListview.addFooterView(BottomView);
		// The request starts only after all views and adapters exist, because its reply is applied
		// to these adapters through mHandler.
		okHttp_Get_Mall_Detail("Login", URLs.Master_Server, 0);
	}

	/**
	 * Created on the main thread as a field initializer, so its cases run on the UI thread even
	 * when the fetch thread posts to it.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case Init_Down: {
					// Init_Down reloads from the database, then closes the progress dialog if one
					// was shown.
					mHandler.sendEmptyMessage(LoadData_Down);
					// Dismiss the Dialog
					if (myDialog != null) {
						myDialog.dismiss();
					}
					break;
				}
	
				case Reflash_Begin: {
					Mall_DetailAdapter.notifyDataSetChanged();
					break;
				}
	
				case Reflash_Down: {
					Log.i(TAG, "收到消息：Reflash_Down");
					Mall_DetailAdapter.notifyDataSetChanged();
					break;
				}
	
				case LoadData_Down: {
					Log.i(TAG, "收到消息：LoadData_Down");
					// Clears and refills the existing lists rather than replacing them, because
					// the adapters hold these same list objects.
					GoodsDetail_List.clear();
					GoodsDetail_List.addAll(Keys.dbManager.Get_GoodsDetail(ProductID));
					Log.i(TAG,"收到消息：LoadData_Down，查询本地数据库，返回记录数：" + GoodsDetail_List.size());
					Mall_DetailAdapter.notifyDataSetChanged();
	
					Log.i(TAG, "重新查询子产品");
					SubGoods_List.clear();
					SubGoods_List.addAll(Keys.dbManager.Get_Sub_Goods(ProductID));
					// Unlike setupViews, the column count here equals the item count, so 8
					// sub-products give 8 columns.
					SubGoods_GridView.setNumColumns(SubGoods_List.size());
					SubGoods_Adapter.notifyDataSetChanged();
					Log.i(TAG, "收到消息：LoadData_Down，查询本地数据库，子产品数：" + SubGoods_List.size());
					break;
				}
				
				case Reflash_Buys: {
					Btn_ShopCart.setText(String.valueOf(Keys.dbManager.Get_ShopCart_Counts()));
					break;
				}
				case Buy_Now: {
					// msg.obj must be an Integer. The row is added with the ProductID field and
					// both counts set to 1, then the count is redrawn and the cart screen opens.
					int SubProductID = (Integer) msg.obj;
					Log.i(TAG, "收到消息：Buy_Now,子产品ID:" + SubProductID);
					Keys.dbManager.Add_ShopCart(SubProductID, ProductID, 1, 1);
					int buys = Keys.dbManager.Get_ShopCart_Counts();
					Btn_ShopCart.setText(String.valueOf(buys));
					Intent Intent_Shoppingcart = new Intent();
					Intent_Shoppingcart.setClass(mContext,ShopCartActivity.class);
					startActivity(Intent_Shoppingcart);
					break;
				}
				case Add_To_ShopCart: {
					Log.i(TAG, "收到消息：Add_To_ShopCart");
					break;
				}
				// The retry button posts 0, which shows the progress dialog. The cancel button
				// runs setupViews again.
				case -1: {
					Log.e(TAG, "读取数据超时");
					// Dismiss the Dialog
					if (myDialog != null) {
						myDialog.dismiss();
					}
	
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setIcon(R.drawable.icon32);
					builder.setTitle("提示");
					builder.setMessage("读取数据超时");
					builder.setPositiveButton("再试一次",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int whichButton) {
							mHandler.sendEmptyMessage(0);
						}
					});
					builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int whichButton) {
							setupViews();
						}
					});
					builder.show();
					break;
				}
	
	
				// Shows a modal, indeterminate progress dialog; the Init_Down and -1 cases close
				// it.
				case 0:{
					// 初始化对话框信息-正在连接服务器 
					myDialog = ProgressDialog.show(mContext, null,"连接服务器，请稍后……", true);
					break;
				}
				
				
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Only a fling sets the adapter's busy flag. Idle and touch scrolling clear it, and every
	 * state change redraws the list.
	 */
	AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					Mall_DetailAdapter.setFlagBusy(false);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					Mall_DetailAdapter.setFlagBusy(false);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					Mall_DetailAdapter.setFlagBusy(true);
					break;
			}
			Mall_DetailAdapter.notifyDataSetChanged();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Public hook so other classes, for example through _instance, can redraw the detail list.
	 */
	public void NotifyDataSetChanged() {
		Mall_DetailAdapter.notifyDataSetChanged();
	}

	// 解析商品详情数据，写入本地数据库
	public void Process_Mall_Detail_Info(String Json_Mall_Detail_Info) {

		// Runs on the fetch thread, so it only writes the database and posts to mHandler. A
		// missing key or malformed JSON lands in the catch and is only logged.
		try {
			JSONObject jsonobject = new JSONObject(Json_Mall_Detail_Info);
			// The image server for detail pictures is stored in the shared URLs field, so later
			// image loads use the value from the reply.
			URLs.ImgSrv_Goods_Detail = jsonobject.getString("ImgSrv_Goods_Detail");
			Log.e(TAG, "ImgSrv_Goods_Detail:" + URLs.ImgSrv_Goods_Detail);

			JSONArray jsonarray_detail = jsonobject.getJSONArray("GoodsDetailList");
			JSONArray jsonarray_subproduct = jsonobject.getJSONArray("SubProduct");

			int ProductID, Sequence;
			String Img_File, Sub_Path, Depiction;
			// Only the sub-goods table is cleared before inserting; detail rows are added without
			// clearing.
			Keys.dbManager.Clear_Sub_Goods();
			for (int i = 0; i < jsonarray_detail.length(); i++) {
				JSONObject jsonObject = jsonarray_detail.getJSONObject(i);
				ProductID = jsonObject.getInt("ProductID");
				Sequence = jsonObject.getInt("Sequence");
				Img_File = jsonObject.getString("Img_File");
				Sub_Path = jsonObject.getString("Sub_Path");
				Depiction = jsonObject.getString("Depiction");
				Keys.dbManager.Add_GoodsDetail(ProductID, Sequence, Sub_Path,Img_File, Depiction);
			}

			int SubProductID, Weight;
			String SubProductName, Spec;
			double OrgPrice, DisPrice;

			for (int r = 0; r < jsonarray_subproduct.length(); r++) {
				JSONObject jsonObject = jsonarray_subproduct.getJSONObject(r);

				SubProductID = jsonObject.getInt("SubProductID");
				ProductID = jsonObject.getInt("ProductID");
				SubProductName = jsonObject.getString("SubProductName");
				Spec = jsonObject.getString("Spec");
				Weight = jsonObject.getInt("Weight");
				OrgPrice = jsonObject.getDouble("OrgPrice");
				DisPrice = jsonObject.getDouble("DisPrice");

				Keys.dbManager.Add_Sub_Goods(SubProductID, ProductID,SubProductName, Spec, Weight, OrgPrice,	DisPrice);
			}

			// A non-empty detail array posts LoadData_Down. An empty one posts Init_Down, which
			// also ends in LoadData_Down after closing the dialog, so both paths reload the list
			// and the grid.
			if (jsonarray_detail.length() > 0) {
				Log.e(TAG,"从服务器读取记录数:" + jsonarray_detail.length() + "，刷新ListView");
				mHandler.sendEmptyMessage(LoadData_Down);
			} else {
				Log.e(TAG,"从服务器读取记录数:" + jsonarray_detail.length() + "，已经读取全部记录");
				// 没有获取到新的记录。则完成初始化
				Message m = new Message();
				m.what = Init_Down;
				mHandler.sendMessage(m);
			}
		} catch (Exception e) {
			Log.e(TAG, "解释文章 Json数据出错");
			e.printStackTrace();
		}
	}
	
	public void okHttp_Get_Mall_Detail(final String Option, final String Srv_URL,final int Offset) {
		
		// Each call starts a new thread. Option and Offset go out as string form fields, and the
		// URL is built from URLs.Master_Server plus the detail path.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HashMap<String, Object> paramsMap = new HashMap<String, Object>(); 
				paramsMap.put("Option",Option);
				paramsMap.put("Channel", URLs.Channel);
				paramsMap.put("Offset",String.valueOf(Offset));
				paramsMap.put("DeviceID", Keys.DeviceID);
				paramsMap.put("PK_Name",Keys.PK_Name);
				paramsMap.put("PK_Version",Keys.PK_Version);
				paramsMap.put("PK_Code",Keys.PK_Code);
				// The ProductID field is read on the background thread.
				paramsMap.put("ProductID", String.valueOf(ProductID));
				String Result = Utils.OkHttpPost(URLs.Master_Server+ URLs.Get_Mall_Detailed,paramsMap);

				// A null reply or the "NetWork_Error" marker posts nothing to mHandler, so the
				// screen keeps its local data and no dialog changes.
				if (Result != null && !Result.equals("NetWork_Error")) {
					Process_Mall_Detail_Info(Result);
				} 
			}
		}).start();
	}

	private TextView title_center;

	private TextView title_left;
}
