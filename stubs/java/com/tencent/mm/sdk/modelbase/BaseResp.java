// Stand-in for the WeChat SDK (com.tencent.mm.sdk), not the real one: only the members the app calls.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

/** A reply travels in an intent's extras: toBundle writes it (with its type), IWXAPI.handleIntent reads it back. */
public abstract class BaseResp {
	public static final String KEY_COMMAND_TYPE = "_wxapi_command_type";

	public int errCode;
	public String errStr;

	/** 1 sign-in (SendAuth), 2 share (SendMessageToWX), 5 pay. */
	public abstract int getType();

	public void toBundle(Bundle bundle) {
		bundle.putInt(KEY_COMMAND_TYPE, getType());
		bundle.putInt("_wxapi_baseresp_errcode", errCode);
		bundle.putString("_wxapi_baseresp_errstr", errStr);
	}

	public void fromBundle(Bundle bundle) {
		errCode = bundle.getInt("_wxapi_baseresp_errcode");
		errStr = bundle.getString("_wxapi_baseresp_errstr");
	}
}
