/*
 * Fakes the phone's image store and WeChat sign-in so that a post with pictures can be published
 * to the test server. photos writes JPEG files and lists their paths in the static PHOTOS list.
 * Photos, registered under the MediaStore authority "media", serves that list to the app's picture
 * scan. The first test signs in through a simulated WeChat auth reply, picks two of three pictures
 * and publishes them. It then finds the post at the top of the feed. The second test checks that
 * publishing is refused for a blacklisted user, for a selected file that has been deleted, for a
 * failing server and for an empty selection.
 */
package com.valvitra.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.jalvotec.MainTabActivity;
import com.jalvotec.cricle.Cricle_Publish_Activity;
import com.jalvotec.util.AutoListView;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.select_more_imgs.imageloader.SelectedImgsActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.valvitra.guard.wxapi.WXEntryActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PublishTest extends AppTest {

	/**
	 * Both the provider and the tests read this list, and photos refills it, so it only ever holds
	 * the current test's files.
	 */
	static final List<String> PHOTOS = new ArrayList<String>();

	/** The phone's image store: MediaStore rows whose _data are the photos written for the test. */
	public static class Photos extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The uri, projection, selection and sort order are ignored, so every query returns
			// all listed photos in the single _data column.
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			for (String p : PHOTOS) {
				c.addRow(new Object[] { p });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Writes n JPEG photos of 400x300 into a fresh folder and lists them in the image store. */
	static void photos(int n) throws Exception {
		// A new temporary folder each time keeps files from different tests apart.
		File dir = Files.createTempDirectory("camera").toFile();
		PHOTOS.clear();
		for (int i = 0; i < n; i++) {
			File f = new File(dir, "p" + i + ".jpg");
			// The 400x300 image is left unpainted, so every photo is plain black.
			ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", f);
			PHOTOS.add(f.getPath());
		}
		// "media" is MediaStore's authority, so the app's media queries reach Photos.
		Robolectric.setupContentProvider(Photos.class, "media");
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Takes the intent that from started, checks that it names cls, and builds that activity with
	 * the intent so the extras are passed on.
	 */
	static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@Test
	public void signInPickPicturesAndPublish() throws Exception {
		// An empty UnionID means the user is not signed in, so the first click on publish asks for
		// a WeChat login.
		Keys.Set_Preference(app(), "UnionID", "");
		// The selected-image list is static, so pictures chosen by an earlier test are cleared.
		Keys.mSelectedImage.clear();
		photos(3);
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		AutoListView feed = main.findViewById(R.id.listview);

		main.findViewById(R.id.imgBtn_publish).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("首次发表，请先登录微信~~", shadowOf(ask).getMessage().toString());
		// The log is cleared first, so the WXAPI check sees only the request made by this click.
		ShadowLog.clear();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("WXAPI").stream().anyMatch(l -> l.msg.startsWith("sendReq") && l.msg.contains("SendAuth")));

		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = 0;
		resp.code = "publish-test-code";
		Bundle b = new Bundle();
		resp.toBundle(b);
		// Delivers a successful auth reply, with a made-up code, the way WeChat would start
		// WXEntryActivity.
		Robolectric.buildActivity(WXEntryActivity.class, new Intent(app(), WXEntryActivity.class).putExtras(b)).setup();
		waitUntil("the sign-in", () -> "微信登录成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Keys.Get_Preference(app(), "UnionID").length() > 0);

		main.findViewById(R.id.imgBtn_publish).performClick();
		// Now that the user is signed in, publish opens the picture picker instead of the dialog.
		SelectedImgsActivity picker = next(main, SelectedImgsActivity.class);
		GridView grid = picker.findViewById(R.id.id_gridView);
		waitUntil("the scan", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		// Pictures 0 and 2 are picked, so two of the three are uploaded.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.id_item_image).performClick();
		grid.getAdapter().getView(2, null, grid).findViewById(R.id.id_item_image).performClick();
		picker.findViewById(R.id.btn_done).performClick();

		Cricle_Publish_Activity publish = next(picker, Cricle_Publish_Activity.class);
		// nanoTime makes the text unique, so the newest row of the feed can be matched to this
		// post.
		String mood = "测试发布 " + System.nanoTime();
		((EditText) publish.findViewById(R.id.edit_mood)).setText(mood);
		publish.findViewById(R.id.tv_publish).performClick();
		waitUntil("the new post", () -> FeedTest.rows(feed) > 0 && mood.equals(FeedTest.row(feed, 0).getContent()));
		assertTrue(publish.isFinishing());
		List<String> pictures = FeedTest.row(feed, 0).getImageUrls();
		assertEquals(2, pictures.size());
		// Uploaded pictures come back as paths that start with up/.
		assertTrue(pictures.get(0), pictures.get(0).startsWith("up/"));
	}

	@Test
	public void blacklistedUserVanishedPictureAndNoPictureAreRefused() throws Exception {
		photos(2);
		Robolectric.buildActivity(MainTabActivity.class).setup();
		Keys.Set_Preference(app(), "UnionID", "blocked-union-id");
		// Both the stored preference and Keys.WeiXin_UnionID are set to the blocked id.
		Keys.WeiXin_UnionID = "blocked-union-id";
		Keys.mSelectedImage.clear();
		Keys.mSelectedImage.add(PHOTOS.get(0));
		Cricle_Publish_Activity publish = Robolectric.buildActivity(Cricle_Publish_Activity.class).setup().get();
		publish.findViewById(R.id.tv_publish).performClick();
		waitUntil("the server's refusal", () -> "您已被列入黑名单，不能发布".equals(ShadowToast.getTextOfLatestToast()));

		// 选好的相片在发表前被删掉：不上传上一张相片，发布失败
		Keys.Set_Preference(app(), "UnionID", "vanished-picture-user");
		// The selection now holds PHOTOS[0] and the deleted PHOTOS[1]. The UnionID was changed
		// above, so this attempt gets past the blacklist.
		Keys.mSelectedImage.add(PHOTOS.get(1));
		new File(PHOTOS.get(1)).delete();
		publish = Robolectric.buildActivity(Cricle_Publish_Activity.class).setup().get();
		publish.findViewById(R.id.tv_publish).performClick();
		waitUntil("the failure", () -> "相片处理失败，请重新选择".equals(ShadowToast.getTextOfLatestToast()));

		// 服务器出错：发布失败，有提示
		String check = URLs.Check_Blacklist;
		try {
			// The blacklist check is sent to a page that does not exist, to stand for a server
			// error, and the real URL is restored in the finally block.
			URLs.Check_Blacklist = URLs.Master_Server + "/good_tea/missing.php";
			publish = Robolectric.buildActivity(Cricle_Publish_Activity.class).setup().get();
			publish.findViewById(R.id.tv_publish).performClick();
			waitUntil("the failure", () -> "无法联网，发布失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			URLs.Check_Blacklist = check;
		}

		Keys.mSelectedImage.clear();
		publish = Robolectric.buildActivity(Cricle_Publish_Activity.class).setup().get();
		publish.findViewById(R.id.tv_publish).performClick();
		// The check is made at once, without waiting, so an empty selection is refused before
		// anything is sent.
		assertEquals("请添加相片", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
