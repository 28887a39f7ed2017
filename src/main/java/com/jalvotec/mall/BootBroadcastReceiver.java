/*
 * Starts BackgroundService for every broadcast it receives, without checking the intent's action.
 */
package com.jalvotec.mall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("TAG", "开机自动服务自动启动.....");
		// 启动Service
		Intent serviceIntent = new Intent(context, BackgroundService.class);
		context.startService(serviceIntent);
	}

}
