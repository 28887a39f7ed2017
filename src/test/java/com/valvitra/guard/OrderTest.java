/*
 * Checks an order from the cart through payment, using helpers that query the server's order page
 * and hand the app a WeChat payment reply. The test buys two goods and unchecks one, so only the
 * checked one is ordered. It sets an address when the app asks for one, and pays with Alipay,
 * which the test environment answers with a failure. It then pays with WeChat, replying first with
 * a cancel and then with a success. Keys.PayOrderID carries each order's id from the app to the
 * checks against the server.
 */
package com.valvitra.guard;

import static com.valvitra.guard.CartTest.buy;
import static com.valvitra.guard.CartTest.click;
import static com.valvitra.guard.CartTest.row;
import static com.valvitra.guard.CartTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.jalvotec.shopcart.ShopCartActivity;
import com.jalvotec.util.Keys;
import com.jalvotec.util.address.Dlg_Address;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.valvitra.guard.wxapi.WXPayEntryActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "w400dp-h1600dp")
public class OrderTest extends AppTest {

	/** The server's page of this device's orders. */
	static String orders() throws Exception {
		// setDoOutput makes the request a POST, and the device id picks this device's orders.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("Master_Server") + "/good_tea/mall_user_order.php").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("Op=go&DeviceID=" + Keys.DeviceID).getBytes("UTF-8"));
		// The \A delimiter makes the whole response one token. An empty body would throw
		// NoSuchElementException.
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** WeChat's pay reply, as WeChat starts WXPayEntryActivity; returns the dialog it shows. */
	static AlertDialog payReply(int errCode) {
		PayResp resp = new PayResp();
		resp.errCode = errCode;
		Bundle b = new Bundle();
		// The reply travels as intent extras, the same way WeChat delivers it when it starts
		// WXPayEntryActivity.
		resp.toBundle(b);
		Robolectric.buildActivity(WXPayEntryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtras(b)).setup();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void orderIsSentAndPaidByAlipayOrWeChat() throws Exception {
		ShopCartActivity cart = buy(1002, 0, 1004, 0);
		// Clicking the first row's check box leaves only 玻璃水 selected, which is why the order page
		// must not list 标准版.
		click(row(cart, 0).findViewById(R.id.shop_check));
		assertEquals("￥27.9 " + CartTest.POSTAGE, CartTest.total(cart));

		click(cart.findViewById(R.id.btn_alipay));
		// Without a saved address, paying first opens the address dialog.
		assertEquals("请先设置收货地址", ShadowToast.getTextOfLatestToast());
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof Dlg_Address);
		save(dlg, "王五", "13900000003", "浙江", "杭州", "", "", "文三路3号");

		// 连点两下：只提交一次订单
		cart.findViewById(R.id.btn_alipay).performClick();
		click(cart.findViewById(R.id.btn_alipay));
		waitUntil("Alipay's answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		// Only one submission appears in the ShopCart log, even after two clicks.
		assertEquals(1, ShadowLog.getLogsForTag("ShopCart").stream().filter(l -> l.msg.startsWith("SubmitOrder 函数调用")).count());
		String aliOrder = Keys.PayOrderID;
		String page = orders();
		assertTrue(page, page.contains("订单号：" + aliOrder) && page.contains("玻璃水 2L 装 ￥19.9 × 1") && page.contains("合计：￥27.90")
				&& !page.contains("标准版"));

		click(cart.findViewById(R.id.btn_weixin_pay));
		// The WeChat payment submits a new order, so the wait lasts until PayOrderID has changed
		// and a PayReq has been sent.
		waitUntil("a PayReq sent to WeChat", () -> !aliOrder.equals(Keys.PayOrderID) && ShadowLog.getLogsForTag("WXAPI").stream()
				.anyMatch(l -> l.msg.startsWith("sendReq") && l.msg.contains("PayReq")));
		String wxOrder = Keys.PayOrderID;

		// errCode -2 is a cancel, and the cart keeps both rows.
		assertEquals("取消支付", shadowOf(payReply(-2)).getMessage().toString());
		assertEquals(2, Keys.dbManager.Get_ShopCart_Goods().size());
		click(payReply(0).getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(cart.isFinishing());
		// A successful payment closes the cart and removes the paid item. The row that remains,
		// 20021, is the one that was unchecked.
		assertEquals(1, Keys.dbManager.Get_ShopCart_Goods().size());
		assertEquals(20021, Keys.dbManager.Get_ShopCart_Goods().get(0).SubProductID);
		// (?s) lets .* cross line breaks. [^<]* keeps the 已付款 status inside the same paragraph as
		// the order number.
		waitUntil("the payment recorded", () -> orders().matches("(?s).*订单号：" + wxOrder + "　[^<]*已付款</p>.*"));
	}
}
