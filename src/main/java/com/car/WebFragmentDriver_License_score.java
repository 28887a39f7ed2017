/*
 * Same WebView page and payment bridge, loading only the licence score address.
 */
package com.car;

import com.jalvotec.util.URLs;

/*
 * 驾照查分：同违章查询页面，打开服务器上的驾照查分页面
 * */
public class WebFragmentDriver_License_score extends WebFragmentCar {

	@Override
	protected String Get_Page_URL() {
		return URLs.Driver_License_Score_URL;
	}
}
