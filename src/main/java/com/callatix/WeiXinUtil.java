/*
 * Wraps the WeChat SDK for two jobs: sharing a web page link to a chat or the timeline, and paying
 * through a server-issued prepay order. Payment first checks that WeChat is installed. It then
 * posts the order fields to the server on a new thread and turns the JSON reply into a PayReq sent
 * through the SDK. Failures show as main-thread toasts or are only logged.
 */
package com.callatix;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.Utils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信分享、微信支付
 */
public class WeiXinUtil {

	protected static final String TAG = "WeiXinUtil";

	private static final String APP_ID = "YOUR_WECHAT_APP_ID";

	//分享缩略图大小
	private static final int THUMB_SIZE = 100;

	/**
	 * 生成唯一编号（订单号、文件名）
	 */
	public static String genOutTradNo() {
		// MD5 of a random UUID, so each call returns a fresh 32-character lowercase hex string.
		return MD5Util.MD5Encode(UUID.randomUUID().toString(), "");
	}

	/**
	 * 分享网页到微信：toTimeline 为 true 分享到朋友圈，否则发给好友
	 */
	public static void ShareWebPageToWeiXin(Context context, boolean toTimeline, String title, String description,
			Bitmap thumb, String url) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID);
		api.registerApp(APP_ID);

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		if (thumb != null) {
			//微信要求缩略图不超过32K
			Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
			// The thumbnail gets the 100x100 copy, so the source's aspect ratio is not kept.
			msg.setThumbImage(thumbBmp);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Millisecond time makes the transaction tag differ between shares sent at different
		// moments.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		Log.i(TAG, "分享到微信：" + (toTimeline ? "朋友圈" : "好友") + "，" + url);
		api.sendReq(req);
	}

	/**
	 * 在主线程显示提示
	 */
	private static void ShowToast(final Context context, final String text) {
		// Posting to the main looper lets WeiXinPay's worker thread show toasts, which need a
		// thread with a looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * 微信支付：向服务器获取预支付订单，再调起微信支付
	 * totalFee 以分为单位；notifyUrl 为空时用 URLs.WXBuy_CallBack_URL
	 */
	public static void WeiXinPay(Context context, final String body, final int totalFee, final String attach,
			final String detail, final String outTradeNo, final String notifyUrl) {
		// The application context, not the caller's, is what the worker thread and the toasts
		// capture.
		final Context mContext = context.getApplicationContext();
		final IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID);
		// Returns before registering or starting any thread when WeChat is missing.
		if (!api.isWXAppInstalled()) {
			Log.e(TAG, "没有安装微信");
			ShowToast(mContext, "您的手机还没有安装微信");
			return;
		}
		api.registerApp(APP_ID);

		// The network request runs off the calling thread; the method returns at once and the
		// outcome arrives later.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("Body", body);
				paramsMap.put("Total_Fee", totalFee);
				paramsMap.put("Attach", attach);
				paramsMap.put("Detail", detail);
				paramsMap.put("Out_Trade_No", outTradeNo);
				paramsMap.put("Notify_URL", TextUtils.isEmpty(notifyUrl) ? URLs.WXBuy_CallBack_URL : notifyUrl);
				paramsMap.put("DeviceID", Keys.DeviceID);
				paramsMap.put("PK_Name", Keys.PK_Name);
				paramsMap.put("PK_Version", Keys.PK_Version);
				// The literal "NetWork_Error" is the only reply treated as a network failure; any
				// other text goes to the JSON parser.
				String Result = Utils.OkHttpPost(URLs.WXPay_Prepay_URL, paramsMap);
				Log.i(TAG, "获取预支付订单：" + Result);
				if (Result.equals("NetWork_Error")) {
					ShowToast(mContext, "连接服务器出错，请检查是否联网");
					return;
				}
				try {
					JSONObject json = new JSONObject(Result);
					// A Code other than 1 is only logged, so the user sees no message.
					if (json.getInt("Code") != 1) {
						Log.e(TAG, "获取预支付订单失败：" + Result);
						return;
					}
					// Every signing field is copied from the server reply. If one is missing,
					// getString throws, the exception is caught below and nothing is sent.
					PayReq req = new PayReq();
					req.appId = json.getString("appid");
					req.partnerId = json.getString("partnerid");
					req.prepayId = json.getString("prepayid");
					req.packageValue = json.getString("package");
					req.nonceStr = json.getString("noncestr");
					req.timeStamp = json.getString("timestamp");
					req.sign = json.getString("sign");
					//调起微信支付
					api.sendReq(req);
				} catch (JSONException e) {
					Log.e(TAG, "解释预支付订单 Json数据出错：" + e.getMessage());
					e.printStackTrace();
				}
			}
		}).start();
	}
}
