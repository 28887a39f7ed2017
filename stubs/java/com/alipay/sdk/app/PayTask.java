// Stand-in for the Alipay SDK (com.alipay.sdk), not the real one: billing is not rebuilt, so every payment
// answers unpaid, as when the payer cancels (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean isShowPayLoading) {
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
