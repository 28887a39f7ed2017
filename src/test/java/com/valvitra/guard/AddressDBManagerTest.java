/*
 * Checks AddressDBManager's order operations on a database file deleted beforehand: insert, list,
 * add to a quantity, view and delete all.
 */
package com.valvitra.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvotec.util.address.AddressDBManager;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AddressDBManagerTest extends AppTest {

	@Test
	public void ordersOnBundledDatabase() {
		File file = new File("/data/data/com.valvitra.guard/" + AddressDBManager.DB_NAME);
		file.getParentFile().mkdirs();
		// Removing any earlier file makes each run start without the previous run's orders.
		file.delete();
		AddressDBManager m = new AddressDBManager(RuntimeEnvironment.getApplication());
		m.openDatabase();
		m.addOrder(new Object[] { "P1", "a.jpg", "绿茶", null, "12.5", 2, 1 });
		// addOrder leaves the database closed, which is why openDatabase is called again before
		// every later operation.
		assertFalse(m.getDatabase().isOpen());
		m.openDatabase();
		List<Map<String, String>> rows = m.listOrderMaps(null);
		assertEquals(1, rows.size());
		assertEquals("绿茶", rows.get(0).get("Product"));
		// The null description given at insert is listed as an empty string.
		assertEquals("", rows.get(0).get("Depiction"));
		String id = rows.get(0).get("id");
		m.openDatabase();
		// updateOrder adds to the stored quantity: the 2 given at insert plus this 3 gives the 5
		// checked below.
		m.updateOrder(id, "3");
		m.openDatabase();
		Map<String, String> row = m.viewOrder(new String[] { id });
		assertEquals("5", row.get("Buy_Num"));
		assertEquals("12.5", row.get("DisPrice"));
		m.openDatabase();
		// A null argument deletes every order, as the empty list and empty view below show.
		m.deleteOrder(null);
		m.openDatabase();
		assertTrue(m.listOrderMaps(null).isEmpty());
		m.openDatabase();
		assertTrue(m.viewOrder(new String[] { id }).isEmpty());
		file.delete();
	}
}
