/*
 * Wraps one shared OkHttpClient for blocking form POSTs, turning non-2xx responses and I/O errors
 * into the marker string NetWork_Error.
 */
package com.jalvotec.util;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Utils {

	protected static final String TAG = "Utils";

	/**
	 * A single client is shared, so its connection pool is reused across calls.
	 */
	private static final OkHttpClient client = new OkHttpClient();

	/**
	 * 用 OKHTTP 以 UTF-8 表单 POST 数据，返回网页内容；无法联网或服务器返回错误时返回 "NetWork_Error"
	 * 在子线程中调用
	 */
	public static String OkHttpPost(String url, HashMap<String, Object> params) {
		FormBody.Builder builder = new FormBody.Builder(Charset.forName("UTF-8"));
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// Values go through String.valueOf, so a null value is sent as the text "null".
			builder.add(entry.getKey(), String.valueOf(entry.getValue()));
		}
		Request request = new Request.Builder().url(url).post(builder.build()).build();
		Response response = null;
		try {
			// execute blocks the calling thread, and on Android network calls on the main thread
			// throw NetworkOnMainThreadException, so callers run this on worker threads.
			response = client.newCall(request).execute();
			if (!response.isSuccessful()) {
				Log.e(TAG, "服务器返回错误：" + response.code() + "，" + url);
				return "NetWork_Error";
			}
			return response.body().string();
		} catch (IOException e) {
			Log.e(TAG, "无法访问服务器：" + url + "，" + e);
			return "NetWork_Error";
		} finally {
			if (response != null) {
				// Closing in finally releases the connection on every path; by then the body has
				// already been read into a String.
				response.close();
			}
		}
	}
}
