/*
 * Shows a server page in a WebView, opened by a form POST that carries the user and device ids.
 * The page can start payments through a JavaScript object named "android". Links on the app's own
 * server stay in the WebView, while other links go to an external browser. The bridge hands
 * payment calls to MainTabActivity on the UI thread. Subclasses change only the page address.
 */
package com.car;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvotec.MainTabActivity;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.valvitra.guard.R;

import org.apache.http.util.EncodingUtils;

/*
 * 违章查询：用 WebView 打开服务器上的违章查询页面，页面通过 "android" 接口调起支付
 * */
public class WebFragmentCar extends Fragment {
	protected static final String TAG = "WebFragmentCar";
	private View rootView;
	protected WebView mWebView;

	/**
	 * 本页面的地址，子类改为自己的页面
	 */
	protected String Get_Page_URL() {
		return URLs.Car_Violation_URL;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 防止加载fragment时出现重复加载
		if (rootView != null) {
			// The cached view may still be attached to its old container, and a view can have only
			// one parent, so it is detached before being returned again.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.car_webview, container, false);
			mWebView = (WebView) rootView.findViewById(R.id.car_webView);

			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			mWebView.addJavascriptInterface(new AndroidBridge(), "android");
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// 只有自己服务器的页面在本窗口打开（可调用 android 接口），其它链接交给浏览器
					if (URLs.isOwnServer(url)) {
						view.loadUrl(url);
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					// Returning true means the WebView never loads the URL by its default handling
					// in either branch.
					return true;
				}
			});

			LoadPage(Get_Page_URL());
		}
		return rootView;
	}

	// 读取网页
	public void LoadPage(String MyURL) {
		String Mobile_type = Uri.encode(android.os.Build.MODEL);//取设备型号
		String PK_Name = getActivity().getPackageName();//取得包名
		// Keeps only the last segment of the package name, e.g. "a.b.c" becomes "c".
		PK_Name = PK_Name.substring(PK_Name.lastIndexOf(".") + 1);//取得包名最后一节

		// Values are joined as they are, except the device model, which is URI-encoded above.
		String PostString = "Op=go&UID=" + Keys.Get_Preference(getActivity(), "UnionID") + "&DeviceID=" + Keys.DeviceID
				+ "&Mob_type=" + Mobile_type + "&PK_Name=" + PK_Name;
		Log.i(TAG, "打开页面：" + MyURL + "，Post参数:" + PostString);

		// 以Post方式提交参数
		mWebView.postUrl(MyURL, EncodingUtils.getBytes(PostString, "UTF-8"));
	}

	private class AndroidBridge {

		@JavascriptInterface
		public void AliPay_Car_Violation(final String Data_ID, final String UniqueCode, final String CarNumber,
				final String sTime, final String Location, final String Price) {
			Log.i(TAG, "支付宝付款违章代办：" + CarNumber + ",价格：" + Price);
			// JavaScript interface calls arrive on a WebView background thread, so the payment
			// call is moved to the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MainTabActivity._instance.AliPay_Car_Violation(Data_ID, UniqueCode, CarNumber, sTime, Location, Price);
				}
			});
		}

		@JavascriptInterface
		public void WeiXinPay_Car_Violation(final String OrderID, final String Data_ID, final String UniqueCode,
				final String CarNumber, final String sTime, final String Location, final String Price) {
			Log.i(TAG, "微信付款违章代办：" + CarNumber + ",价格：" + Price + " 订单号：" + OrderID);
			// The price is parsed before posting: "￥25.5" becomes 25.5. A non-numeric value throws
			// here, so no payment starts.
			final double dPrice = Double.parseDouble(Price.replace("￥", ""));
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MainTabActivity._instance.WeiXinPay_Car_Violation(OrderID, Data_ID, UniqueCode, CarNumber, sTime,
							Location, dPrice);
				}
			});
		}
	}
}
