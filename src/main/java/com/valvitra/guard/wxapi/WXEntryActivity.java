/*
 * Receives the WeChat SDK's results for login authorization and for sharing, then closes itself.
 * onCreate and onNewIntent pass each incoming intent to the IWXAPI, which calls onResp. A granted
 * login sends its code to Save_Authorization, which posts it on a worker thread with channel,
 * device and package fields. The worker parses the JSON reply, stores UnionID, NickName and Sex,
 * and signals mHandler on the main thread. mHandler shows a toast, refreshes UserCenter if it
 * exists, and finishes. Every other response path shows its toast and finishes directly.
 */
package com.valvitra.guard.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.jalvotec.user.UserCenter;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.Utils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valvitra.guard.R;

import java.util.HashMap;

import org.json.JSONObject;

/*
 * 微信登录授权、分享的回调
 * */
@SuppressLint("HandlerLeak")
public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "WXEntryActivity";
	public Context mContext;
	/**
	 * Created in onCreate and reused by onNewIntent, so onNewIntent depends on onCreate having run
	 * first.
	 */
	private IWXAPI api;
	
	private static final int Auth_Finish = 1;		// 授权信息已保存
	private static final int Auth_Error = -1;		// 服务器没有通过
	private static final int NetWork_Error = -2;	// 无法连接服务器
	
	/**
	 * Bound to the thread that builds the activity, so Save_Authorization's worker thread reports
	 * through it instead of touching views itself; unknown codes fall through to finish() as well.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Auth_Finish:
				Toast.makeText(mContext, "微信登录成功", Toast.LENGTH_SHORT).show();
				//刷新用户中心
				if (UserCenter._instance != null) {
					UserCenter._instance.UpdateUserInfo();
				}
				break;
			case Auth_Error:
				Toast.makeText(mContext, "微信登录失败", Toast.LENGTH_SHORT).show();
				break;
			case NetWork_Error:
				Toast.makeText(mContext, "无法连接服务器", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			// Reached for every message, so each server outcome, including an unrecognized code,
			// closes the activity.
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weixin_pay_result);
		// Kept in a field so the anonymous Handler and the worker Runnable can reach the activity
		// for toasts and preferences.
		mContext = this;
		
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");			//微信
		// handleIntent returns false when it does not handle the intent; the activity then closes
		// at once rather than wait for a callback.
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replaces the stored intent so later getIntent() calls see the newest one, because this
		// instance can be reused for a second callback.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.i(TAG, "onReq");
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i(TAG, "onResp, type = " + resp.getType() + ", errCode = " + resp.errCode + "," + resp.errStr);
		
		//1：微信登录授权的回调类型
		if (resp.getType() == 1) {
			switch (resp.errCode) {
			case 0://用户同意授权
				// The cast relies on type-1 responses being SendAuth.Resp; this branch does not
				// finish, the worker's message to mHandler does.
				Save_Authorization(((SendAuth.Resp) resp).code);
				break;
			case -4://用户拒绝授权
				Toast.makeText(mContext, "您拒绝了微信授权", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case -2://用户取消
				Toast.makeText(mContext, "您取消了微信登录", Toast.LENGTH_SHORT).show();
				finish();
				break;
			default:
				Toast.makeText(mContext, "微信登录失败", Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
		//2：分享到微信的回调类型
		} else if (resp.getType() == 2) {
			switch (resp.errCode) {
			case 0:
				Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show();
				break;
			case -2:
				Toast.makeText(mContext, "分享已取消", Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(mContext, "分享失败", Toast.LENGTH_SHORT).show();
				break;
			}
			// Sharing results close the activity whatever errCode was, after the matching toast.
			finish();
		} else {
			// Any other response type closes the activity without a toast.
			finish();
		}
	}
	
	/**
	 * 子线程中把授权码提交到服务器，保存服务器返回的用户信息
	 */
	private void Save_Authorization(final String Code) {
		Log.i(TAG, "微信授权码：" + Code);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Form fields for the server: the "Save" option, the auth code, and channel,
				// device and package identity read from URLs and Keys.
				HashMap<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("Option", "Save");
				paramsMap.put("Code", Code);
				paramsMap.put("Channel", URLs.Channel);
				paramsMap.put("DeviceID", Keys.DeviceID);
				paramsMap.put("PK_Name", Keys.PK_Name);
				paramsMap.put("PK_Version", Keys.PK_Version);
				paramsMap.put("PK_Code", Keys.PK_Code);
				
				// Blocking network call, which is why this runs on its own thread rather than the
				// main thread.
				String Result = Utils.OkHttpPost(URLs.Save_WX_authorization, paramsMap);
				Log.i(TAG, "保存微信授权：" + Result);
				
				// A null result or the literal "NetWork_Error" string both count as an unreachable
				// server, not as a refused login.
				if (Result == null || Result.equals("NetWork_Error")) {
					mHandler.sendEmptyMessage(NetWork_Error);
					return;
				}
				try {
					JSONObject jsonResult = new JSONObject(Result);
					// Code 1 means the server accepted the code; any other value, a missing key or
					// non-JSON text ends as Auth_Error through the else branch or the catch.
					if (jsonResult.getInt("Code") == 1) {
						String UnionID = jsonResult.getString("UnionID");
						Keys.Set_Preference(mContext, "UnionID", UnionID);
						Keys.Set_Preference(mContext, "NickName", jsonResult.getString("NickName"));
						Keys.Set_Preference(mContext, "Sex", jsonResult.getString("Sex"));
						// Kept in memory as well as in preferences so the running app sees the new
						// UnionID without reloading preferences.
						Keys.WeiXin_UnionID = UnionID;
						Log.i(TAG, "Keys.WeiXin_UnionID = " + Keys.WeiXin_UnionID);
						// Sent only after all three preferences are written, so UserCenter's
						// refresh in mHandler reads the saved values.
						mHandler.sendEmptyMessage(Auth_Finish);
					} else {
						mHandler.sendEmptyMessage(Auth_Error);
					}
				} catch (Exception e) {
					Log.e(TAG, "解释服务器返回的Json数据错误：" + e.toString());
					mHandler.sendEmptyMessage(Auth_Error);
				}
			}
		}).start();
	}
}
