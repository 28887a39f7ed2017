/*
 * Checks the self-update path away from the main screen. The first test starts DownloadService
 * with the APK address as the url extra and follows it. The start returns START_REDELIVER_INTENT
 * and one DownloadManager request is queued for that address. A completion broadcast for another
 * download id changes nothing, while the broadcast for its own id starts an install activity and
 * stops the service. The second test sends BOOT_COMPLETED, checks that BackgroundService is
 * started, runs it, and waits for notification 101, whose intent starts DownloadService with the
 * same address.
 */
package com.valvitra.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.jalvotec.mall.BackgroundService;
import com.jalvotec.util.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class UpdateTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The address the release is expected at, built the same way as in StartTest from the
	 * Master_Server system property.
	 */
	private final String apk = System.getProperty("Master_Server") + "/APKs/app-2.0.apk";

	@Test
	public void downloadThenInstall() {
		Intent start = new Intent(app, DownloadService.class).putExtra("url", apk);
		DownloadService service = Robolectric.buildService(DownloadService.class, start).create().get();
		// 被系统杀死后要再拿到下载地址
		assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(start, 0, 1));
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager dm = shadowOf(manager);
		assertEquals(1, dm.getRequestCount());
		// The request id is read from the first row of an unfiltered query, which is that request
		// since exactly one was queued.
		Cursor c = manager.query(new DownloadManager.Query());
		c.moveToFirst();
		long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		c.close();
		assertEquals(apk, shadowOf(dm.getRequest(id)).getUri().toString());
		ShadowApplication sa = shadowOf(app);
		// 别的下载完成：不理会
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
		// Broadcasts are handled on the main looper, so it is idled before the effects are
		// checked; without this the assertions would run before the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(sa.getNextStartedActivity());
		assertFalse(shadowOf(service).isStoppedBySelf());
		// 本次下载完成：启动安装并停止服务
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The APK is handed to the installer as a file URI with the package-archive MIME type.
		assertEquals("file", install.getData().getScheme());
		// An activity started from outside an activity, as here from a service, needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void bootStartsBackgroundServiceWhichNotifies() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
		// The service is built from the very intent the boot receiver started, then created and
		// started with flags 0 and start id 1.
		Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		waitUntil("update notification", () -> nm.getNotification(101) != null);
		Intent update = shadowOf(nm.getNotification(101).contentIntent).getSavedIntent();
		assertEquals(DownloadService.class.getName(), update.getComponent().getClassName());
		assertEquals(apk, update.getStringExtra("url"));
	}
}
