/*
 * Shows an index of articles in a list that supports pull-to-refresh and load-more, backed by a
 * local database. On first creation it posts the stored rows to the handler and then starts a
 * background POST for one page of the index. Each entry in a reply is written to the database, and
 * the whole table is then reloaded into the shared list through the handler. The Locked flag lets
 * only one request run at a time. On an IOException from the master server, the same page is
 * retried on the slave server; other failures fall back to the stored rows.
 */
package com.jalvotec.article;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.jalvotec.util.WebActivity;
import com.galdeno.ArticleInfo;
import com.galdeno.DBManager;
import com.valvitra.guard.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class Article_Fragment extends Fragment implements
		AutoListView.OnRefreshListener, AutoListView.OnLoadListener {
	protected static final String TAG = "Article_Fragment";
	/**
	 * Kept across view re-creation so that a second onCreateView returns the same view and does
	 * not reload the data.
	 */
	private View rootView;
	private DBManager dbManager;
	private AutoListView lstv;
	private ImageButton BtnReload;
	private Article_Adapter adapter;

	private final static int Load_From_SQLite = 0;
	private final static int Init_Start = 2;
	private final static int Init_Down = 3;
	private final static int Load_More_Finish = 4;
	private final static int Load_Data_Over = 5;
	private final static int Detailed_Article = 6;
	/**
	 * The adapter shares this list by reference, and only the handler changes it, so changes and
	 * notifyDataSetChanged happen on the handler's thread.
	 */
	private List<ArticleInfo> list = new ArrayList<ArticleInfo>();

	private boolean mLoadDataFinish = false; // 读取数据完毕
	/**
	 * Each use passes the current value and then increments it. The initial load sends page 0 and
	 * leaves 1, and the first onLoad sends page 1 and leaves 2.
	 */
	private int myPage = 0; // 控制参数
	/**
	 * Allows one server request at a time. It is checked and set on the calling thread and cleared
	 * inside the worker thread.
	 */
	volatile boolean Locked = false;
	public ProgressDialog myDialog = null;

	public Article_Fragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view can have only one parent, so the reused view is detached from its old container
		// before it is returned.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			return rootView;
		}
		rootView = inflater.inflate(R.layout.article_activity, container, false);

		// Has to be created before InitData, which reads from it at once.
		dbManager = new DBManager(getActivity());

		lstv = (AutoListView) rootView.findViewById(R.id.lstv);
		// Receives mHandler so that row taps come back here as Detailed_Article.
		adapter = new Article_Adapter(getActivity(), mHandler, list, lstv);
		lstv.setAdapter(adapter);
		lstv.setOnRefreshListener(this);
		lstv.setOnLoadListener(this);

		InitData();

		BtnReload = (ImageButton) rootView.findViewById(R.id.imgBtn_reload);
		BtnReload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Locked) {
					Log.e(TAG, "上次网络访问还未结束，拒绝本次连接……");
				} else {
					Log.i(TAG, "刷新数据");
					Toast.makeText(getActivity(), "刷新数据，请稍后...",
							Toast.LENGTH_SHORT).show();
					// Always asks for page 0 and leaves myPage unchanged.
					Get_Srv_Article(getActivity(), "Login", URLs.Master_Server,
							0); // 开启线程获取服务器数据，会加载页面
				}
			}
		});

		return rootView;
	}

	private void InitData() {

		Log.e(TAG, "初始化，从本地读取数据");
		// Get_Article runs right away on this thread. The message is only handled after
		// onCreateView has returned.
		Message msg = mHandler.obtainMessage();
		msg.what = Load_From_SQLite;
		msg.obj = dbManager.Get_Article();
		mHandler.sendMessage(msg);

		// Cleared so that this first request is not rejected. Get_Srv_Article sets it again.
		Locked = false;
		Get_Srv_Article(getActivity(), "Login", URLs.Master_Server, myPage++); // 开启线程获取服务器数据，会加载页面
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh asks for page 0 without advancing myPage.
		Get_Srv_Article(getActivity(), "Login", URLs.Master_Server, 0);
	}

	@Override
	public void onLoad() {
		Log.e(TAG, "滑动到底部，从服务器读取数据");
		// A dropped call keeps the page; the running request ends the load indicator.
		if (!Locked) {
			Get_Srv_Article(getActivity(), "Login", URLs.Master_Server, myPage++); // 加载新数据
		}
	}

	/**
	 * Runs every list and dialog update on the thread that created the fragment. The worker thread
	 * only posts messages here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Load_From_SQLite:
				Log.i(TAG, "收到消息：Load_From_SQLite");
				List<ArticleInfo> result = (List<ArticleInfo>) msg.obj;
				// Replaces the contents rather than appending, because each message carries the
				// whole table, so rows would be doubled otherwise.
				list.clear();//清空ListView
				list.addAll(result);
				// Ends both the refresh and the load indicators, since either kind of request may
				// have led here.
				lstv.onRefreshComplete();
				lstv.onLoadComplete();
				lstv.setResultSize(result.size());
				adapter.notifyDataSetChanged();

				break;

			case Load_Data_Over:
				// 新数据加载完成
				Log.i(TAG, "收到消息：" + "Load_Data_Over，已经读取服务器全部数据");
				lstv.onLoadComplete();
				lstv.setResultSize(0);// 新数据为零，一直提示到底啦

				adapter.notifyDataSetChanged();
				break;

			case Init_Start:
				Log.i(TAG, "Init_Start");
				myDialog = ProgressDialog.show(getActivity(), null,
						"连接服务器，请稍后……", true);

				break;
			case Init_Down:
				Log.i(TAG, "Init_Down");
				// Guards against Init_Down arriving before any dialog was shown.
				if (myDialog != null) {
					myDialog.dismiss();
				}
				break;

			case Detailed_Article:
				Bundle msgBundle = msg.getData();
				String ArticleID = msgBundle.getString("ArticleID");
				String ArticleTiTle = msgBundle.getString("ArticleTiTle");
				String IconURL = msgBundle.getString("IconURL");
				Log.i(TAG, "Detailed_Article 查看文章详细：" + ArticleID);

				Intent intent = new Intent();
				intent.setClass(getActivity(), WebActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("StartFrom", "Article");
				bundle.putString("ArticleID", ArticleID);
				bundle.putString("ArticleTiTle", ArticleTiTle);
				bundle.putString("IconURL", IconURL);
				// The detail URL always uses Master_Server, whichever server supplied the index.
				bundle.putString("URL", URLs.Master_Server+URLs.Article_URL);
				intent.putExtras(bundle);
				startActivity(intent);

				break;
			}
		}
	};

	// **************** 从网络读取数据 ****************

	// 从服务器读取第 iPage 页的文章索引，存入本地数据库
	public void Get_Srv_Article(final Context mContext, final String Option,
			final String Srv_URL, final int iPage) {

		// A call made while a request is running is dropped with a log entry, not queued.
		if (Locked) {
			Log.e(TAG, "上次网络访问还未结束，拒绝本次连接……");
		} else {
			Locked = true;
			new Thread() {
				@Override
				public void run() {
					Log.i(TAG, "发送消息：iPage = " + iPage);
					String url = Srv_URL + "/good_tea/get_article_index.php";

					Log.i(TAG, "Get_Article:" + url);
					// Read on the worker thread and sent with the request as MaxArticleID.
					String MaxArticleID = String.valueOf(dbManager.Get_Max_ArticleID());
					Log.i(TAG, "MaxArticleID:" + MaxArticleID);

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("Option", Option));
					params.add(new BasicNameValuePair("Channel", URLs.Channel));
					params.add(new BasicNameValuePair("Page", String
							.valueOf(iPage)));
					params.add(new BasicNameValuePair("DeviceID",
							Keys.DeviceID));
					params.add(new BasicNameValuePair("PK_Name", Keys.PK_Name));
					params.add(new BasicNameValuePair("PK_Version",
							Keys.PK_Version));
					params.add(new BasicNameValuePair("PK_Code", String
							.valueOf(Keys.PK_Code)));
					params.add(new BasicNameValuePair("MaxArticleID", MaxArticleID));

					HttpClient httpClient = null;
					try {

						// Encodes the form as UTF-8 so that Chinese values reach the server
						// intact.
						UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(
								params, HTTP.UTF_8); // 防止中文乱码
						HttpPost httpPost = new HttpPost(url);
						httpPost.setEntity(uefe);

						httpClient = new DefaultHttpClient();
						// Connect and read timeouts are 6000 ms each. Exceeding either throws an
						// IOException, which leads to the retry branch below.
						httpClient.getParams().setParameter(
								CoreConnectionPNames.CONNECTION_TIMEOUT, 6000); // 在submiting之前连接超时
						httpClient.getParams().setParameter(
								CoreConnectionPNames.SO_TIMEOUT, 6000);

						HttpResponse response = httpClient.execute(httpPost);

						if (response.getStatusLine().getStatusCode() == 200) {
							InputStream is = response.getEntity().getContent();
							BufferedReader br = new BufferedReader(
									new InputStreamReader(is));
							String readLine = null;
							String return_str = "";
							// readLine drops line breaks, so the lines are joined without them
							// before the JSON is parsed.
							while ((readLine = br.readLine()) != null) {
								return_str += readLine;
							}
							is.close();
							br.close();

							try {
								JSONObject jsonobject = new JSONObject(
										return_str);

								// Overwrites a shared static, so icon URLs that the adapter builds
								// afterwards point at this host.
								URLs.ImgSrv_Article=jsonobject.getString("ImgSrv")
										+"/tea_article";
								Log.e(TAG, "ImgSrv_Article:" + URLs.ImgSrv_Article); 
								
								JSONArray jsonarray = jsonobject
										.getJSONArray("ArticleList");
								if (jsonarray.length() == 0) { // 取出的数据为零
									mLoadDataFinish = true;

								}
								// A missing or mistyped field throws JSONException into the catch
								// below. Rows already added before that point stay in the
								// database.
								for (int i = 0; i < jsonarray.length(); i++) {
									JSONObject jsonObject = jsonarray
											.getJSONObject(i);

									int ArticleID = jsonObject
											.getInt("ArticleID");
									String ArticleType = jsonObject
											.getString("ArticleType");
									String Title = jsonObject
											.getString("Title");
									String Icon_File = jsonObject
											.getString("Icon_File");
									String WriteTime = jsonObject
											.getString("WriteTime");

									dbManager.Add_Article(ArticleID,
											ArticleType, Title, Icon_File,
											WriteTime);

								}

								// Cleared before the message is posted, so the next refresh or
								// load can start once the list updates.
								Locked = false;
								if (jsonarray.length() > 0) {
									Log.i(TAG, "从服务器读取记录数:"
											+ jsonarray.length() + "，刷新ListView");
									Message msg = mHandler.obtainMessage();
									msg.what = Load_From_SQLite;
									// Reloads the full table on the worker thread, not only this
									// page, and the handler then swaps it into the list.
									msg.obj = dbManager.Get_Article();
									mHandler.sendMessage(msg);
								} else {
									Log.i(TAG, "从服务器读取记录数:"
											+ jsonarray.length() + "，已经读取全部记录");
									Message msg = mHandler.obtainMessage();
									msg.what = Load_Data_Over;
									mHandler.sendMessage(msg);
								}

							} catch (Exception e) {
								// Bad JSON releases the lock and still shows the stored rows,
								// which ends the indicators.
								Locked = false;
								Log.e(TAG, "解释文章 Json数据出错");
								e.printStackTrace();
								mHandler.obtainMessage(Load_From_SQLite, dbManager.Get_Article()).sendToTarget();
							}

						} else {
							// Any other status releases the lock and reloads the list from the database,
							// which ends the refresh and load indicators.
							Locked = false;
							mHandler.obtainMessage(Load_From_SQLite, dbManager.Get_Article()).sendToTarget();
						}
					} catch (IOException e) {
						Locked = false;
						Log.e(TAG, "IOException 出错" + e.getMessage()); 
						// Only a Master_Server failure retries, and on a Slave_Server that is another
						// server, with the same page, so a backup failure does not retry again.
						// Locked was cleared first so this call is not rejected.
						if (Srv_URL.equals(URLs.Master_Server) && !Srv_URL.equals(URLs.Slave_Server)) { // 采用备份服务器访问，没问题
							Log.e(TAG, "访问主服务器出错，改备份服务器再次访问");
							Get_Srv_Article(getActivity(), "Login", URLs.Slave_Server, iPage);
						} else {
							// Reached when the slave server fails, or when the master and slave
							// URLs are equal, so the lock stays released and no further retry is
							// made.
							mHandler.obtainMessage(Load_From_SQLite, dbManager.Get_Article()).sendToTarget();
						}
						e.printStackTrace();
					} finally {
						// Releases this request's connections. A retry started above runs on its
						// own thread with its own client, so it is unaffected.
						if (httpClient != null) {
							httpClient.getConnectionManager().shutdown();
						}
					}
				}
			}.start();
		}
	}

}
