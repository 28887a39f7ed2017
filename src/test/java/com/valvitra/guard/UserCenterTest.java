/*
 * Drives the last tab (index 5) of the main screen. It checks the device number and cart count,
 * opens the orders page, clears local data, chooses a newly added delivery address, and edits user
 * details with a head picture. Goods, sub-goods, cart rows and addresses are put straight into
 * Keys.dbManager before the tab is shown. Each screen opened by a click is built from the intent
 * the previous activity started. The orders page is checked through the posted URL and data that
 * CarTest.PostingWebView exposes.
 */
package com.valvitra.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galdeno.AddressInfo;
import com.jalvotec.MainTabActivity;
import com.jalvotec.shopcart.UpdateAddressActivity;
import com.jalvotec.user.User_Info;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.WebActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Registering this shadow lets Shadow.extract turn the orders screen's WebView into a
 * CarTest.PostingWebView.
 */
@Config(shadows = CarTest.PostingWebView.class)
public class UserCenterTest extends AppTest {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsDeviceAndCartOpensOrdersAndClears() throws Exception {
		MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// Product 7 gets sub-product 71, then a cart row for 71. The 2 in that row matches the two
		// goods the cart button must report.
		Keys.dbManager.Add_Goods(7, "品牌", 1, "卖家", "i.png", "0", "脚垫", "", "", "", "", "", 5, 0, 60, 50, "0");
		Keys.dbManager.Add_Sub_Goods(71, 7, "黑色", "1套", 1, 60, 50);
		Keys.dbManager.Add_ShopCart(71, 7, 2, 1);
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(5);
		// Switching tab adds the tab's fragment through a transaction. Running pending
		// transactions at once makes its views findable in the same test step.
		activity.getSupportFragmentManager().executePendingTransactions();
		assertEquals("设备号：" + Keys.DeviceID, text(activity, R.id.btn_deviceid));
		assertEquals("购物车：2 件商品", text(activity, R.id.btn_shopcart));

		activity.findViewById(R.id.btn_user_order).performClick();
		WebActivity orders = Robolectric.buildActivity(WebActivity.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		CarTest.PostingWebView web = Shadow.extract(orders.findViewById(R.id.webView));
		assertEquals(URLs.Mall_Order_URL, web.postedUrl);
		// DeviceID must sit between '&' separators, so it is neither the first nor the last posted
		// field. The message argument prints the whole posted data when this fails.
		assertTrue(web.postedData, web.postedData.contains("&DeviceID=" + Keys.DeviceID + "&"));

		activity.findViewById(R.id.btn_clear_sqlite).performClick();
		// Clearing must empty both the cart and the sub-goods stored for product 7.
		assertEquals(0, Keys.dbManager.Get_ShopCart_Counts());
		assertTrue(Keys.dbManager.Get_Sub_Goods(7).isEmpty());
	}

	@Test
	public void addressAddedOnTheAddressScreenCanBeChosen() throws Exception {
		MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		Keys.dbManager.Add_Address(1, "广东", "深圳", "", "", "科技路1号", "张三", "13800000001", "");
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(5);
		activity.getSupportFragmentManager().executePendingTransactions();
		CartTest.click(activity.findViewById(R.id.addressRelative));
		// The address row is opened for a result. The same request intent is used both to build
		// the chooser screen and to hand its result back.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		UpdateAddressActivity choose = Robolectric.buildActivity(UpdateAddressActivity.class, pick).setup().get();
		CartTest.click(choose.findViewById(R.id.btn_new_address));
		// Saves the latest dialog, the new-address form, with a second contact's name, phone and
		// address.
		CartTest.save(ShadowDialog.getLatestDialog(), "李四", "13800000002", "广东", "广州", "", "", "花城大道2号");
		ListView list = choose.findViewById(R.id.updateAddressListView);
		// The new row's position is not assumed. The loop walks the adapter until the row whose
		// contact is 李四.
		int added = 0;
		while (!((AddressInfo) list.getAdapter().getItem(added)).Contact_Name.equals("李四")) {
			added++;
		}
		// Clicking the row sets the chooser's result intent. The test then delivers it to the main
		// screen by hand, because activities built separately under Robolectric do not pass
		// results to each other.
		list.performItemClick(null, added, added);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		MallTest.idle();
		assertEquals("李四", text(activity, R.id.addrName));
	}

	@Test
	public void userInfoSavesDetailsAndUploadsHeadPicture() throws Exception {
		// A 160 by 120 PNG written to the cache directory stands for the picked picture, and its
		// file URI is returned as the pick result.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MainTabActivity activity = CarTest.showTab(5);
		activity.findViewById(R.id.RL_User_Info).performClick();
		User_Info info = Robolectric.buildActivity(User_Info.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		((EditText) info.findViewById(R.id.edit_nick_name)).setText("老司机");
		((EditText) info.findViewById(R.id.edit_phone)).setText("13800000000");
		info.findViewById(R.id.iv_user_head_img).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		((Button) info.findViewById(R.id.btn_save_user_info)).performClick();

		assertEquals("用户资料已保存", ShadowToast.getTextOfLatestToast());
		assertEquals("老司机", text(activity, R.id.tv_nick_name));
		// The phone number is checked in the stored preferences, while the nickname must already
		// show on the main screen's tab.
		assertEquals("13800000000", Keys.Get_Preference(info, "Phone"));
		// The head picture upload's outcome is read from log lines tagged PublishUtil, so the test
		// waits for one containing "respinMsg = OK ".
		waitUntil("upload answered", () -> ShadowLog.getLogsForTag("PublishUtil").stream()
				.anyMatch(l -> l.msg.contains("respinMsg = OK ")));
	}
}
