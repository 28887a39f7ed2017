// Stand-in for the WeChat SDK (com.tencent.mm.sdk), not the real one: only the members the app calls.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	boolean sendReq(BaseReq req);

	/** Hands the reply carried in the intent's extras ("_wxapi_command_type" and the reply's fields) to handler.onResp. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
