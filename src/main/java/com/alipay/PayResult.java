/*
 * Splits a raw payment result of the form key={value};key={value} into status, memo and result;
 * each stays "" when the input is empty or the key is absent.
 */
package com.alipay;

import android.text.TextUtils;

/**
 * 解析支付宝返回的结果：resultStatus={...};memo={...};result={...}
 */
public class PayResult {

	private String resultStatus = "";
	private String result = "";
	private String memo = "";

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		resultStatus = getValue(rawResult, "resultStatus");
		memo = getValue(rawResult, "memo");
		result = getValue(rawResult, "result");
	}

	/**
	 * 取 key={...} 中括号内的值，值以 "};" 或最后一个 "}" 结束
	 */
	private String getValue(String content, String key) {
		String prefix = key + "={";
		// A key counts only at the very start or right after ";". In
		// "resultStatus={9000};memo={};result={ok}", memo yields "". The result value has no "};"
		// after it, so it ends at the last "}" and gives "ok".
		int start = content.startsWith(prefix) ? 0 : content.indexOf(";" + prefix);
		if (start < 0) {
			return "";
		}
		start = content.indexOf(prefix, start) + prefix.length();
		int end = content.indexOf("};", start);
		if (end < 0) {
			end = content.lastIndexOf("}");
		}
		if (end < start) {
			return "";
		}
		return content.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getMemo() {
		return memo;
	}

	public String getResult() {
		return result;
	}
}
