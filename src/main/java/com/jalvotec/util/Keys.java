/*
 * Holds process-wide static values that other classes fill in and read: device and package
 * details, the shared DBManager, the current payment order and the list of picked image paths.
 * Preference helpers keep string values in a private SharedPreferences file. GetDeviceID falls
 * back from the telephony ID to ANDROID_ID to a stored random ID. Other helpers read the version,
 * Wi-Fi SSID and carrier, start WeChat login, and post payment results on a background thread.
 * Fields such as DeviceID and PK_Name start empty, so they need to be filled before calls like
 * Submit_Pay_Result read them.
 */
package com.jalvotec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.galdeno.DBManager;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valvitra.guard.BuildConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * 全局共享的数据和常用方法
 */
public final class Keys {

	protected static final String TAG = "Keys";

	//微信 AppID
	private static final String WeiXin_AppID = "YOUR_WECHAT_APP_ID";
	//本地配置文件名
	private static final String Preference_Name = "UserInfo";

	public static boolean Debug = BuildConfig.DEBUG;

	//全局共享的数据库
	public static DBManager dbManager;

	public static String DeviceID = "";         //设备ID
	public static String PK_Name = "";          //包名
	public static String PK_Version = "";       //版本名称
	public static int PK_Code = 0;              //版本号
	public static String MobileName = "";       //手机型号
	public static String Operater = "";         //运营商
	public static String WIFI_SSID = "";
	public static String WiFiMAC = "";
	public static String WeiXin_UnionID = "";   //微信 UnionID
	public static String LocalMobileAccount = "";
	public static String UserAccount = "";
	/**
	 * Submit_Pay_Result reads this when its thread runs, not when it is started, so whatever value
	 * is set at that moment is what gets sent.
	 */
	public static String PayOrderID = "";       //正在支付的订单号
	public static String WeiXinPaySuccessTips = "";//微信支付成功 或 取消时候的信息提示

	public static int PixelsWidth;              //屏幕像素宽度
	public static int PixelsHeight;             //屏幕像素高度

	//已选择的图片路径
	public static ArrayList<String> mSelectedImage = new ArrayList<String>();

	public static int Head_Img_Size = 100;           //头像大小
	/**
	 * ProcessActivity uses this as both the decode request and the limit on the longer side of the
	 * saved image.
	 */
	public static int Publish_Img_Max_Size = 720;    //发表图片压缩后的短边
	public static int Publish_Img_Min_Size = 100;    //发表图片的最小边长
	public static int Thumb_Size = 200;              //发表界面缩略图大小

	/**
	 * 读取本地配置，没有时返回 ""
	 */
	public static String Get_Preference(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(Preference_Name, Context.MODE_PRIVATE);
		// A missing key gives an empty string rather than null, which GetDeviceID relies on when
		// it calls equals.
		return sp.getString(key, "");
	}

	/**
	 * 保存本地配置
	 */
	public static void Set_Preference(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(Preference_Name, Context.MODE_PRIVATE);
		// commit writes to disk before returning, so calling this on the main thread waits for the
		// write.
		sp.edit().putString(key, value).commit();
	}

	/**
	 * 本程序的版本名称
	 */
	public static String getVersion(Context context) {
		try {
			// A NameNotFoundException for the app's own package yields an empty string, and
			// getVersionCode likewise yields 0.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "获取版本名称出错");
			return "";
		}
	}

	/**
	 * 本程序的版本号
	 */
	public static int getVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "获取版本号出错");
			return 0;
		}
	}

	/**
	 * 设备ID：能读取时用手机的设备号，否则用 ANDROID_ID，都没有时用本地生成并保存的编号
	 */
	public static String GetDeviceID(Context context) {
		String id = null;
		// Any exception here, such as a missing phone permission, is logged, and the next source
		// is tried.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			id = tm.getDeviceId();
		} catch (Exception e) {
			Log.e(TAG, "无法读取设备号：" + e);
		}
		if (TextUtils.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (TextUtils.isEmpty(id)) {
			id = Get_Preference(context, "Local_DeviceID");
			if (id.equals("")) {
				// A random UUID with its dashes removed gives 32 hex characters; it is saved, so
				// later calls return the same ID.
				id = UUID.randomUUID().toString().replace("-", "");
				Set_Preference(context, "Local_DeviceID", id);
			}
		}
		return id;
	}

	/**
	 * 根据 IMSI 前缀判断运营商：移动/联通/电信
	 */
	public static String GetOperater(String id) {
		if (id == null) {
			return "";
		}
		// Prefixes are compared with startsWith, so a full IMSI matches on its first five digits;
		// any prefix not listed returns an empty string.
		if (id.startsWith("46000") || id.startsWith("46002") || id.startsWith("46004") || id.startsWith("46007")
				|| id.startsWith("46008")) {
			return "移动";
		} else if (id.startsWith("46001") || id.startsWith("46006") || id.startsWith("46009")) {
			return "联通";
		} else if (id.startsWith("46003") || id.startsWith("46005") || id.startsWith("46011")) {
			return "电信";
		}
		return "";
	}

	/**
	 * 当前连接的 WiFi 名称
	 */
	public static String Get_Wifi_SSID(Context context) {
		try {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null && wifiInfo.getSSID() != null) {
				// The SSID is returned as the system gives it, so it may carry surrounding double
				// quotes.
				return wifiInfo.getSSID();
			}
		} catch (Exception e) {
			Log.e(TAG, "无法读取WiFi信息：" + e);
		}
		return "";
	}

	/**
	 * 是否已安装并支持微信
	 */
	public static boolean isWXAppInstalledAndSupported(Context context) {
		IWXAPI msgApi = WXAPIFactory.createWXAPI(context, WeiXin_AppID);
		// Both checks must hold: WeChat is installed, and it is new enough for the SDK's API.
		return msgApi.isWXAppInstalled() && msgApi.isWXAppSupportAPI();
	}

	/**
	 * 调起微信登录授权，没有安装微信时返回 false
	 */
	public static boolean SendAuth(Context context) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, WeiXin_AppID);
		if (!api.isWXAppInstalled()) {
			Log.e(TAG, "没有安装微信");
			return false;
		}
		// The app is registered with its AppID before the request is sent. True only means WeChat
		// was found and the request was handed to the SDK; the login result does not come back
		// through this method.
		api.registerApp(WeiXin_AppID);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "weixin_login";
		api.sendReq(req);
		return true;
	}

	/**
	 * 在子线程中向服务器提交支付结果
	 */
	public static void Submit_Pay_Result(final String server, final String payType, final String result) {
		// A new thread is used because Utils.OkHttpPost blocks; the server reply is only logged,
		// and nothing reports back to the caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("Option", "Save");
				paramsMap.put("PayType", payType);
				paramsMap.put("Result", result);
				paramsMap.put("PayOrderID", PayOrderID);
				paramsMap.put("DeviceID", DeviceID);
				paramsMap.put("PK_Name", PK_Name);
				paramsMap.put("PK_Version", PK_Version);
				String Result = Utils.OkHttpPost(server + URLs.Pay_Result_URL, paramsMap);
				Log.i(TAG, "提交支付结果：" + payType + "," + result + "，服务器返回：" + Result);
			}
		}).start();
	}
}
