/*
 * Tests the violation and licence-score tabs, whose WebViews post to server pages, and the parsing
 * of PayResult strings. PostingWebView records each postUrl. fetch replays that POST against the
 * test server to get the page the WebView would show. showTab, fragment, fetch and PostingWebView
 * are also used by ArticleTest. The violation test takes the first violation out of the served
 * page's script and passes it to the "android" bridge. It then reads the signed order string from
 * the "Main" log tag.
 */
package com.valvitra.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TabHost;

import com.alipay.PayResult;
import com.jalvotec.MainTabActivity;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = CarTest.PostingWebView.class)
public class CarTest extends AppTest {

	/** Robolectric's WebView drops postUrl; this records it. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Holds the last posted URL; stays null when postUrl was never called, as the licence
		 * test's getLastLoadedUrl check relies on for loads.
		 */
		String postedUrl;
		String postedData;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			// The form body arrives as bytes; decoding as UTF-8 lets tests search it as text.
			postedData = new String(data, StandardCharsets.UTF_8);
		}
	}

	/** MainTabActivity showing tab i (0 车友圈 .. 5 我的). */
	static MainTabActivity showTab(int i) {
		MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(i);
		// Runs the tab switch's fragment transaction now, so the tab's fragment and its views
		// exist when the activity is returned.
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity;
	}

	/** The tab's fragment of that class. */
	static <T> T fragment(MainTabActivity activity, Class<T> cls) {
		// Returns the first attached fragment of the class; with two of the same class the later
		// one is never reached.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return cls.cast(f);
			}
		}
		// Failing here names the missing class instead of returning null to the caller.
		throw new AssertionError("no " + cls.getSimpleName());
	}

	/** POSTs like the WebView would and answers the page. */
	static String fetch(String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Any status other than 200 fails the test before the body is read.
		assertEquals(200, c.getResponseCode());
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			// The \A delimiter makes next() return the whole stream as one token; an empty body
			// makes next() throw rather than return an empty string.
			return in.useDelimiter("\\A").next();
		}
	}

	@Test
	public void violationBridgePaysByAlipayAndEndsUnpaid() throws Exception {
		PostingWebView web = Shadow.extract(showTab(1).findViewById(R.id.car_webView));
		assertEquals(URLs.Car_Violation_URL, web.postedUrl);
		assertTrue(web.postedData, web.postedData.startsWith("Op=go&UID=")
				&& web.postedData.contains("&DeviceID=" + Keys.DeviceID + "&"));

		String page = fetch(web.postedUrl, web.postedData);
		// Cuts the JSON array literal between "var violations = " and the next ";\n" out of the
		// page's script, then takes its first element.
		int at = page.indexOf("var violations = ") + "var violations = ".length();
		JSONObject v = new JSONArray(page.substring(at, page.indexOf(";\n", at))).getJSONObject(0);
		Object bridge = web.getJavascriptInterface("android");
		Method pay = bridge.getClass().getMethod("AliPay_Car_Violation", String.class, String.class, String.class,
				String.class, String.class, String.class);
		pay.setAccessible(true);
		pay.invoke(bridge, v.getString("Data_ID"), v.getString("UniqueCode"), v.getString("CarNumber"),
				v.getString("sTime"), v.getString("Location"), v.getString("Price"));

		// The payment flow ends with the failure toast; waiting for it means the signing step has
		// run and logged before the log is read.
		waitUntil("支付失败", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		// findFirst().get() fails the test if no signing line was logged under the "Main" tag.
		String signed = ShadowLog.getLogsForTag("Main").stream().map(l -> l.msg)
				.filter(m -> m.startsWith("PayInfo_Sign 返回:")).findFirst().get();
		assertTrue(signed, signed.contains("subject=\"" + v.getString("CarNumber") + "违章代办：" + v.getString("Location")));
		// The signature is a quoted sign field, and the string must end with the RSA sign type.
		assertTrue(signed, signed.contains("&sign=\"") && signed.endsWith("&sign_type=\"RSA\""));
	}

	@Test
	public void licenceScoreTabLoadsItsPage() throws Exception {
		MainTabActivity activity = showTab(2);
		WebView view = activity.findViewById(R.id.car_webView);
		PostingWebView web = Shadow.extract(view);
		assertEquals(URLs.Driver_License_Score_URL, web.postedUrl);
		assertTrue(fetch(web.postedUrl, web.postedData).contains("驾照记分"));
		// 别的网站的链接交给浏览器，不在带支付接口的页面里打开
		web.getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/");
		// The foreign link was not loaded in the view, so no URL was recorded as loaded.
		assertEquals(null, web.getLastLoadedUrl());
		assertEquals("https://other.example/", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void payResultParsing() {
		// Each value is taken from its braces; result keeps its own inner braces and quotes, so it
		// reads success="true"&sign={x}.
		PayResult r = new PayResult("resultStatus={9000};memo={处理成功};result={success=\"true\"&sign={x}}");
		assertEquals("9000", r.getResultStatus());
		assertEquals("处理成功", r.getMemo());
		assertEquals("success=\"true\"&sign={x}", r.getResult());
		// A missing memo and empty braces both give empty strings, and a null input gives an empty
		// status.
		PayResult noMemo = new PayResult("resultStatus={6001};result={}");
		assertEquals("6001", noMemo.getResultStatus());
		assertEquals("", noMemo.getMemo());
		assertEquals("", noMemo.getResult());
		assertEquals("", new PayResult(null).getResultStatus());
	}
}
