/*
 * Holds the app's server base addresses, endpoint paths and shared image-loading options, plus
 * network helpers. The endpoint strings are concatenated from Master_Server and SubDir once, when
 * the class initializes, so later changes to those fields do not update them. Uping first asks the
 * platform for an active network and only then spawns a ping process, whose exit code decides the
 * result.
 */
package com.jalvotec.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.valvitra.guard.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class URLs {

	protected static final String TAG = "Keys";

	public static String Channel = "huawei";

	/**
	 * A JVM system property with the same name overrides each server; otherwise the default
	 * address is used.
	 */
	public static String Master_Server = System.getProperty("Master_Server", "https://www.app-server.example");
	public static String Slave_Server = System.getProperty("Slave_Server", "https://www.app-server.example");
	public static String Image_Server = System.getProperty("Image_Server", "https://www.app-server.example");

	public static String SubDir = "/good_tea/";
	public static String ThumbnailDir = "/Thumbnail/";

	// 商品图片
	public static String ImgSrv_Goods = Master_Server + "/goods_img/";
	public static String ImgSrv_Goods_Detail = Master_Server + "/goods_img/";
	public static String ImgSrv_Publish = Master_Server + "/tea_publish/";
	public static String ImgSrv_Head_Img = Master_Server + "/Head_Img/";
	public static String ImgSrv_Article = Master_Server + "/tea_article";

	/**
	 * These paths carry only SubDir and no host, so callers must prepend a server address before
	 * requesting them.
	 */
	public static String Article_URL = SubDir + "article.php";

	public static String Tea_Cricle_URL = SubDir + "get_tea_show_index.php";
	public static String Tea_show_thumbnail = SubDir + "tea_show_thumbnail.php";
	public static String Tea_Show_Like = SubDir + "tea_show_say_good.php";
	public static String Get_Mall_Product = SubDir + "get_mall_product.php";
	public static String Get_Mall_Detailed = SubDir + "get_mall_product_detailed.php";
	public static String Get_Address_URL = SubDir + "get_address.php";
	public static String Put_Address_URL = SubDir + "put_address.php";
	public static String Put_purchase_order = SubDir + "submit_purchase_order.php";
	public static String Update_User_Info_URL = SubDir + "update_user_info.php";
	public static String Pay_Result_URL = SubDir + "submit_pay_result.php";

	public static String User_Login = Master_Server + SubDir + "user_login.php";
	public static String Save_WX_authorization = Master_Server + SubDir + "save_weixin_authorization.php";
	public static String Mall_Order_URL = Master_Server + SubDir + "mall_user_order.php";
	public static String Product_Detailed = Master_Server + SubDir + "goods.php";
	public static String Check_Blacklist = Master_Server + SubDir + "check_blacklist.php";
	public static String Publish_to_tea_circle = Master_Server + SubDir + "publish_to_tea_circle.php";
	public static String AliBuy_Sign = Master_Server + "/pay_alipay/server_sign.php";
	public static String AliBuy_CallBack_URL = Master_Server + "/pay_alipay/notify_url_market.php";
	public static String WXBuy_CallBack_URL = Master_Server + "/pay_weixin/notify_market.php";
	public static String WXPay_Prepay_URL = Master_Server + "/pay_weixin/get_prepay.php";
	public static String Car_Violation_URL = Master_Server + SubDir + "car_violation.php";
	public static String Driver_License_Score_URL = Master_Server + SubDir + "driver_license_score.php";
	public static String Publish_get_thumbnails_URL = Master_Server + SubDir + "publish_get_thumbnails.php";

	public static String UpdateToNewVersion_URL = Master_Server + SubDir + "update_to_new_version.php";

	/**
	 * Shows a loading drawable while fetching and a fallback drawable on failure, caches in memory
	 * and on disk, and decodes as RGB_565 at two bytes per pixel to halve memory against
	 * ARGB_8888.
	 */
	public static DisplayImageOptions DownLoadImgOptions = new DisplayImageOptions.Builder()

			.showImageOnLoading(R.drawable.loading).showImageOnFail(R.drawable.tea_bud)
			.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * True for an address on the app's own servers (Master_Server or Slave_Server): only their pages
	 * are shown in the app's WebViews, whose "android" bridge starts payments.
	 */
	public static boolean isOwnServer(String url) {
		return (url + "/").startsWith(Master_Server + "/") || (url + "/").startsWith(Slave_Server + "/");
	}

	/**
	 * 检测当的网络（3G/wifi）状态
	 * 
	 * @param myContext
	 * @return true 表示网络可用
	 */
	public static boolean isNetworkAvailable(Context myContext) {
		ConnectivityManager connectivity = (ConnectivityManager) myContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which yields false
		// instead of a NullPointerException.
		return connectivity.getActiveNetworkInfo() != null ? connectivity.getActiveNetworkInfo().isAvailable() : false;
	}

	/**
	 * Returns true only when the device has an active network and the ping process exits with
	 * status 0.
	 */
	public static boolean Uping(Context myContext) {
		boolean linked = false;
		String result = null;
		if (!isNetworkAvailable(myContext)) {
			Log.e(TAG, "设备没有联网");
			return false;
		} else {
			Process p = null;
			try {
				String ip = "www.baidu.cn";
				Log.i(TAG, "执行 ping " + ip);
				// Sends three echo requests with a 100-second overall deadline, so the call can
				// block this thread for that long and must not run on the UI thread.
				p = Runtime.getRuntime().exec("ping -c 3 -w 100 " + ip);
				InputStream ins = p.getInputStream();
				InputStreamReader isr = new InputStreamReader(ins);
				BufferedReader in = new BufferedReader(isr);
				String content = "";
				StringBuffer stringBuffer = new StringBuffer();
				// Drains the whole output before waitFor so the child cannot stall on a full
				// output pipe.
				while ((content = in.readLine()) != null) {
					stringBuffer = stringBuffer.append(content);
				}
				Log.i("------ping-----", "result content : " + stringBuffer.toString());

				int ret = 0;
				// Exit status 0 means at least one reply arrived; any other status, an IOException
				// or an interrupt leaves linked false.
				ret = p.waitFor();

				if (ret == 0) {
					result = "success";
					linked = true;
				} else
					result = "failed";
			} catch (IOException e) {
				result = "IOException";
			} catch (InterruptedException ie) {
				result = "InterruptedException";
			} finally {
				// destroy also closes the process's streams
				if (p != null) {
					p.destroy();
				}
				Log.d("----result---", "result = " + result);
			}
			return linked;
		}
	}

}
