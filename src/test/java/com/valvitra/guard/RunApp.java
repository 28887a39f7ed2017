// The start command's host launcher, run only by stubs/run-app.sh (mvn test excludes it): not a test of anything.
// It launches the app's launcher screen under Robolectric against the server replacement that AppTest starts,
// prints the screen's visible texts and writes target/screen.png.
package com.valvitra.guard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotec.MainTabActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp extends AppTest {

	private static final String[] TABS = {"车友圈", "违章查询", "驾照查分", "商城", "资讯", "我的"};
	private static final String[] ALIASES = {"feed", "violation", "score", "mall", "articles", "me"};

	@Test
	public void run() throws Exception {
		MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		int tab = tabIndex(System.getProperty("tab", ""));
		if (tab > 0) {
			android.support.v4.app.FragmentTabHost host = activity.findViewById(android.R.id.tabhost);
			host.setCurrentTab(tab);
		}
		View decor = activity.getWindow().getDecorView();
		waitFor("the start-up login", () -> ShadowLog.getLogsForTag("Main").stream()
				.anyMatch(l -> l.msg.startsWith("用户登录结果") || l.msg.startsWith("无法联网")));
		if (tab == 0 || tab == 3 || tab == 4) {
			waitFor("the first fetch of " + TABS[tab], () -> listRows(decor) > 0);
		}
		long end = System.currentTimeMillis() + 2000; // pictures, web pages
		waitFor("a short idle", () -> System.currentTimeMillis() > end);

		System.out.println("==== 车友卫士, tab " + tab + " " + TABS[tab] + ": visible texts ====");
		printTexts(decor);
		File png = new File("target/screen.png");
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("==== screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + ": " + png.getAbsolutePath() + " ====");
	}

	/** An index 0..5, a tab's word or its ASCII alias; empty is the first tab. */
	private static int tabIndex(String arg) {
		String a = arg.trim().toLowerCase();
		if (a.isEmpty()) {
			return 0;
		}
		if (a.matches("[0-5]")) {
			return Integer.parseInt(a);
		}
		int i = Arrays.asList(TABS).indexOf(a);
		if (i < 0) {
			i = Arrays.asList(ALIASES).indexOf(a);
		}
		if (i < 0) {
			throw new IllegalArgumentException("unknown tab '" + arg + "': 0..5, " + String.join("/", TABS) + " or " + String.join("/", ALIASES));
		}
		return i;
	}

	/** Waits as AppTest.waitUntil does, but a timeout only notes it: the screen is still shown. */
	private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		try {
			waitUntil(what, condition);
		} catch (AssertionError e) {
			System.out.println("(" + e.getMessage() + ")");
		}
	}

	/** Data rows of the shown list, if any. */
	private static int listRows(View v) {
		if (!v.isShown()) {
			return 0;
		}
		if (v instanceof ListView) {
			ListView l = (ListView) v;
			return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
		}
		int rows = 0;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				rows += listRows(((ViewGroup) v).getChildAt(i));
			}
		}
		return rows;
	}

	/** Every shown TextView's text (its hint when empty), in view order. */
	private static void printTexts(View v) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			CharSequence shown = tv.getText().length() > 0 || tv.getHint() == null ? tv.getText() : tv.getHint();
			String text = shown.toString().replace('\n', ' ').trim();
			if (!text.isEmpty()) {
				System.out.println(text);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
