/*
 * Drives the article tab (tab 4) against the test server that AppTest starts. The list's first row
 * matches the server's newest article, and a tap opens WebActivity, which posts for the article
 * page. That page's "android" JavaScript bridge opens a purchase dialog. Other tests check that
 * failed or dropped loads leave Car_Fragment's page counter alone. They also check that
 * WebActivity keeps only server pages inside and grants location only to the server. Tab setup,
 * PostingWebView and fetch come from CarTest; reflection on private fields and loadMore come from
 * FeedTest.
 */
package com.valvitra.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.car.Car_Fragment;
import com.jalvotec.MainTabActivity;
import com.jalvotec.util.AutoListView;
import com.jalvotec.util.URLs;
import com.jalvotec.util.WebActivity;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Installs CarTest's shadow so each WebView's postUrl call is recorded instead of dropped.
 */
@Config(shadows = CarTest.PostingWebView.class)
public class ArticleTest extends AppTest {

	@Test
	public void articlesOpenTheirPageWhoseBridgeOffersPayTypes() throws Exception {
		// The expected article is read straight from the server's index page 0, so the test
		// follows whatever the server currently serves.
		JSONObject newest = new JSONObject(CarTest.fetch(URLs.Master_Server + "/good_tea/get_article_index.php",
				"Option=Login&Page=0")).getJSONArray("ArticleList").getJSONObject(0);
		MainTabActivity activity = CarTest.showTab(4);
		ListView list = activity.findViewById(R.id.lstv);
		// The list carries header or footer views, so the wrapped adapter is taken to count and
		// build article rows only.
		ListAdapter articles = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitUntil("articles", () -> articles.getCount() > 0);

		// A row built with no view to reuse shows what the adapter binds for position 0.
		View row = articles.getView(0, null, list);
		assertEquals(newest.getString("Title"), ((TextView) row.findViewById(R.id.article_title)).getText().toString());
		row.findViewById(R.id.RL_item).performClick();
		// The start may come from a later main-looper message, so waitUntil keeps idling the
		// looper until one is recorded.
		waitUntil("WebActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		CarTest.PostingWebView webView = Shadow.extract(web.findViewById(R.id.webView));
		assertEquals(URLs.Master_Server + URLs.Article_URL, webView.postedUrl);
		// The ampersands on both sides make the match exact, so article 1 would not pass on a body
		// holding SN=12.
		assertTrue(webView.postedData, webView.postedData.contains("&SN=" + newest.getInt("ArticleID") + "&"));
		// Replaying the recorded POST returns the page the WebView would show, which must name the
		// article.
		assertTrue(CarTest.fetch(webView.postedUrl, webView.postedData).contains(newest.getString("Title")));

		Object bridge = webView.getJavascriptInterface("android");
		// Looked up by reflection because the bridge's class is not visible here; setAccessible
		// allows the call on a non-public class.
		Method buy = bridge.getClass().getMethod("BuyProduct", String.class, String.class,
				String.class, String.class);
		buy.setAccessible(true);
		buy.invoke(bridge, "A100", "行车记录仪", "99.00", "包邮");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("行车记录仪", ((TextView) dialog.findViewById(R.id.tv_sub_name)).getText().toString());
	}

	@Test
	public void failedOrDroppedLoadsEndTheirIndicatorAndKeepThePage() throws Exception {
		MainTabActivity activity = CarTest.showTab(4);
		AutoListView list = activity.findViewById(R.id.lstv);
		Car_Fragment fragment = CarTest.fragment(activity, Car_Fragment.class);
		waitUntil("articles", () -> list.getCount() > 1 && !FeedTest.locked(fragment));
		String master = URLs.Master_Server;
		try {
			// A base URL with a path the server does not have makes the next page fail; the footer
			// must return to its idle text rather than stay on its loading text.
			URLs.Master_Server = master + "/missing";
			assertEquals("上拉加载更多", FeedTest.loadMore(list, fragment));
		} finally {
			// Restored in finally because URLs.Master_Server is shared static state that later
			// tests rely on.
			URLs.Master_Server = master;
		}
		// 下拉刷新取第 0 页；上次访问未结束时丢掉的请求也不动页码
		Object page = FeedTest.field(fragment, "myPage");
		fragment.onRefresh();
		waitUntil("the refresh", () -> !FeedTest.locked(fragment));
		assertEquals(page, FeedTest.field(fragment, "myPage"));
		// A fetch marked as running makes onLoad drop its request, so the page counter must stay
		// where the refresh left it.
		FeedTest.setField(fragment, "Locked", true);
		fragment.onLoad();
		assertEquals(page, FeedTest.field(fragment, "myPage"));
	}

	@Test
	public void onlyTheServersPagesOpenInsideAndGetTheLocation() {
		WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				WebActivity.class).putExtra("StartFrom", "MyOrder")).setup().get();
		WebView view = web.findViewById(R.id.webView);
		CarTest.PostingWebView shadow = Shadow.extract(view);
		String own = URLs.Mall_Order_URL + "?page=2";
		// A URL under the server's order page is overridden and loaded inside the view itself.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, own));
		assertEquals(own, shadow.getLastLoadedUrl());
		String other = "https://other.example/pay.html";
		// A foreign URL is overridden too, but the last loaded URL stays the same and an
		// ACTION_VIEW intent takes it to a browser instead.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, other));
		assertEquals(own, shadow.getLastLoadedUrl());
		Intent browser = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(other, browser.getDataString());

		// One slot for each prompt records the allow flag its callback receives: the server's
		// origin at index 0, the foreign one at index 1.
		boolean[] allowed = new boolean[2];
		shadow.getWebChromeClient().onGeolocationPermissionsShowPrompt(URLs.Master_Server + "/",
				(origin, allow, retain) -> allowed[0] = allow);
		shadow.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example/",
				(origin, allow, retain) -> allowed[1] = allow);
		assertTrue(allowed[0]);
		assertFalse(allowed[1]);
	}
}
