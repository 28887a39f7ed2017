/*
 * Hosts the app's six-tab main screen and also serves as a shared entry point for WeChat and
 * Alipay payments. onCreate initialises the image loader, the shared database and the device and
 * package details kept in Keys, builds the tabs, then starts a background login that uploads those
 * details and may post an update notification. The payment methods are reachable through the
 * static _instance and build an extra-data JSON that travels with each order. The Alipay paths
 * have the order string signed by the server and run the blocking pay call on a worker thread.
 * Worker threads hand results to mHandler as SDK_PAY_FLAG or Connect_Failed messages, and mHandler
 * shows the matching dialog or toast on the main thread.
 */
package com.jalvotec;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.PayResult;
import com.alipay.SignUtils;
import com.alipay.sdk.app.PayTask;
import com.jalvotec.cricle.Cricle_Fragment;
import com.jalvotec.mall.Mall_Fragment;
import com.jalvotec.shopcart.ShopCartActivity;
import com.jalvotec.user.UserCenter;
import com.jalvotec.util.DownloadService;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.Utils;
import com.car.Car_Fragment;
import com.car.WebFragmentCar;
import com.car.WebFragmentDriver_License_score;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galdeno.DBManager;
import com.valvitra.guard.R;
import com.callatix.WeiXinUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainTabActivity extends FragmentActivity {
	
	protected static final String TAG = "Main";
	public Context mContext;
	/**
	 * Stays null until onCreate first runs; it is public and static so code outside this class can
	 * reach the payment methods.
	 */
	static public MainTabActivity _instance = null;//本类唯一实体，指针，供其它类使用
	
	/**
	 * Notify address passed to SignUtils.getOrderInfo only by AliPay_Car_Violation; AliBuy uses
	 * URLs.AliBuy_CallBack_URL instead.
	 */
	private String Car_Violation_Notify_URL = "https://www.payserver.example/alipay/notify_url_car_violation.php";
	//以下为UI
	private LayoutInflater layoutInflater;  
	private FragmentTabHost mTabHost;
	/**
	 * Parallel to mImageViewArray and mTextviewArray, so index i of each describes the same tab;
	 * initView loops over this array's length, so the other two must be at least as long.
	 */
	private Class fragmentArray[] = {Cricle_Fragment.class, WebFragmentCar.class, WebFragmentDriver_License_score.class, Mall_Fragment.class, Car_Fragment.class, UserCenter.class};  
	private int mImageViewArray[] = {
				R.drawable.tab_home_btn,
				R.drawable.tab_violation_inquiry_btn,
				R.drawable.tab_score_btn,
				R.drawable.tab_mall_btn,
				R.drawable.tab_article_btn,
				R.drawable.tab_user_btn
			};  
	/**
	 * Tab labels, which initView also uses as the tab tags.
	 */
	private String mTextviewArray[] = {
				"车友圈",
				"违章查询",
				"驾照查分",
				"商城",
				"资讯",
				"我的"
			};

	//========支付宝支付=======
	private static final int SDK_PAY_FLAG = 10;
	private static final int SDK_CHECK_FLAG = 11;
	private static final int Sign_Finish = 12;
	/**
	 * Posted by worker threads when there is no network or a request or payment step fails;
	 * mHandler answers it with an error dialog.
	 */
	private static final int Connect_Failed = 13;
	
	@Override  
	public void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);  
	    // 去除title
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    setContentView(R.layout.main_tab_layout);  
	    
	    // Both are assigned before initView and the login thread start, because those read
	    // mContext.
	    _instance = this;
	    mContext = this;
	    //set the default image:
	    DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
	    .showImageForEmptyUri(R.drawable.loading)
	    .showImageOnFail(R.drawable.quit_wite)
	    .cacheInMemory(true).cacheOnDisk(true).build();
	    // Create global configuration and initialize ImageLoader with this configuration
	    if (Keys.Debug == true) {
	    	// ImageLoader is initialised before initView creates tab fragments that may load
	    	// images; the debug branch differs only by writing debug logs.
	    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
	    	.writeDebugLogs() // Remove for release app
	    	.defaultDisplayImageOptions(defaultOptions)
	    	.build();
			ImageLoader.getInstance().init(config);
	    }else {
	    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
	    	.defaultDisplayImageOptions(defaultOptions)
	    	.build();
	    	ImageLoader.getInstance().init(config);
		}
	    
	    // 检查是否已安装微信
	    if(Keys.isWXAppInstalledAndSupported(mContext)){
	    	Log.i(TAG, "已经安装微信");
	    }
	    
	    //全局共享的数据库初始化
	    Keys.dbManager = new DBManager(mContext);
	    // okHttp_User_Login reads this preference again on its own thread and sends an empty
	    // string if it is null.
	    Keys.WeiXin_UnionID = Keys.Get_Preference(mContext, "UnionID");
	    Log.e(TAG, "Keys.WeiXin_UnionID = "+Keys.WeiXin_UnionID);
	    
	    //获取本程序的包名，版本号信息：
		Keys.PK_Name = mContext.getPackageName();
		// The login request and the payment extra data read these Keys values, so they must be
		// filled in before okHttp_User_Login runs.
		Keys.PK_Version = Keys.getVersion(mContext);
		Keys.PK_Code = Keys.getVersionCode(mContext);
		Keys.MobileName = Build.MODEL;//用户手机型号
		
	    // 获取屏幕分辨率
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Keys.PixelsWidth = dm.widthPixels;//像素宽度
		Keys.PixelsHeight = dm.heightPixels;//像素高度
		
		//获取设备ID
		Keys.DeviceID = Keys.GetDeviceID(mContext);
		Log.i(TAG, "DeviceID = "+Keys.DeviceID);
		
		Keys.WIFI_SSID = Keys.Get_Wifi_SSID(mContext);
		
		// Derived from the device ID, so it must come after Keys.DeviceID is set.
		Keys.Operater = Keys.GetOperater(Keys.DeviceID);
	    
	    //initial UI
	    initView();
	    // Runs last, once every Keys value it uploads has been assigned above.
	    okHttp_User_Login();
	}  
	
	/**
	 * 初始化Tabhost视图
	 */
	private void initView(){  
	    layoutInflater = LayoutInflater.from(this);  
	    // The layout must hold a FragmentTabHost with the framework tabhost id; setup binds it to
	    // the support fragment manager and the realtabcontent container before any tab is added.
	    mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);  
	    mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);  
	    int count = fragmentArray.length;      
	    for(int i = 0; i < count; i++){      
	        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i]).setIndicator(getTabItemView(i));  
	        mTabHost.addTab(tabSpec, fragmentArray[i], null);  
	        // getChildAt(i) is the tab just added, because tabs are appended in loop order.
	        mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.selector_tab_background);//设置背景  
	    }  
	}  
	
	/* 用户登录服务
	 * 1、上传本机参数，包括设备ID，渠道，包名，app 版本
	 * 2、获取图片服务器地址
	 * 3、是否有版本更新，是则发送升级通知
	 */
	public void okHttp_User_Login() {
		// The network check and the blocking HTTP POST run on a new thread; failures reach the UI
		// only by messages posted to mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				//放在耗时操作中去验证
				if(URLs.isNetworkAvailable(mContext) == false){
					Log.e(TAG, "无法联网！");
					Message msg = new Message();
					msg.what = Connect_Failed;
					mHandler.sendMessage(msg);
				}else{
					Log.d(TAG, "okHttp_User_Login------------");
					Keys.WeiXin_UnionID = Keys.Get_Preference(mContext,"UnionID");
					HashMap<String, Object> paramsMap = new HashMap<String, Object>();
					paramsMap.put("Option","Login");
					// A null UnionID is sent as an empty weixinid, so the key is present in every
					// login request.
					if(Keys.WeiXin_UnionID != null){
						paramsMap.put("weixinid",Keys.WeiXin_UnionID);
					}else{
						Log.i(TAG, "没有微信UnionID");
						paramsMap.put("weixinid","");
					}
					paramsMap.put("LoginFrom","Main");
					paramsMap.put("Channel",URLs.Channel);
					paramsMap.put("DeviceID",Keys.DeviceID);
					paramsMap.put("PK_Name",Keys.PK_Name);
					paramsMap.put("PK_Version", Keys.PK_Version);
					paramsMap.put("PK_Code", Keys.PK_Code);
					String LoginResult = Utils.OkHttpPost(URLs.User_Login, paramsMap);
					Log.i(TAG, "用户登录结果："+LoginResult);
					// A reply equal to NetWork_Error is handled like having no network and shows
					// the same error dialog.
					if(LoginResult.equals("NetWork_Error")){
						Message msg = new Message();
						msg.what = Connect_Failed;
						mHandler.sendMessage(msg);
					}else{
						try {
							{
								// The reply's ExtData field is itself a JSON string, so it is
								// parsed twice. ImgSrv is stored before the version fields are
								// read, so it is kept even if a later field is missing.
								JSONObject jsonObject = new JSONObject(LoginResult);
								String ExtData = jsonObject.getString("ExtData");
								JSONObject jsonExtData = new JSONObject(ExtData);
								URLs.Image_Server = jsonExtData.getString("ImgSrv");
								int NewPK_Code = jsonExtData.getInt("NewPK_Code");
								String ApkFile = jsonExtData.getString("ApkFile");
								String NewPK_Version = jsonExtData.getString("NewPK_Version"); 
								if(Keys.Debug){Log.d(TAG, "本APK版本号："+Keys.PK_Code+"新版本号："+String.valueOf(NewPK_Code)+"，版本："+NewPK_Version+",APK文件名："+ApkFile);}
								// An update is offered only for a strictly higher code: with
								// PK_Code 20, a NewPK_Code of 21 posts the notification and 20
								// does not.
								if(NewPK_Code>Keys.PK_Code){
									Log.i(TAG, "发送升级通知");
									ShowUpdateNotify(NewPK_Version, ApkFile);//显示升级提示消息
								}
							}
							
						} catch (JSONException e) {
							// A missing or malformed field ends parsing here, so no update
							// notification is posted; Image_Server keeps the last value assigned
							// to it.
							Log.i(TAG, "拆分数据出错：" + e.getMessage().toString());
							e.printStackTrace();
						}
						Log.d(TAG ,"关联的图片服务器："+URLs.Image_Server);
					}
					
				}	
			}
		}).start();
	}
	
	/**
	 * Called from the login worker thread. Tapping the notification starts DownloadService with
	 * the APK's full address under Master_Server's APKs folder in the url extra.
	 */
	public void ShowUpdateNotify(String NewPK_Version, String ApkFile){
		String tickerText = (mContext.getResources().getText(R.string.app_name).toString()+ "发现新版本，建议您更新！");
		String title = mContext.getResources().getText(R.string.app_name).toString();
		String content = "点击更新"+mContext.getResources().getText(R.string.app_name).toString()+" "+Keys.PK_Version+"->"+NewPK_Version;
		int icon = R.drawable.tea_64;
		Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
		Intent updateIntent = new Intent(mContext,DownloadService.class);
		updateIntent.putExtra("url", URLs.Master_Server+"/APKs/"+ApkFile);
		PendingIntent pendingIntent = PendingIntent.getService(mContext, 0,updateIntent, 0);
		notification.setLatestEventInfo(mContext, title, content, pendingIntent);
		notification.defaults = Notification.DEFAULT_SOUND; // 设置声音
		// AUTO_CANCEL removes the notification once it is tapped; the fixed id 101 makes a later
		// call replace it instead of adding a second one.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);  
		//101 为通知的id
		notificationManager.notify(101, notification);
	}
	
	/**
	 * 给Tab按钮设置图标和文字  
	 */
	private View getTabItemView(int index){  
	    // index picks the matching icon and label from the two parallel arrays.
	    View view = layoutInflater.inflate(R.layout.tab_item_view, null);  
	    ImageView imageView = (ImageView)view.findViewById(R.id.imageview);  
	    imageView.setImageResource(mImageViewArray[index]);  
	    TextView textView = (TextView)view.findViewById(R.id.textview);  
	    textView.setText(mTextviewArray[index]);  
	    return view;  
	}
	
	/**
	 * Keys.WeiXinPaySuccessTips is set before handing off so the text is ready when success or
	 * cancel is reported; the extra JSON is passed along so it comes back with the callback.
	 */
	public void WeiXinBuy(String OrderID, double Price){
		Log.i(TAG, "WeiXinBuy调用微信支付:订单号"+OrderID+",价格："+Price);
		//发送附加数据，一起回调回来
		JSONObject myExtData = new JSONObject();
		try {
			// Keeps only the text after the last dot of the package name, e.g. a.b.c gives c; a
			// name without a dot is kept whole because lastIndexOf returns -1 and -1 + 1 is 0.
			myExtData.put("PK", Keys.PK_Name.substring(Keys.PK_Name.lastIndexOf(".")+1));
			myExtData.put("V", Keys.PK_Version);
			myExtData.put("DID", Keys.DeviceID);
			myExtData.put("MTOrderID", OrderID);
			myExtData.put("Price", Price);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "附加数据的长度："+myExtData.toString().length() + "," + myExtData);
		Keys.WeiXinPaySuccessTips = "订单号"+OrderID;//微信支付成功 或 取消时候的信息提示
		//Price,因为微信的发送以分为单位，所以要*100
		WeiXinUtil.WeiXinPay(mContext, "示例商店 ："+"订单号"+OrderID,(int) (100*Price), myExtData.toString(),"商品详细列表", OrderID,"");
	}
	
	public void WeiXinPay_Car_Violation(String OrderID, String Data_ID, String UniqueCode, String CarNumber, String sTime, String Location,double Price){
		String BuyTitle = CarNumber + "违章代办："+Location;
		// The title names the single violation's location, or a generic multiple-violations text
		// when UniqueCode is ALL_Orders.
		if(UniqueCode.equals("ALL_Orders")){
			BuyTitle = CarNumber + "违章代办："+"多条违章";
		}
		Log.i(TAG, "违章代办付款：WeiXinPay_Car_Violation:"+CarNumber+",价格："+Price+ " 订单号："+OrderID);
		//发送附加数据，一起回调回来
		JSONObject myExtData = new JSONObject();
		try {
			myExtData.put("Agent", 7);
			myExtData.put("Car", CarNumber);
			myExtData.put("ID", Data_ID);
			myExtData.put("U", UniqueCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.e(TAG, "附加数据的长度："+myExtData.toString().length() + "," + myExtData);
		Keys.WeiXinPaySuccessTips = "违章代办："+BuyTitle;//微信支付成功 或 取消时候的信息提示
		// Price is cast here without scaling, so 35.0 is sent as 35, whereas WeiXinBuy multiplies
		// by 100; this call also passes its own notify address where WeiXinBuy passes an empty
		// string.
		WeiXinUtil.WeiXinPay(mContext, BuyTitle, (int)(1*Price), myExtData.toString(),BuyTitle, OrderID,"https://www.payserver.example/weixin_pay/wx_notify_for_app.php");
	}
	
	/**
	 * 支付宝支付业务
	 */
	public void AliBuy(String OrderID, String BuyTitle, double Price){
		Log.i(TAG, "AliBuy调用支付宝:订单号"+OrderID+",主题："+BuyTitle+",价格："+Price);
		//发送附加数据，一起回调回来
		JSONObject myExtData = new JSONObject();
		try {
			myExtData.put("PK", Keys.PK_Name);
			myExtData.put("V", Keys.getVersion(this));
			myExtData.put("DID", Keys.LocalMobileAccount);
			myExtData.put("WiFiMAC", Keys.WiFiMAC);
			myExtData.put("MTOrderID", OrderID);
			myExtData.put("BuyTitle", BuyTitle);
			myExtData.put("Price", Price);
			myExtData.put("Body", "购买商品："+BuyTitle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The unsigned order string is built on the calling thread from the title, the extra JSON,
		// the price text and the callback address; String.valueOf(12.5) gives the amount text
		// 12.5.
		final String OrderInfo = SignUtils.getOrderInfo(BuyTitle, myExtData.toString(), String.valueOf(Price),URLs.AliBuy_CallBack_URL);
		Thread thread = new Thread(){
			public void run(){
				try {
					Log.i("SubmitOrder","HttpPost：线程ID = "+Thread.currentThread().getId());
					HashMap<String, Object> paramsMap = new HashMap<String, Object>();
					paramsMap.put("Option", "Save");
					paramsMap.put("PK_Version", Keys.getVersion(mContext));
					paramsMap.put("PK_Name", Keys.PK_Name);
					paramsMap.put("DeviceID", Keys.DeviceID);
					paramsMap.put("UnSign_Data", OrderInfo);
					// 由服务器对订单信息签名
					String Sign_Data = Utils.OkHttpPost(URLs.AliBuy_Sign, paramsMap);
					Log.i(TAG, "PayInfo_Sign 返回:"+Sign_Data);
					// PayTask.pay blocks until the user leaves the Alipay flow, which is why
					// signing and paying share this worker thread; the raw result string is posted
					// to mHandler as SDK_PAY_FLAG.
					PayTask aliPay = new PayTask(MainTabActivity.this);
					// 调用支付接口，获取支付结果
					String result = aliPay.pay(Sign_Data, true);
					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					Log.i(TAG, "支付宝签名出错" + e.getMessage());
					e.printStackTrace();
					// Any exception from signing or paying, not only a network one, ends in the
					// same connection-error dialog.
					mHandler.sendEmptyMessage(Connect_Failed);
				}
			}
		};
		thread .start();
	}
	
	/*
	 * 支付宝支付业务
	 * Data_ID, UniqueCode, CarNumber, sTime, Location, Price
	 */
	public void AliPay_Car_Violation(String Data_ID, String UniqueCode, String CarNumber, String sTime, String Location, String Price){
		Log.i(TAG, "违章代办付款：AliBuy_Car_Violation调用支付宝:"+CarNumber+",价格："+Price);
		//用JSON将违法ID等非敏感性信息发送过去
		JSONObject myExtData = new JSONObject();
		try {
			myExtData.put("PK", Keys.PK_Name);
			myExtData.put("V", Keys.getVersion(this));
			myExtData.put("DID", Keys.UserAccount);
			myExtData.put("CarNumber", CarNumber);
			myExtData.put("Data_ID", Data_ID);
			myExtData.put("UniqueCode", UniqueCode);
			myExtData.put("Price", Price);
			myExtData.put("Phone_Model",Keys.MobileName);
			myExtData.put("Body", CarNumber+"违章代办："+Location);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String subject = CarNumber+"违章代办："+Location;
		// Unlike AliBuy, the price arrives as text and goes into the order unchanged, and the
		// order uses Car_Violation_Notify_URL as its notify address.
		final String OrderInfo = SignUtils.getOrderInfo(subject, myExtData.toString(), Price,Car_Violation_Notify_URL);
		Log.i(TAG, OrderInfo);
		Thread thread = new Thread(){
			public void run(){
				try {
					Log.i("SubmitOrder","HttpPost：线程ID = "+Thread.currentThread().getId());
					HashMap<String, Object> paramsMap = new HashMap<String, Object>();
					paramsMap.put("Option", "Save");
					paramsMap.put("PK_Version", Keys.getVersion(mContext));
					paramsMap.put("PK_Name", Keys.PK_Name);
					paramsMap.put("DeviceID", Keys.DeviceID);
					paramsMap.put("UnSign_Data", OrderInfo);
					// 由服务器对订单信息签名
					String Sign_Data = Utils.OkHttpPost(URLs.AliBuy_Sign, paramsMap);
					Log.i(TAG, "PayInfo_Sign 返回:"+Sign_Data);
					PayTask aliPay = new PayTask(MainTabActivity.this);
					// 调用支付接口，获取支付结果
					String result = aliPay.pay(Sign_Data, true);
					
					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					Log.i(TAG, "支付宝签名出错" + e.getMessage());
					e.printStackTrace();
					mHandler.sendEmptyMessage(Connect_Failed);
				}
			}
		};
		thread .start();
	}
	
	/**
	 * 处理支付宝支付结果和网络错误提示
	 */
	@SuppressWarnings("deprecation")
	private Handler mHandler = new Handler() {
		// mHandler is created as a field while the activity is constructed on the main thread, so
		// its messages run there and can show dialogs and toasts.
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case Connect_Failed:
				// The OK button only closes the dialog.
				AlertDialog.Builder Builder_NetErr = new AlertDialog.Builder(mContext);   
				Builder_NetErr.setIcon(R.drawable.warning);   
				Builder_NetErr.setTitle("提示");   
				Builder_NetErr.setMessage("连接服务器出错，请检查是否联网");   
				Builder_NetErr.setPositiveButton("确定", new DialogInterface.OnClickListener() {   
				   public void onClick(DialogInterface dialog, int whichButton){
					   return;
				   }
				});  
				Builder_NetErr.show();
				break;
			case SDK_PAY_FLAG: {
				// The raw string from PayTask.pay is parsed into a status code before any branch
				// is chosen.
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();

				// 发送支付结果
				Keys.Submit_Pay_Result(URLs.Master_Server, "AliPay", resultStatus);

				// 判断resultStatus 为“9000”则代表 支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					// The status is reported to the server first, whatever the outcome. A non-null
					// ShopCartActivity._instance is taken to mean the payment came from the cart,
					// so its paid rows are deleted and that page closed; otherwise success is
					// shown as a top-up still being applied.
					if (ShopCartActivity._instance != null) {
						Keys.dbManager.Delete_ShopCart_Already_Paid();
						ShopCartActivity._instance.Close_Page();
						Toast.makeText(mContext, "付款成功，请等待发货", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(mContext, "正在充值，请稍后……\n\n1分钟后按一下刷新按钮查看", Toast.LENGTH_LONG).show();
					}
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败，支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(mContext, "支付结果确认中", Toast.LENGTH_SHORT).show();
					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						Toast.makeText(mContext, "支付失败", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
}
