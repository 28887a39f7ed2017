/*
 * Exercises the shopping cart. It covers buying through the mall screens, totals and postage text,
 * recycled rows, and DBManager's cart and address tables. It also covers the address dialog's
 * round trip with the test server. buy taps a sub-product on each product page, and the cart is
 * opened from the last intent those taps start. A total is read as the price text plus the
 * express-charge text, which is POSTAGE below 100 and FREE at 100 or more. click follows each tap
 * with MallTest.idle so the views show its results.
 */
package com.valvitra.guard;

import static com.valvitra.guard.MallTest.idle;
import static com.valvitra.guard.MallTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import com.galdeno.AddressInfo;
import com.galdeno.DBManager;
import com.jalvotec.MainTabActivity;
import com.jalvotec.mall.MallDetailActivity;
import com.jalvotec.shopcart.ShopCartActivity;
import com.jalvotec.shopcart.UpdateAddressActivity;
import com.jalvotec.util.Keys;
import com.jalvotec.util.address.Dlg_Address;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A tall screen, so that the cart's rows get room under its address and express areas. */
@Config(qualifiers = "w400dp-h1600dp")
public class CartTest extends AppTest {

	/**
	 * Shown when the total is under 100, with 8.00 added: 99.5 shows as 107.5 in
	 * postageIsAddedOnlyUnder100.
	 */
	static final String POSTAGE = "【满100元，全国包邮。邮费：￥8.00】";
	static final String FREE = "【已满100元，全国包邮】";

	/** Buys as the user does (mall tab, product page, a tap on a sub-product); pairs of ProductID and sub-product index. */
	static ShopCartActivity buy(int... pairs) throws Exception {
		// The main activity is built and switched to tab 3 so the mall's load fills
		// Keys.dbManager, which the waits below poll.
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		Intent cart = null;
		// pairs must have even length, since pairs[i + 1] is read on every pass.
		for (int i = 0; i < pairs.length; i += 2) {
			int product = pairs[i], sub = pairs[i + 1];
			// Waits until the product's goods row exists locally; the product page is only opened
			// after that.
			waitUntil("goods " + product, () -> Keys.dbManager.Get_Goods(product).size() == 1);
			MallDetailActivity detail = Robolectric.buildActivity(MallDetailActivity.class,
					new Intent().putExtra("ProductID", product).putExtra("Product", "")).setup().get();
			GridView subs = detail.findViewById(R.id.sub_goods_gridview);
			// The grid needs more than sub entries before index sub can be tapped.
			waitUntil("sub-products of " + product, () -> subs.getCount() > sub);
			subs.performItemClick(null, sub, 0);
			idle();
			// Each pass overwrites cart, so the cart activity is built from the last tap's intent
			// only.
			cart = shadowOf(detail).getNextStartedActivity();
		}
		return Robolectric.buildActivity(ShopCartActivity.class, cart).setup().get();
	}

	/** The row on screen (a new getView would show the adapter's stale choice). */
	static View row(ShopCartActivity cart, int i) {
		idle();
		// getChildAt counts on-screen children, so i names a row only while no row above it has
		// scrolled off; the tall screen keeps both rows in view.
		return ((ListView) cart.findViewById(R.id.main_listView)).getChildAt(i);
	}

	static String total(ShopCartActivity cart) {
		return text(cart, R.id.shopTotalPrice) + " " + text(cart, R.id.tv_ExpressCharge);
	}

	static void click(View v) {
		v.performClick();
		idle();
	}

	/** Dlg_Address's fields: name, phone, province, city, district, town, street. */
	static void fill(Dialog dlg, String... values) {
		int[] ids = { R.id.edit_contact_name, R.id.edit_contact_phone, R.id.edit_province, R.id.edit_city,
				R.id.edit_district, R.id.edit_town, R.id.edit_addr };
		// values needs at least seven entries; extra ones are ignored, which lets
		// addressDialogRefusesEmptyFields pass its expected toast as an eighth.
		for (int i = 0; i < ids.length; i++) {
			((EditText) dlg.findViewById(ids[i])).setText(values[i]);
		}
	}

	/** Fills and saves the address dialog; it closes on the server's answer. */
	static void save(Dialog dlg, String... values) throws Exception {
		fill(dlg, values);
		click(dlg.findViewById(R.id.btn_save_address));
		waitUntil("the address saved", () -> !dlg.isShowing());
	}

