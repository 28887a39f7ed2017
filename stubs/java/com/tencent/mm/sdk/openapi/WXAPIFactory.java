// Stand-in for the WeChat SDK (com.tencent.mm.sdk), not the real one: only the members the app calls.
// It behaves as a phone with WeChat installed: it takes every request (logs it, returns true) and answers nothing
// by itself; a reply reaches the app only as an intent whose extras carry it (see handleIntent).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInAPI();
	}

	private static class StandInAPI implements IWXAPI {
		private static final String TAG = "WXAPI";

		public boolean registerApp(String appId) {
			Log.i(TAG, "registerApp " + appId);
			return true;
		}

		public boolean isWXAppInstalled() {
			return true;
		}

		public boolean isWXAppSupportAPI() {
			return true;
		}

		public boolean sendReq(BaseReq req) {
			Log.i(TAG, "sendReq " + describe(req));
			return true;
		}

		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			Bundle extras = intent == null ? null : intent.getExtras();
			if (extras == null || handler == null) {
				return false;
			}
			BaseResp resp;
			switch (extras.getInt(BaseResp.KEY_COMMAND_TYPE, 0)) {
			case 1:
				resp = new SendAuth.Resp();
				break;
			case 2:
				resp = new SendMessageToWX.Resp();
				break;
			case 5:
				resp = new PayResp();
				break;
			default:
				return false;
			}
			resp.fromBundle(extras);
			handler.onResp(resp);
			return true;
		}

		private static String describe(Object o) {
			if (o == null || !o.getClass().getName().startsWith("com.tencent.")) {
				return String.valueOf(o);
			}
			StringBuilder sb = new StringBuilder(o.getClass().getName()).append('{');
			for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers())) {
						continue;
					}
					f.setAccessible(true);
					try {
						sb.append(f.getName()).append('=').append(describe(f.get(o))).append(", ");
					} catch (IllegalAccessException e) {
						sb.append(f.getName()).append("=?, ");
					}
				}
			}
			return sb.append('}').toString();
		}
	}
}
