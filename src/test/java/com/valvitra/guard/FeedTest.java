/*
 * Tests the post feed that Cricle_Fragment shows in a freshly built MainTabActivity, against the
 * test server. It covers paging until the footer reports everything loaded, likes and dislikes
 * reaching the server, and the picture pager. It also covers failed and dropped loads and
 * DBManager's post table. The helpers read and set the fragment's private Locked and myPage fields
 * by reflection. Tests wait for Locked to clear before acting, or set it to make the fragment drop
 * requests. serverCounts reads a post's counts straight from the server by walking its pages.
 */
package com.valvitra.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.galdeno.DBManager;
import com.jalvotec.MainTabActivity;
import com.jalvotec.cricle.CricleItemEntity;
import com.jalvotec.cricle.Cricle_Fragment;
import com.jalvotec.cricle.ImagePagerActivity;
import com.jalvotec.util.AutoListView;
import com.jalvotec.util.URLs;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FeedTest extends AppTest {

	/** The feed's list, once the fragment's first fetch has ended. */
	static AutoListView feed(MainTabActivity activity) throws Exception {
		AutoListView lv = activity.findViewById(R.id.listview);
		// At least five rows and a cleared Locked flag mean the first page is shown and its fetch
		// has ended.
		waitUntil("the first page", () -> rows(lv) >= 5 && !locked(Cricle_Fragment._instance));
		return lv;
	}

	static int rows(AutoListView lv) {
		// The adapter's count includes footer views, which are not posts.
		return lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	static CricleItemEntity row(AutoListView lv, int i) {
		return (CricleItemEntity) lv.getItemAtPosition(i);
	}

	/** A field of the app's object (the list fragments keep their paging state private). */
	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own runtime class, so the field must be
		// declared there, not in a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void setField(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** True while the list fragment's worker talks to the server (a new fetch would be dropped). */
	static boolean locked(Object fragment) throws Exception {
		// The unboxing cast requires the field to be a boolean or a Boolean.
		return (Boolean) field(fragment, "Locked");
	}

	/** Scrolls to the footer of the fragment's list and stops there, as a user asking for more does. */
	static String loadMore(AutoListView lv, Object fragment) throws Exception {
		// The last position is the footer, whose view is kept so its text can be read after the
		// page arrives.
		TextView footer = (TextView) lv.getAdapter().getView(lv.getCount() - 1, null, lv);
		// Selecting the row before the footer and forcing a measure and layout puts the footer in
		// view, as the assertion then checks before the idle scroll state fires.
		lv.setSelection(lv.getCount() - 2);
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		assertEquals(lv.getCount() - 1, lv.getLastVisiblePosition());
		lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Done when the footer has left its loading text and the fetch has ended, whether the load
		// succeeded or failed.
		waitUntil("the next page", () -> !footer.getText().toString().equals("加载中…") && !locked(fragment));
		return footer.getText().toString();
	}

	/** The post's current counts on the server: {Say_Good, Say_Bad}. */
	static int[] serverCounts(int publishID) throws Exception {
		// Walks pages from 0 until the post turns up; a page with no posts fails the test instead
		// of looping forever.
		for (int page = 0;; page++) {
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("Master_Server")
					+ "/good_tea/get_tea_show_index.php").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(("Option=Login&Page=" + page).getBytes(StandardCharsets.UTF_8));
			try (InputStream in = c.getInputStream()) {
				JSONArray posts = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("Publish");
				assertTrue("post " + publishID + " on the server", posts.length() > 0);
				for (int i = 0; i < posts.length(); i++) {
					JSONObject p = posts.getJSONObject(i);
					if (p.getInt("PublishID") == publishID) {
						return new int[] { p.getInt("Say_Good"), p.getInt("Say_Bad") };
					}
				}
			}
		}
	}

	@Test
	public void feedShowsPostsAndLoadsPagesUntilAll() throws Exception {
		MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		AutoListView lv = feed(activity);
		int first = rows(lv);
		// Post IDs fall strictly down the list, so the newest post comes first.
		for (int i = 1; i < first; i++) {
			assertTrue("newest first", row(lv, i - 1).getPublish_id() > row(lv, i).getPublish_id());
		}
		assertEquals("上拉加载更多", loadMore(lv, Cricle_Fragment._instance));
		assertTrue("the next page adds posts", rows(lv) > first);
		String footer = "";
		// At most ten more loads, stopping once the footer reports that everything is loaded.
		for (int i = 0; i < 10 && !footer.equals("已加载全部"); i++) {
			footer = loadMore(lv, Cricle_Fragment._instance);
		}
		assertEquals("已加载全部", footer);
		CricleItemEntity oldest = row(lv, rows(lv) - 1);
		// The last row after full paging is the oldest post, ID 1.
		assertEquals(1, oldest.getPublish_id());
		assertEquals("老张", oldest.getTitle());
		assertEquals("周末自驾去海边，路况很好", oldest.getContent());
	}

	@Test
	public void likeRaisesCountsAndPictureOpensPager() throws Exception {
		MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		AutoListView lv = feed(activity);
		int pos = 0;
		// Picks the first post with at least two pictures so picture index 1 exists for the pager
		// check.
		while (row(lv, pos).getImageUrls().size() < 2) {
			pos++;
		}
		CricleItemEntity post = row(lv, pos);
		int id = post.getPublish_id(), good = post.getSay_Good(), bad = post.getSay_Bad();
		// 复用的行换给没人踩的帖子：显示“踩”，不留上一帖的数
		int disliked = 0, none = 0;
		// The first post with dislikes and the first without, so one row can be rebound from the
		// former to the latter.
		while (row(lv, disliked).getSay_Bad() == 0) {
			disliked++;
		}
		while (row(lv, none).getSay_Bad() > 0) {
			none++;
		}
		View reused = lv.getAdapter().getView(disliked, null, lv);
		lv.getAdapter().getView(none, reused, lv);
		assertEquals("踩", ((TextView) reused.findViewById(R.id.tv_hand_bad)).getText().toString());
		View view = lv.getAdapter().getView(pos, null, lv);
		view.findViewById(R.id.tv_hand_good).performClick();
		view.findViewById(R.id.tv_hand_bad).performClick();
		// One tap on each counter must raise both server counts by exactly one.
		waitUntil("the server's counts", () -> Arrays.equals(new int[] { good + 1, bad + 1 }, serverCounts(id)));
		// The reload button refetches the feed, so the list row must come to show the server's new
		// counts.
		activity.findViewById(R.id.imgBtn_reload).performClick();
		waitUntil("the refetch", () -> findRow(lv, id).getSay_Good() == good + 1);
		assertEquals(bad + 1, findRow(lv, id).getSay_Bad());

		GridView grid = view.findViewById(R.id.gridview);
		// Tapping the second picture starts the pager at index 1 with the post's full URL list.
		grid.performItemClick(null, 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(post.getImageUrls(), intent.getSerializableExtra("image_urls"));
		assertEquals(1, intent.getIntExtra("image_index", -1));
		ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
		// The indicator counts from 1, so index 1 of, for example, three pictures reads "2/3".
		assertEquals("2/" + post.getImageUrls().size(), ((TextView) pager.findViewById(R.id.indicator)).getText().toString());
		assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void failedLoadsEndTheirIndicator() throws Exception {
		AutoListView lv = feed(Robolectric.buildActivity(MainTabActivity.class).setup().get());
		int shown = rows(lv);
		// With no network the load fails and the footer returns to its idle text.
		setNetwork(false);
		assertEquals("上拉加载更多", loadMore(lv, Cricle_Fragment._instance));
		setNetwork(true);
		String path = URLs.Tea_Cricle_URL;
		try {
			// A path the server lacks fails the request; the fragment reports it with the
			// no-connection toast.
			URLs.Tea_Cricle_URL = "/good_tea/missing.php";
			assertEquals("上拉加载更多", loadMore(lv, Cricle_Fragment._instance));
			assertEquals("无法联网", ShadowToast.getTextOfLatestToast());
			// 答的不是茶友圈的 JSON
			URLs.Tea_Cricle_URL = "/good_tea/check_blacklist.php";
			assertEquals("上拉加载更多", loadMore(lv, Cricle_Fragment._instance));
		} finally {
			URLs.Tea_Cricle_URL = path;
		}
		// None of the three failed loads added or removed rows.
		assertEquals(shown, rows(lv));
	}

	@Test
	public void droppedLoadAndRefreshKeepThePageAndTheRows() throws Exception {
		AutoListView lv = feed(Robolectric.buildActivity(MainTabActivity.class).setup().get());
		int shown = rows(lv);
		Cricle_Fragment fragment = Cricle_Fragment._instance;
		Object page = field(fragment, "myPage");
		// Marking a fetch as running makes both onLoad and onRefresh drop their requests, so the
		// page counter and the rows stay the same.
		setField(fragment, "Locked", true);
		fragment.onLoad();
		fragment.onRefresh();
		assertEquals(page, field(fragment, "myPage"));
		assertEquals(shown, rows(lv));
	}

	static CricleItemEntity findRow(AutoListView lv, int id) {
		for (int i = 0; i < rows(lv); i++) {
			if (row(lv, i).getPublish_id() == id) {
				return row(lv, i);
			}
		}
		// Fails the test with the missing ID rather than returning null.
		throw new AssertionError("no row " + id);
	}

	@Test
	public void dbManagerOrdersPostsNewestFirstAndMapsThem() {
		DBManager db = new DBManager(RuntimeEnvironment.getApplication());
		// The same post ID is added twice: the second call's counts 3 and 2 replace the first's,
		// and the post is listed once.
		db.Add_Publish(5, "0", 0, "h.png", "1", "甲", "早", "seed", "a.png, b.png", "png", "广东省", "深圳市", "南山区", "粤海街道", "t5", 1, 0);
		db.Add_Publish(9, "0", 1, "h.png", "2", "乙", "晚", "up", "", "", "浙江省", "杭州市", "", "", "t9", 0, 0);
		db.Add_Publish(7, "0", 0, "h.png", "3", "丙", "午", "up", "c.jpg", "jpg", "", "", "", "", "t7", 0, 0);
		db.Add_Publish(5, "0", 0, "h.png", "1", "甲", "早", "seed", "a.png, b.png", "png", "广东省", "深圳市", "南山区", "粤海街道", "t5", 3, 2);
		List<CricleItemEntity> posts = db.Get_Publish();
		assertEquals(3, posts.size());
		assertEquals(Arrays.asList(9, 7, 5), Arrays.asList(posts.get(0).getPublish_id(), posts.get(1).getPublish_id(),
				posts.get(2).getPublish_id()));
		// Post 9 is the only one added with 1 in its third argument and is titled "匿名车友" instead
		// of its name.
		assertEquals("匿名车友", posts.get(0).getTitle());
		assertEquals(new ArrayList<String>(), posts.get(0).getImageUrls());
		assertEquals("丙", posts.get(1).getTitle());
		// Each picture name is prefixed with the post's folder; empty names give an empty list, as
		// for post 9.
		assertEquals(Arrays.asList("up/c.jpg"), posts.get(1).getImageUrls());
		CricleItemEntity p5 = posts.get(2);
		// The comma-separated list is split and trimmed, so "a.png, b.png" in folder "seed" gives
		// two paths.
		assertEquals(Arrays.asList("seed/a.png", "seed/b.png"), p5.getImageUrls());
		assertEquals("广东省深圳市南山区粤海街道", p5.getPublish_area());
		assertEquals(3, p5.getSay_Good());
		assertEquals(2, p5.getSay_Bad());
	}
}
