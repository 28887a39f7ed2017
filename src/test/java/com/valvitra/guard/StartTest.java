/*
 * Starts the main tab screen under Robolectric and checks what a user sees first. With the network
 * up, six tabs carry the expected titles in order. An update notification with id 101 appears, and
 * its tap intent starts DownloadService with the release APK address built from the Master_Server
 * system property, while no alert dialog is shown. With the network down, an alert dialog carries
 * the connection error message. Both tests build the activity with setup(), which runs it through
 * its start-up lifecycle before any check.
 */
package com.valvitra.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalvotec.MainTabActivity;
import com.jalvotec.util.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

public class StartTest extends AppTest {

	@Test
	public void startShowsSixTabsAndNotifiesNewerRelease() throws Exception {
		MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		TabWidget tabs = activity.findViewById(android.R.id.tabs);
		assertEquals(6, tabs.getTabCount());
		String[] names = { "车友圈", "违章查询", "驾照查分", "商城", "资讯", "我的" };
		for (int i = 0; i < names.length; i++) {
			// Each tab's title is read from the TextView with id textview inside that tab's view,
			// so a title change or a reorder of tabs fails here.
			assertEquals(names[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.textview)).getText().toString());
		}
		// 登录的回答里服务器版本 NewPK_Code 2 > 本机 versionCode 1：发升级通知
		ShadowNotificationManager nm = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
		waitUntil("update notification", () -> nm.getNotification(101) != null);
		Notification n = nm.getNotification(101);
		// The content intent must start a service, not an activity. Its saved intent names the
		// class to start and carries the download address as the url extra.
		assertTrue(shadowOf(n.contentIntent).isServiceIntent());
		Intent update = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DownloadService.class.getName(), update.getComponent().getClassName());
		assertEquals(System.getProperty("Master_Server") + "/APKs/app-2.0.apk", update.getStringExtra("url"));
		// The newer release is offered only through the notification, so no dialog may have been
		// raised.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noNetworkShowsConnectError() throws Exception {
		// The network is switched off before the activity is built, so start-up can reach no
		// server and the error dialog is expected in place of the update notification.
		setNetwork(false);
		Robolectric.buildActivity(MainTabActivity.class).setup();
		waitUntil("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("连接服务器出错，请检查是否联网", shadowOf(dialog).getMessage().toString());
	}
}