	@Test
	public void quantityChoiceAndDeleteUpdateTheTotal() throws Exception {
		ShopCartActivity cart = buy(1002, 0, 1004, 0);
		ListView list = cart.findViewById(R.id.main_listView);
		// Both rows chosen: 299.0 for the first goods plus 19.9 for the second gives 318.9, at
		// least 100, so no postage.
		assertEquals("￥318.9 " + FREE, total(cart));
		click(row(cart, 0).findViewById(R.id.shop_check));
		// Only the second row is chosen: 19.9 is under 100, so 8 postage is added, giving 27.9.
		assertEquals("￥27.9 " + POSTAGE, total(cart));
		// 行被复用、重新绑定：不把旧的勾选写回
		list.getAdapter().getView(0, row(cart, 0), list);
		idle();
		assertEquals("￥27.9 " + POSTAGE, total(cart));

		click(row(cart, 1).findViewById(R.id.shop_number));
		AlertDialog number = ShadowAlertDialog.getLatestAlertDialog();
		// Five taps raise the quantity from 1 to 6, and the positive button applies it.
		for (int i = 0; i < 5; i++) {
			click(number.findViewById(R.id.numAdd));
		}
		click(number.getButton(AlertDialog.BUTTON_POSITIVE));
		// Six at 19.9 is 119.4, now at least 100, so postage is dropped.
		assertEquals("￥119.4 " + FREE, total(cart));
		assertEquals("6件", text(list.getAdapter().getView(1, row(cart, 1), list), R.id.shop_number));

		click(row(cart, 0).findViewById(R.id.shop_check));
		// Choosing the first row again adds its 299.0: 119.4 + 299.0 = 418.4.
		assertEquals("￥418.4 " + FREE, total(cart));
		click(row(cart, 1).findViewById(R.id.btn_delete));
		assertEquals("￥299.0 " + FREE, total(cart));
		click(row(cart, 0).findViewById(R.id.btn_delete));
		// Deleting the last row shows the empty-cart toast and finishes the activity.
		assertEquals("购物车已清空，请继续购物", ShadowToast.getTextOfLatestToast());
		assertTrue(cart.isFinishing());
	}

	@Test
	public void recycledRowShowsTheLevelOfItsGoods() throws Exception {
		ShopCartActivity cart = buy(1001, 0, 1004, 0);
		ListView list = cart.findViewById(R.id.main_listView);
		// The row built for 1001 hides its level label, so reusing it for 1004 checks that binding
		// shows the label again.
		View reused = list.getAdapter().getView(0, null, list);
		assertEquals(View.GONE, reused.findViewById(R.id.tv_goods_level).getVisibility());
		list.getAdapter().getView(1, reused, list);
		assertEquals(View.VISIBLE, reused.findViewById(R.id.tv_goods_level).getVisibility());
		assertEquals("热销", text(reused, R.id.tv_goods_level));
	}

	@Test
	public void postageIsAddedOnlyUnder100() {
		Robolectric.buildActivity(MainTabActivity.class).setup();
		double[] prices = { 99.5, 100.0 };
		String[] shown = { "￥107.5 " + POSTAGE, "￥100.0 " + FREE };
		for (int i = 0; i < prices.length; i++) {
			// Each round adds one sub-goods row under product 900 and puts one piece of it in the
			// cart, chosen.
			Keys.dbManager.Add_Sub_Goods(9000 + i, 900, "规格", "1件", 100, prices[i], prices[i]);
			Keys.dbManager.Add_ShopCart(9000 + i, 900, 1, 1);
			assertEquals(shown[i], total(Robolectric.buildActivity(ShopCartActivity.class).setup().get()));
			// Removed after each round so the next cart holds only that round's row.
			Keys.dbManager.Delete_ShopCart(String.valueOf(9000 + i));
		}
	}

	@Test
	public void cartTotalCountsOnlyChosenRows() {
		DBManager db = new DBManager(RuntimeEnvironment.getApplication());
		db.Add_Sub_Goods(1, 10, "a", "1件", 100, 20.0, 12.5);
		db.Add_Sub_Goods(2, 10, "b", "1件", 100, 30.0, 30.0);
		// Two pieces of sub-goods 1, chosen, at its second price 12.5 give 25.0; sub-goods 2 is
		// not chosen and adds nothing.
		db.Add_ShopCart(1, 10, 2, 1);
		db.Add_ShopCart(2, 10, 1, 0);
		assertEquals(25.0, db.Get_ShopCart_Total_Price(), 1e-6);
		// Adding the same sub-goods again raises its count to 3, giving 3 × 12.5 = 37.5.
		db.Add_ShopCart(1, 10, 1, 1);
		assertEquals(37.5, db.Get_ShopCart_Total_Price(), 1e-6);
		// Choosing row 2 returns the new total: 37.5 + 30.0 = 67.5.
		assertEquals(67.5, db.Update_ShopCart_Selected(2, 1), 1e-6);
		// Setting row 1's count to 2 returns 2 × 12.5 + 30.0 = 55.0.
		assertEquals(55.0, db.Update_ShopCart_Buys(1, 2), 1e-6);
		assertEquals(30.0, db.Update_ShopCart_Selected(1, 0), 1e-6);
		db.Delete_ShopCart_Already_Paid();
		assertEquals(0.0, db.Get_ShopCart_Total_Price(), 1e-6);
		assertEquals(2, db.Get_ShopCart_Counts());
	}

