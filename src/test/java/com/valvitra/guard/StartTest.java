package com.valvitra.guard;

import static org.junit.Assert.assertEquals;

import com.jalvotec.MainTabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	@Test
	public void startShowsSixTabs() throws Exception {
		MainTabActivity activity = Robolectric.setupActivity(MainTabActivity.class);
		android.widget.TabWidget tabs = activity.findViewById(android.R.id.tabs);
		assertEquals(6, tabs.getTabCount());
	}
}
