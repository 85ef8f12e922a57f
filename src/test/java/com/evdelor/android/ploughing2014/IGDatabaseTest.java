/*
 * Robolectric tests of IGDatabase against ploughing.db. They check that events come by start time,
 * categories by numeric id and stands by client name ignoring case, and that single lookups give a
 * row or null. They also check that closing one IGDatabase leaves another on the same shared
 * DBHelper usable. Every test starts from a cleared DBHelper.instance.
 */
package com.evdelor.android.ploughing2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IGDatabaseTest {

	private IGDatabase db;

	@Before
	public void setUp() {
		DBHelper.instance = null;
		db = open();
	}

	@After
	public void tearDown() {
		db.close();
	}

	private static IGDatabase open() {
		return new IGDatabase(RuntimeEnvironment.getApplication(), "ploughing.db");
	}

	/**
	 * Reads one column from each item in list order, so the assertions check order as well as
	 * content.
	 */
	private static List<String> values(List<? extends DBItem> items, String field) {
		List<String> out = new ArrayList<>();
		for (DBItem item : items)
			out.add(item.get(field));
		return out;
	}

	@Test
	public void daysEventsComeByStartTime() {
		assertEquals(List.of("09:30:00", "10:00:00", "13:00:00", "15:00:00"),
				values(db.getEvents("2019-09-17"), "timestart"));
	}

	@Test
	public void categoryFilterKeepsOneColumnInTimeOrder() {
		// Id 17 coming before 16 shows that the order comes from timestart, not from id.
		assertEquals(List.of("17", "16", "18", "19", "20", "21"),
				values(db.getEventsForDateAndCategory("2016-09-20", "1"), "id"));
		assertEquals(List.of("34"), values(db.getEventsForDateAndCategory("2016-09-22", "2"), "id"));
	}

	@Test
	public void categoriesComeByNumericId() {
		assertEquals(List.of("1", "2", "3", "4", "5", "6"), values(db.getEventCategorys(), "id"));
	}

	@Test
	public void standsComeByClientAToZ() {
		List<String> clients = values(db.getStands(), "Client");
		assertEquals(12, clients.size());
		List<String> sorted = new ArrayList<>(clients);
		// Compared against a case-insensitive sort, to match the query's collate nocase.
		sorted.sort(String.CASE_INSENSITIVE_ORDER);
		assertEquals(sorted, clients);
		assertEquals("Acorn Tractors", clients.get(0));
	}

	@Test
	public void singleLookupsFindTheirRow() {
		assertEquals("Farmhouse Cookery Demo", db.getEventByID("3").get("title"));
		assertEquals("Food", db.getCategory("4").get("categoryName"));
		assertEquals("Ardmore Seeds", db.getStandByID("4").get("Client"));
		Stand stand = db.getStandByClient("Meadow Music Stage");
		// A zone of "0" is the stand with no map zone.
		assertEquals("0", stand.get("zone"));
		assertEquals("", stand.get("email"));
	}

	@Test
	public void singleLookupsWithoutARowGiveNull() {
		assertNull(db.getEventByID("999"));
		assertNull(db.getCategory("99"));
		assertNull(db.getStandByID("99"));
		// A quote would break SQL built by concatenation.
		assertNull(db.getStandByClient("Nobody's Stand"));
	}

	@Test
	public void closingOneLeavesTheSharedHelperUsable() {
		assertEquals("Food", db.getCategory("4").get("categoryName"));
		IGDatabase other = open();
		// Closing other closes the shared helper; db still works because IGDatabase asks for a
		// readable database on every query, which reopens it.
		other.close();
		assertEquals("Tractor Demonstration", db.getEventByID("2").get("title"));
		other = open();
		assertEquals("Music", other.getCategory("6").get("categoryName"));
	}
}