	@Test
	public void addressesPutTheDefaultFirst() {
		DBManager db = new DBManager(RuntimeEnvironment.getApplication());
		// Inserted as 5, 7, 6 but listed as 7, 6, 5: highest ID first when none is the default.
		for (int id : new int[] { 5, 7, 6 }) {
			db.Add_Address(id, "省", "市", "区", "镇", "路" + id, "人" + id, "1", "");
		}
		assertEquals("765", ids(db));
		// The default moves to the front; the rest keep their highest-first order.
		db.Set_Default_Address(5);
		assertEquals("576", ids(db));
		// Adding an existing ID replaces that row's street instead of adding a second row, and the
		// row stays first as the default.
		db.Add_Address(5, "省", "市", "区", "镇", "新路", "人5", "1", "");
		assertEquals("576", ids(db));
		assertEquals("新路", db.Get_Address().get(0).Addr);
		// A new default takes the front and 5 falls back to its ID order, giving 675.
		db.Set_Default_Address(6);
		assertEquals("675", ids(db));
	}

	static String ids(DBManager db) {
		// Concatenates IDs in listing order; for IDs 7, 6 and 5 the result is "765".
		String s = "";
		for (AddressInfo a : db.Get_Address()) {
			s += a.AddressID;
		}
		return s;
	}

	@Test
	public void addressIsSetThenAnotherChosen() throws Exception {
		Robolectric.buildActivity(MainTabActivity.class).setup();
		ShopCartActivity cart = Robolectric.buildActivity(ShopCartActivity.class).setup().get();
		// The prompt text appears once the cart learns the server has no address; tapping earlier
		// could race that fetch.
		waitUntil("the server has none", () -> text(cart, R.id.addressUpdate).equals("点这里，设置收货地址"));
		click(cart.findViewById(R.id.addressRelative));
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof Dlg_Address);
		// With no address yet, the cart's tap opened Dlg_Address directly; saving fills the cart's
		// address fields.
		save(dlg, "张三", "13800000001", "广东", "深圳", "", "", "科技路1号");
		assertEquals("张三 13800000001 广东深圳 科技路1号", text(cart, R.id.addrName) + " " + text(cart, R.id.addrPhone)
				+ " " + text(cart, R.id.ProbablyAddress) + " " + text(cart, R.id.detailAddress));

		// Now that an address exists, the same tap starts UpdateAddressActivity for a result
		// instead.
		click(cart.findViewById(R.id.addressRelative));
		Intent pick = shadowOf(cart).getNextStartedActivityForResult().intent;
		UpdateAddressActivity choose = Robolectric.buildActivity(UpdateAddressActivity.class, pick).setup().get();
		click(choose.findViewById(R.id.btn_new_address));
		save(ShadowDialog.getLatestDialog(), "李四", "13800000002", "广东", "广州", "", "", "花城大道2号");
		// An address created from the chooser also shows in the open cart at once.
		assertEquals("李四", text(cart, R.id.addrName));
		ListView list = choose.findViewById(R.id.updateAddressListView);
		// The newer address is listed first, so the first one saved sits at position 1.
		assertEquals("张三", ((AddressInfo) list.getAdapter().getItem(1)).Contact_Name);
		list.performItemClick(null, 1, 1);
		// The chooser's result is handed to the cart by hand, with the request intent the cart
		// started.
		shadowOf(cart).receiveResult(pick, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		idle();
		assertEquals("张三", text(cart, R.id.addrName));
		// A freshly built cart shows the same choice, so it was stored, not only shown.
		assertEquals("张三", text(Robolectric.buildActivity(ShopCartActivity.class).setup().get(), R.id.addrName));
	}

	@Test
	public void addressDialogRefusesEmptyFields() {
		Dlg_Address dlg = new Dlg_Address(Robolectric.buildActivity(Activity.class).setup().get(), "设置收货地址");
		dlg.show();
		// Each case holds the seven field values and then the expected toast; a lone space counts
		// as empty, and the dialog must stay open every time.
		String[][] cases = { { " ", "138", "广东", "", "", "", "路1号", "请输入收货人姓名" },
				{ "张三", "", "广东", "", "", "", "路1号", "请输入收货人电话" },
				{ "张三", "138", "广东", "", "", "", " ", "请输入街道地址" } };
		for (String[] c : cases) {
			fill(dlg, c);
			click(dlg.findViewById(R.id.btn_save_address));
			assertEquals(c[7], ShadowToast.getTextOfLatestToast());
			assertTrue(dlg.isShowing());
		}
	}
}
