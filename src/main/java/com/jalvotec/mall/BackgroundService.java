/*
 * A started service that fills static Keys fields with package and device details on every start
 * command. On a worker thread it then waits for network, logs in with the stored UnionID and
 * stores the image server the reply names. If the reply reports a higher version code than the
 * installed one, it posts an update notification. Init_BaseParams must run before the login
 * thread, because that thread and ShowUpdateNotify read the fields and mContext it sets.
 */
package com.jalvotec.mall;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.jalvotec.util.DownloadService;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.Utils;
import com.valvitra.guard.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundService extends Service {
	protected static final String TAG = "BG_Service";
	public Context mContext;
	private BroadcastReceiver receiver;
	private DownloadManager dm;
	private long downloadId;
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		// Returning null means clients can only start the service, not bind to it.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i(TAG, "start");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		// This order matters: the login thread reads Keys.DeviceID and the PK fields set here.
		// ShowUpdateNotify also needs mContext from this call.
		Init_BaseParams();
		okHttp_User_Login();
		// START_STICKY asks the system to recreate the service after it is killed. Each new start
		// command repeats the setup and the login.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The receiver is only unregistered when one has been set.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	private void Init_BaseParams() {
		// ShowUpdateNotify reads its resources and system service through this field.
		mContext = this;
		
		Keys.WeiXin_UnionID = Keys.Get_Preference(mContext, "UnionID");
		Log.e(TAG, "Keys.WeiXin_UnionID = " + Keys.WeiXin_UnionID);
		
		Keys.PK_Name = mContext.getPackageName();
		Keys.PK_Version = Keys.getVersion(mContext);
		Keys.PK_Code = Keys.getVersionCode(mContext);
		Keys.MobileName = Build.MODEL;
		Keys.DeviceID = Keys.GetDeviceID(mContext);
		Log.i(TAG, "DeviceID = " + Keys.DeviceID);
		Keys.WIFI_SSID = Keys.Get_Wifi_SSID(mContext);

		// 移动/电信/联通
		Keys.Operater = Keys.GetOperater(Keys.DeviceID);
	}

	private void okHttp_User_Login() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				///////////////// 等待联网
				while (!URLs.isNetworkAvailable(BackgroundService.this)) {
					Log.e(TAG, "无法联网！");
					// The thread polls once a second until the network is reachable. An interrupt
					// is only printed, and the loop keeps waiting.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

				// 从本地配置读取UnionID
				Keys.WeiXin_UnionID = Keys.Get_Preference(BackgroundService.this, "UnionID");
				HashMap<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("Option", "Login");
				// Without a stored UnionID, the login is still sent with an empty weixinid.
				if (Keys.WeiXin_UnionID != null) {
					paramsMap.put("weixinid", Keys.WeiXin_UnionID);
				} else {
					Log.i(TAG, "没有微信UnionID");
					paramsMap.put("weixinid", "");
				}
				paramsMap.put("LoginFrom", "BG_Service");

				paramsMap.put("Channel", URLs.Channel);
				paramsMap.put("DeviceID", Keys.DeviceID);
				paramsMap.put("PK_Name", Keys.PK_Name);
				paramsMap.put("PK_Version", Keys.PK_Version);
				paramsMap.put("PK_Code", Keys.PK_Code);

				String LoginResult = Utils.OkHttpPost(URLs.User_Login, paramsMap);
				Log.i(TAG, "用户登录结果：" + LoginResult);

				// The reply is compared with the text "NetWork_Error" before any JSON parsing is
				// tried.
				if (LoginResult.equals("NetWork_Error")) {
					Log.e(TAG, "无法联网");
				} else {
					try {
						// ExtData is a JSON object carried as a string inside the reply, so it is
						// parsed a second time. If any of the four keys is missing, a
						// JSONException skips the rest, including the version check.
						String ExtData = new JSONObject(LoginResult).getString("ExtData");
						JSONObject jsonExtData = new JSONObject(ExtData);
						URLs.Image_Server = jsonExtData.getString("ImgSrv");
						int NewPK_Code = jsonExtData.getInt("NewPK_Code");
						String ApkFile = jsonExtData.getString("ApkFile");
						String NewPK_Version = jsonExtData.getString("NewPK_Version");
						if (Keys.Debug) {
							Log.d(TAG, "本APK版本号：" + Keys.PK_Code + "新版本号：" + String.valueOf(NewPK_Code) + "，版本：" + NewPK_Version
									+ ",APK文件名：" + ApkFile);
						}
						// For example, an installed code of 5 and a server code of 6 posts the
						// notice. An equal or lower code does nothing.
						if (NewPK_Code > Keys.PK_Code) {
							// 版本号大于APK自身的版本号，则发出升级通知
							Log.i(TAG, "发送升级通知");
							ShowUpdateNotify(NewPK_Version, ApkFile);
						}
					} catch (JSONException e) {
						Log.i(TAG, "拆分数据出错：" + e.getMessage().toString());
						e.printStackTrace();
					}
					Log.d(TAG, "关联的图片服务器：" + URLs.Image_Server);
				}
			}
		}).start();
	}

	/**
	 * Builds a sound-only notification whose tap starts DownloadService with the URL Master_Server
	 * + "/APKs/" + ApkFile. The fixed id 101 means a later notice replaces an earlier one.
	 * FLAG_AUTO_CANCEL removes it once tapped.
	 */
	public void ShowUpdateNotify(String NewPK_Version, String ApkFile) {
		CharSequence MsgTicker = mContext.getResources().getText(R.string.app_name) + "发现新版本，建议您更新！";
		CharSequence MsgTitle = mContext.getResources().getText(R.string.app_name).toString();
		CharSequence MsgText = "点击更新" + mContext.getResources().getText(R.string.app_name) + " " + Keys.PK_Version + "->"
				+ NewPK_Version;
		int MsgIcon = R.drawable.tea_64;

		Notification notification = new Notification(MsgIcon, MsgTicker, System.currentTimeMillis());
		// 点击后启动下载服务
		Intent updateIntent = new Intent(mContext, DownloadService.class);
		updateIntent.putExtra("url", URLs.Master_Server + "/APKs/" + ApkFile);
		PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, updateIntent, 0);
		notification.setLatestEventInfo(mContext, MsgTitle, MsgText, pendingIntent);
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager manager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
		manager.notify(101, notification);
	}
}
