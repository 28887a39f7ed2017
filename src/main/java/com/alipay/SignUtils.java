/*
 * Builds the unsigned order string for the mobile payment call by joining quoted key="value" pairs
 * with "&". The pairs are the fixed merchant ids, a generated order number, the caller's subject,
 * body, price and notify address, then fixed service, charset, timeout and return values. Signing
 * is done by the server, not here.
 */
package com.alipay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * 支付宝订单信息，签名由服务器完成
 */
public class SignUtils {

	// 商户PID
	private static final String PARTNER = "YOUR_ALIPAY_PARTNER_ID";
	// 商户收款账号
	private static final String SELLER = "YOUR_ALIPAY_SELLER_ID";

	/**
	 * 生成未签名的订单信息
	 */
	public static String getOrderInfo(String subject, String body, String price, String notifyUrl) {
		// 签约合作者身份ID
		String orderInfo = "partner=" + "\"" + PARTNER + "\"";
		// 签约卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + SELLER + "\"";
		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + getOutTradeNo() + "\"";
		// 商品名称
		orderInfo += "&subject=" + "\"" + subject + "\"";
		// 商品详情
		orderInfo += "&body=" + "\"" + body + "\"";
		// 商品金额
		orderInfo += "&total_fee=" + "\"" + price + "\"";
		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + notifyUrl + "\"";
		// 服务接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";
		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";
		// 未付款交易的超时时间
		orderInfo += "&it_b_pay=\"30m\"";
		// 支付宝处理完请求后，当前页面跳转到商户指定页面的路径
		orderInfo += "&return_url=\"m.alipay.com\"";
		return orderInfo;
	}

	/**
	 * 生成商户订单号：时间 + 随机数
	 */
	private static String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
		String key = format.format(new Date());
		// The order number is the MMddHHmmss time plus an unpadded random 0–99999, so its length
		// varies: time 0315142530 with random 42 gives "031514253042".
		key = key + new Random().nextInt(100000);
		return key;
	}
}
