/*
 * Shows articles in a pull-to-refresh list that is filled only from the local database: articles
 * from the server are written to the database, and the list is then reloaded from it in full. Each
 * request runs on a new thread, and the Locked flag allows only one at a time. Results go back to
 * the list through mHandler messages. InitData shows the stored articles first and then asks for
 * page 0. Scrolling to the bottom asks for the next page, while refresh and the reload button ask
 * for page 0. An I/O failure against the master server is retried once against the slave server.
 */
package com.car;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class Car_Fragment extends Fragment  implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener {
	protected static final String TAG = "Article_Fragment";
	private View rootView;
	private AutoListView lstv;
	private Car_Adapter adapter;
	private static final int Load_From_SQLite = 0x000;
	private static final int Init_Start = 0x002;
	private static final int Init_Down = 0x003;
	private static final int Load_More_Finish = 0x004;
	private static final int Load_Data_Over= 0x005;
	/**
	 * Message codes for mHandler; this one must equal the value Car_Adapter sends on a row click.
	 */
	private static final int Detailed_Article = 0x006;
	/**
	 * Set true on the calling thread when a request starts. It is cleared on every exit path of
	 * that request, including just before the retry against the backup server.
	 */
	volatile boolean Locked = false;
	private ImageButton BtnReload;
	public  ProgressDialog myDialog = null;
	
	private DBManager dbManager;
	private List<ArticleInfo> list = new ArrayList<ArticleInfo>();

	private boolean mLoadDataFinish = false;
    /**
     * Callers post-increment this, so requests send Page 0, 1, 2, and so on. The reload button and
     * pull-to-refresh always send 0 and leave it unchanged, as does a dropped load.
     */
    private int myPage=0;	
    
	/**
	 * handleMessage runs on the thread whose Looper the Handler was bound to when it was built,
	 * which is why the worker thread sends messages here instead of touching views itself.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Load_From_SQLite: {
				// 用本地数据库的文章刷新列表
				Log.i(TAG, "收到消息：Load_From_SQLite");
				@SuppressWarnings("unchecked")
				List<ArticleInfo> result = (List<ArticleInfo>) msg.obj;
				// The list is refilled in place, because the adapter holds this same object;
				// assigning a new list would leave the adapter showing the old one.
				list.clear();
				list.addAll(result);
				// Both indicators are ended because this message can answer either a refresh or a
				// load-more. It is also sent once from InitData before any request.
				lstv.onRefreshComplete();
				lstv.onLoadComplete();
				lstv.setResultSize(result.size());
				adapter.notifyDataSetChanged();
				break;
			}
			// Ends only the load indicator and leaves the list as it is.
			case Load_Data_Over: {
				Log.i(TAG, "收到消息：Load_Data_Over，已经读取服务器全部数据");
				lstv.onLoadComplete();
				lstv.setResultSize(0);// 本次共加载0项
				adapter.notifyDataSetChanged();
				break;
			}
			case Init_Start: {
				Log.i(TAG, "Init_Start");
				// Shows an indeterminate progress dialog; Init_Down dismisses it only if one was
				// created.
				myDialog = ProgressDialog.show(
						getActivity(), null, "连接服务器，请稍后……", true);
				break;
			}
			case Init_Down: {
				Log.i(TAG,"Init_Down");
				if (myDialog != null) {
					myDialog.dismiss();
				}
				break;
			}
			// Repacks the row's bundle as Intent extras for WebActivity. The page URL always uses
			// the master server, whichever server answered the list request.
			case Detailed_Article: {
				//进入文章详细界面
				Bundle msgBundle=msg.getData();
				String ArticleID=msgBundle.getString("ArticleID");
				String ArticleTiTle=msgBundle.getString("ArticleTiTle");
				String IconURL=msgBundle.getString("IconURL");
				Log.i(TAG, "Detailed_Article 查看文章详细："+ArticleID);
				Intent intent= new Intent();
				intent.setClass(getActivity(), WebActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("StartFrom", "Article");
				bundle.putString("ArticleID", ArticleID);
				bundle.putString("ArticleTiTle", ArticleTiTle);
				bundle.putString("IconURL", IconURL);
				bundle.putString("URL", URLs.Master_Server+URLs.Article_URL);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView outlives the view; when the fragment asks for a view again, the old view is
		// detached from its former parent so it can be returned again. The setup and first request
		// then run only on the first call.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}else{
			rootView = inflater.inflate(R.layout.article_activity, container, false);
			//初始化控件
			dbManager = new DBManager(getActivity());
			lstv = (AutoListView) rootView.findViewById(R.id.lstv);
			adapter = new Car_Adapter(getActivity(), mHandler,list, lstv);
			lstv.setAdapter(adapter);
			lstv.setOnRefreshListener(this);
			lstv.setOnLoadListener(this);
			InitData();
			
			BtnReload = (ImageButton) rootView.findViewById(R.id.imgBtn_reload);
			//刷新数据，连接服务器读取数据
			BtnReload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The check here only avoids the toast; Get_Srv_Article checks Locked again
					// itself.
					if(Locked){
					Log.e(TAG, "上次网络访问还未结束，拒绝本次连接……");
					}else{
						Log.i(TAG, "刷新数据");
						Toast.makeText(getActivity(),"刷新数据，请稍后...", Toast.LENGTH_SHORT).show();
						Get_Srv_Article(getActivity(),"Login", URLs.Master_Server, 0);
					}
				}
			});
		}
		return rootView;
	}
	
	/**
	 * Sends the stored articles to the list before any network work, so rows show without waiting
	 * for the server. The post-increment sends page 0 and leaves myPage at 1.
	 */
	private void InitData() {
		Log.e(TAG, "初始化，从本地读取数据");
		Message msg = mHandler.obtainMessage();
        msg.what = Load_From_SQLite;
        msg.obj = dbManager.Get_Article();
        mHandler.sendMessage(msg);
        Locked=false;
        Get_Srv_Article(getActivity(),"Login", URLs.Master_Server, myPage++);
	}
	
	@Override
	public void onRefresh() {
		// Always asks for page 0 and leaves myPage as it is. If a request is already running, this
		// call is dropped.
		Get_Srv_Article(getActivity(),"Login", URLs.Master_Server, 0);
	}

	@Override
	public void onLoad() {
		Log.e(TAG, "滑动到底部，从服务器读取数据");
		// A dropped call keeps the page; the running request ends the load indicator.
		if (!Locked) {
			Get_Srv_Article(getActivity(),"Login", URLs.Master_Server, myPage++);
		}
	}
	
	public void Get_Srv_Article(final Context mContext,final String Option,
			final String Srv_URL, final int iPage) {
		// A call made while Locked is set only logs and sends no message.
		if (Locked) {
			Log.e(TAG, "上次网络访问还未结束，拒绝本次连接……");
		} else {
			Locked = true;
			new Thread() {
				public void run() {
					Log.i(TAG, "发送消息：iPage = " + iPage);
					String url = Srv_URL + "/good_tea/get_article_index.php";
					Log.i(TAG, "Get_Article:" + url);
					// Read from the database on the worker thread, and sent with every request
					// together with the device and package keys.
					String MaxArticleID=String.valueOf(dbManager.Get_Max_ArticleID());
					Log.i(TAG,"MaxArticleID:"+MaxArticleID);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("Option", Option));
					params.add(new BasicNameValuePair("Channel", URLs.Channel));
					params.add(new BasicNameValuePair("Page", String.valueOf(iPage)));
					params.add(new BasicNameValuePair("DeviceID", Keys.DeviceID));
					params.add(new BasicNameValuePair("PK_Name", Keys.PK_Name));
					params.add(new BasicNameValuePair("PK_Version", Keys.PK_Version));
					params.add(new BasicNameValuePair("PK_Code", String.valueOf(Keys.PK_Code)));
					params.add(new BasicNameValuePair("MaxArticleID", MaxArticleID));
					
					HttpClient httpClient = null;
					HttpResponse response;
					HttpPost httpPost;
					UrlEncodedFormEntity uefe;
					InputStream is;
					BufferedReader br;

					try {
						uefe = new UrlEncodedFormEntity(params, "UTF-8");
						httpPost = new HttpPost(url);
						httpPost.setEntity(uefe);
						httpClient = new DefaultHttpClient();
						httpClient.getParams().setParameter(
								CoreConnectionPNames.CONNECTION_TIMEOUT, 6000);
						httpClient.getParams().setParameter(
								CoreConnectionPNames.SO_TIMEOUT, 6000);
						response = httpClient.execute(httpPost);
						// Any status other than 200 releases the lock and reloads the list from
						// the database, which ends the refresh and load indicators.
						if (response.getStatusLine().getStatusCode() == 200) {
							is = response.getEntity().getContent();
							br = new BufferedReader(new InputStreamReader(is));
							String s;
							String return_str = "";
							// readLine drops line breaks, so a reply on several lines is joined
							// into one string, which is enough for JSON.
							while ((s = br.readLine()) != null) {
								return_str = return_str + s;
							}
							is.close();
							br.close();

							try {
								JSONObject jsonobject = new JSONObject(
										return_str);
								// The global image host is replaced before the list is parsed, so
								// any row bound after this uses the new host. For example, an
								// ImgSrv value X becomes "X/tea_article".
								URLs.ImgSrv_Article = jsonobject.getString("ImgSrv")+"/tea_article";
								Log.e(TAG, "ImgSrv_Article:"+URLs.ImgSrv_Article);
								JSONArray jsonarray = jsonobject
										.getJSONArray("ArticleList");
								int DataLength = jsonarray.length();
								// An empty ArticleList means the server has no more pages, and it
								// is answered with Load_Data_Over below.
								if (DataLength == 0) {
									mLoadDataFinish = true;
								}
								for (int i = 0; i < jsonarray.length(); i++) {
									JSONObject jsonObject = jsonarray
											.getJSONObject(i);
									int ArticleID = jsonObject.getInt("ArticleID");// ID
									String ArticleType = jsonObject.getString("ArticleType");
									String Title = jsonObject.getString("Title");// 标题
									String Icon_File = jsonObject.getString("Icon_File");// Icon_File
									String WriteTime = jsonObject.getString("WriteTime");// 发布时间
									
									dbManager.Add_Article( ArticleID,
											ArticleType, Title, Icon_File, WriteTime);
								}
								// The lock is released before the message is posted, so another
								// request may start as soon as the list refreshes.
								Locked = false;
								if (jsonarray.length() > 0) {
									Log.i(TAG, "从服务器读取记录数:"+ jsonarray.length()+ "，刷新ListView");
									Message msg = mHandler
											.obtainMessage();
									msg.what = Load_From_SQLite;
									// Reloads the whole table, not only the page just received, so
									// earlier pages stay in the list.
									msg.obj = dbManager.Get_Article();
									mHandler.sendMessage(msg);
								} else {
									Log.i(TAG, "从服务器读取记录数:"+ jsonarray.length()+ "，已经读取全部记录");
									Message msg = mHandler
											.obtainMessage();
									msg.what = Load_Data_Over;
									mHandler.sendMessage(msg);
								}
							} catch (Exception e) {
								// A bad response releases the lock and reloads the list from the database.
								Locked = false;
								Log.e(TAG, "解释文章 Json数据出错");
								e.printStackTrace();
								mHandler.obtainMessage(Load_From_SQLite, dbManager.Get_Article()).sendToTarget();
								// The return still runs the finally block, so the client is shut
								// down on this path too.
								return;
							}
						} else {
							Locked = false;
							mHandler.obtainMessage(Load_From_SQLite, dbManager.Get_Article()).sendToTarget();
						}
					} catch (IOException e) {
						// The lock must be released first, because the retry call below refuses to
						// start while Locked is set.
						Locked = false;
						Log.e(TAG, "IOException 出错" + e.getMessage());
						// Only a master failure retries, and only when the backup is another server, so
						// there is at most one retry, with the same page number.
						if (Srv_URL.equals(URLs.Master_Server) && !Srv_URL.equals(URLs.Slave_Server)) {
							Log.e(TAG, "访问主服务器出错，改备份服务器再次访问");
							// 防止重复无穷递归，所以访问备份服务器的时候，就干脆不再尝试访问主服务器了。
							Get_Srv_Article(getActivity(),"Login",
									URLs.Slave_Server, iPage);
						} else {
							// Reached when the slave failed, or when master and slave are the same
							// address; the stored rows are shown instead.
							mHandler.obtainMessage(Load_From_SQLite, dbManager.Get_Article()).sendToTarget();
						}
						e.printStackTrace();
					} finally {
						if (httpClient != null) {
							// Runs on every exit path of the request, including the early return
							// after a parse error.
							httpClient.getConnectionManager().shutdown();
						}
					}
				}
			}.start();
		}
	}
}
