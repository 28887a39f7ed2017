/*
 * Runs the mall tab against the test server and checks four flows. The first lists the goods,
 * opens one product's detail screen and buys one of its sub-products into the cart. The second
 * pages and refreshes the goods list through FeedTest's helpers. The third shows a locally stored
 * product with empty detail fields, and the fourth uses the buy-now button. Each next screen is
 * built from the intent the previous screen started, so every step receives the extras that the
 * app itself put on that intent.
 */
package com.valvitra.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalvotec.MainTabActivity;
import com.jalvotec.mall.MallDetailActivity;
import com.jalvotec.mall.Mall_Fragment;
import com.jalvotec.shopcart.ShopCartActivity;
import com.jalvotec.util.AutoListView;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MallTest extends AppTest {

	/**
	 * Casts to TextView, so an id that is missing or names another kind of view fails the test
	 * with an exception rather than an assertion message.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * Runs the tasks posted to the main looper, so that a click's effects, such as starting an
	 * activity, have happened before they are checked.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mallShowsGoodsAndBuysASubProduct() throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// A one-element array lets the lambda hand its result out, because a lambda can only
		// capture effectively final locals.
		ListAdapter[] goods = new ListAdapter[1];
		waitUntil("the server's goods", () -> {
			ListView lstv = main.findViewById(R.id.lstv);
			// The list has header or footer views, so its adapter is a HeaderViewListAdapter, and
			// unwrapping it makes the count cover goods only. The list is null until the tab's
			// fragment has made its view.
			goods[0] = lstv == null ? null : ((HeaderViewListAdapter) lstv.getAdapter()).getWrappedAdapter();
			return goods[0] != null && goods[0].getCount() > 3;
		});
		View recorder = null;
		StringBuilder names = new StringBuilder();
		// Builds a "name price," entry for every row, so a failed assertion prints every good that
		// was shown. Calling getView with no convertView inflates a fresh row each time.
		for (int i = 0; i < goods[0].getCount(); i++) {
			View row = goods[0].getView(i, null, null);
			names.append(text(row, R.id.tv_GoodsName)).append(' ').append(text(row, R.id.tv_discount_price)).append(',');
			if (text(row, R.id.tv_GoodsName).equals("行车记录仪")) {
				recorder = row;
			}
		}
		// A price is shown with the ￥ sign and one decimal, as in "行车记录仪 ￥299.0,". Because this
		// check passed, recorder below cannot be null.
		assertTrue(names.toString(), names.toString().contains("行车记录仪 ￥299.0,") && names.toString().contains("玻璃水 ￥19.9,"));
		recorder.findViewById(R.id.RL_item).performClick();
		idle();
		// getNextStartedActivity removes the intent from the queue and returns it, and the detail
		// screen is then built from that intent.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(MallDetailActivity.class.getName(), open.getComponent().getClassName());

		MallDetailActivity detail = Robolectric.buildActivity(MallDetailActivity.class, open).setup().get();
		assertEquals("行车记录仪", text(detail, R.id.product_name));
		GridView subs = detail.findViewById(R.id.sub_goods_gridview);
		waitUntil("its sub-products", () -> subs.getCount() == 3);
		View second = subs.getAdapter().getView(1, null, subs);
		// The sub-product price has no decimals here, unlike the ￥299.0 shown on the goods list.
		assertEquals("高配版 ￥359", text(second, R.id.tv_sub_name) + " " + text(second, R.id.tv_disprice));
		subs.performItemClick(second, 1, 0);
		idle();
		Intent cart = shadowOf(detail).getNextStartedActivity();
		assertEquals(ShopCartActivity.class.getName(), cart.getComponent().getClassName());
		// The cart button's text shows the number of items in the cart.
		assertEquals("1", text(detail, R.id.btn_shop_cart));

		ShopCartActivity shop = Robolectric.buildActivity(ShopCartActivity.class, cart).setup().get();
		ListView rows = shop.findViewById(R.id.main_listView);
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("行车记录仪 高配版 1件", text(row, R.id.shop_name) + " " + text(row, R.id.shop_subname) + " " + text(row, R.id.shop_number));
		// With one unit in the cart, the total equals the sub-product's ￥359.
		assertEquals("￥359.0", text(shop, R.id.shopTotalPrice));
	}

	@Test
	public void goodsPagesAppendAndFailedOrDroppedLoadsKeepThem() throws Exception {
		MainTabActivity main = CarTest.showTab(3);
		AutoListView list = main.findViewById(R.id.lstv);
		Mall_Fragment fragment = CarTest.fragment(main, Mall_Fragment.class);
		// The first page holds 5 rows, and the fragment must be unlocked before a second load can
		// start.
		waitUntil("the first page", () -> FeedTest.rows(list) == 5 && !FeedTest.locked(fragment));
		assertEquals("上拉加载更多", FeedTest.loadMore(list, fragment));
		// The second page adds one row, giving 6.
		assertEquals(6, FeedTest.rows(list));
		// URLs.Get_Mall_Product is static, so it is restored in the finally block; otherwise the
		// failing path would leak into the tests that run later.
		String path = URLs.Get_Mall_Product;
		try {
			URLs.Get_Mall_Product = "/good_tea/missing.php";
			assertEquals("上拉加载更多", FeedTest.loadMore(list, fragment));
		} finally {
			URLs.Get_Mall_Product = path;
		}
		// The failed load keeps the 6 rows already shown.
		assertEquals(6, FeedTest.rows(list));

		// 下拉刷新取第 0 页，从第 1 页重新往下翻
		fragment.onRefresh();
		waitUntil("the refresh", () -> FeedTest.rows(list) == 5 && !FeedTest.locked(fragment));
		// After the refresh loads page 0, the next page to load is 1.
		assertEquals(1, FeedTest.field(fragment, "myPage"));
		// Setting Locked to true stands for a load still in progress. The onLoad and onRefresh
		// calls then leave myPage at 1.
		FeedTest.setField(fragment, "Locked", true);
		fragment.onLoad();
		fragment.onRefresh();
		assertEquals(1, FeedTest.field(fragment, "myPage"));
	}

	@Test
	public void productWithoutDetailRowsIsLaidOutOnce() throws Exception {
		// The main screen is set up before Keys.dbManager is used on the next line.
		Robolectric.buildActivity(MainTabActivity.class).setup();
		Keys.dbManager.Add_Goods(7, "品牌", 1, "卖家", "i.png", "0", "脚垫", "", "", "", "", "", 5, 0, 60, 50, "0");
		MallDetailActivity detail = Robolectric.buildActivity(MallDetailActivity.class,
				new Intent().putExtra("ProductID", 7).putExtra("Product", "")).setup().get();
		// The fields of product 7 are empty, so the test waits for the handler's log line that the
		// server's answer was received, not for any rows.
		waitUntil("the server's empty answer", () -> ShadowLog.getLogsForTag("MallDetail").stream()
				.anyMatch(l -> l.msg.startsWith("收到消息：LoadData_Down")));
		// Two header views means the header layout was added only once, even after the empty
		// answer arrived.
		assertEquals(2, ((ListView) detail.findViewById(R.id.main_lv_list)).getHeaderViewsCount());
	}

	@Test
	public void buyNowPutsTheFirstSubProductInTheCartWhenInStock() throws Exception {
		CarTest.showTab(3);
		// The mall tab's fetch stores goods in the local database, and product 1003 must be there
		// before its detail screen is opened.
		waitUntil("the goods", () -> Keys.dbManager.Get_Goods(1003).size() == 1);
		MallDetailActivity recorder = Robolectric.buildActivity(MallDetailActivity.class,
				new Intent().putExtra("ProductID", 1002).putExtra("Product", "")).setup().get();
		GridView subs = recorder.findViewById(R.id.sub_goods_gridview);
		waitUntil("its sub-products", () -> subs.getCount() == 3);
		// Buy-now is pressed without picking a sub-product, so the first one, 标准版, goes into the
		// cart.
		recorder.findViewById(R.id.btn_buy_now).performClick();
		assertEquals(ShopCartActivity.class.getName(), shadowOf(recorder).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", text(recorder, R.id.btn_shop_cart));
		assertEquals("标准版", Keys.dbManager.Get_ShopCart_Goods().get(0).SubProduct);

		MallDetailActivity soldOut = Robolectric.buildActivity(MallDetailActivity.class,
				new Intent().putExtra("ProductID", 1003).putExtra("Product", "")).setup().get();
		soldOut.findViewById(R.id.btn_buy_now).performClick();
		assertEquals("此产品缺货，暂不能购买", ShadowToast.getTextOfLatestToast());
		// For the sold-out product only the toast appears, and no activity is started.
		assertNull(shadowOf(soldOut).getNextStartedActivity());
	}
}
