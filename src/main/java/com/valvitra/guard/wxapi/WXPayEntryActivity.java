/*
 * Receives WeChat Pay results: the SDK handle built in onCreate parses each launching or
 * re-delivered intent and calls onReq or onResp here. For pay responses, onResp reports the code
 * to the server, clears paid cart rows on success and shows a dialog whose button finishes the
 * activity.
 */
package com.valvitra.guard.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.jalvotec.shopcart.ShopCartActivity;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.WebActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valvitra.guard.R;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "WXPayEntryActivity";
    public Context mContext;
	private IWXAPI api;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weixin_pay_result);
		mContext = this;
    	
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");			//微信
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replaces the stored intent so that later getIntent calls see the new payment result
		// instead of the one that first launched the activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.e(TAG, "onPayFinish, errCode = ");
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e(TAG, "onPayFinish, errCode = " + resp.errCode + "," + resp.errStr);
		
		//5：微信支付的回调类型
		if (resp.getType() == 5) {
			
			// Formats the raw errCode into the string resource, so errCode -2 appears as the text
			// "-2" in that message.
			String ReturnMsg = getString(R.string.pay_result_callback_msg, String.valueOf(resp.errCode)); 
			
			//微信支付结果回调
			Log.i(TAG,"微信支付结果回调：resp.errCode = "+resp.errCode+",ReturnMsg = "+ReturnMsg);
			// Sent before the switch, so the server receives every pay result code, including
			// cancels and errors.
			Keys.Submit_Pay_Result(URLs.Slave_Server, "WeiXin", String.valueOf(resp.errCode));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.pay_hand);
			
			switch (resp.errCode) {
			case 0://支付成功
				// Runs before the dialog appears, so paid cart rows are removed even if the user
				// never taps the button.
				Keys.dbManager.Delete_ShopCart_Already_Paid();

				builder.setTitle("付费成功");
				// A tip starting with 充值 gets a different title and an SMS notice in place of the
				// shipping message.
				if(Keys.WeiXinPaySuccessTips.startsWith("充值")){
					builder.setTitle("支付成功");
					builder.setMessage("正在"+Keys.WeiXinPaySuccessTips+"\n\n请稍后留意短信通知");
				}else
					builder.setMessage("稍后为您安排发货\n"+Keys.WeiXinPaySuccessTips);
				
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						// Both pages are reached through static instances, each null-checked
						// because either may not be open.
						if(ShopCartActivity._instance!=null)
							ShopCartActivity._instance.Close_Page();
						if(WebActivity._instance!=null)
							WebActivity._instance.LoadPage(WebActivity._instance.initUrl,"");
						finish();
					}
				});
				builder.show();
				break;
			case -1:
			    //支付错误
				builder.setTitle(R.string.app_tip);
				builder.setMessage(ReturnMsg+"\n\n软件错误，请重新支付，或者联系客服解决。\n电话：0000-0000000");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
				builder.show();
				break;
				
			case -2:
				//支付过程中，用户取消了支付
				builder.setTitle(R.string.app_tip);
				builder.setMessage("取消支付");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
				builder.show();
				break;
			// Any code other than 0, -1 or -2 lands here, showing the formatted code with no title
			// set.
			default:
				
				builder.setMessage(ReturnMsg+"\n\n未知错误");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
				builder.show();
				break;
			}
		}
	}
}
