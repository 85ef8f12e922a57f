/*
 * Checks the stand detail screen, opened with a client name in the "id" extra, which shows the
 * stand's fields as text rows and turns the contact rows into intents. Each test calls open, which
 * builds the activity with that extra, and tearDown destroys it, so every test must open one. Rows
 * without a value, whether empty in the shipped data or null in the database, are hidden.
 */
package com.evdelor.android.ploughing2014;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StandFormTest {
	private ActivityController<StandForm> controller;
	private StandForm activity;

	@Before
	public void setUp() {
		// Clears the static DBHelper instance so a helper from an earlier test is not carried into
		// this one.
		DBHelper.instance = null;
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private void open(String client) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandForm.class);
		// The client name is the key the form uses to find its stand.
		controller = Robolectric.buildActivity(StandForm.class, intent.putExtra("id", client))
				.setup();
		activity = controller.get();
	}

	private TextView row(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		// Text is trimmed so that padding around a row's value does not affect comparisons.
		return row(id).getText().toString().trim();
	}

	/**
	 * Clicks a row and returns the intent it started, or null if it started none.
	 */
	private Intent click(int id) {
		row(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void showsTheStandAndStartsEachAction() {
		open("Ardmore Seeds");
		assertEquals("Ardmore Seeds", text(R.id.description));
		assertEquals("Category: Ploughing", text(R.id.description2));
		assertEquals("Block: A", text(R.id.description3));
		assertEquals("Row: 3", text(R.id.description4));
		assertEquals("Stand: 7", text(R.id.description5));
		// add3 is empty and left out.
		assertEquals("Address: 12 Seed Lane, Ardmore, Waterford, Ireland", text(R.id.description6));

		// The address row starts a web search whose query is percent-encoded, spaces as %20 and
		// commas as %2C, and holds only the leading parts of the address.
		Intent search = click(R.id.description6);
		assertEquals(Intent.ACTION_VIEW, search.getAction());
		assertEquals("http://www.google.com/#q=12%20Seed%20Lane%2C%20Ardmore", search.getDataString());
		// The email row wraps an ACTION_SEND in a chooser, with the stand's email as a one-element
		// EXTRA_EMAIL array.
		Intent chooser = click(R.id.description7);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "hello@ardmoreseeds.example" },
				send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Intent web = click(R.id.description8);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.ardmoreseeds.example", web.getDataString());
		Intent call = click(R.id.description9);
		// The phone row calls at once with ACTION_CALL, the number given as a tel: URI.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+353 24 555 0102", call.getDataString());
	}

	@Test
	public void websiteWithItsSchemeIsOpenedAsGiven() {
		open("Acorn Tractors");
		// A stored website that already has its scheme is opened unchanged.
		assertEquals("http://www.acorntractors.example", click(R.id.description8).getDataString());
	}

	@Test
	public void emptyRowsAreHidden() {
		open("Meadow Music Stage");
		// This stand has no address, email, website or phone, so those four rows are gone while
		// its stand row stays.
		for (int id : new int[] { R.id.description6, R.id.description7, R.id.description8,
				R.id.description9 })
			assertEquals(View.GONE, row(id).getVisibility());
		assertEquals(View.VISIBLE, row(R.id.description5).getVisibility());
	}

	@Test
	public void rowsWithNoValueInTheDatabaseAreHidden() {
		// The inserted stand row sets only id and Client and leaves every other column unset.
		ContentValues stand = new ContentValues();
		stand.put("id", "13");
		stand.put("Client", "Heather Honey");
		// The row is written before open, so the activity finds it when it loads.
		DBHelper.getHelper(RuntimeEnvironment.getApplication(), "ploughing.db").getWritableDatabase()
				.insert("stands", null, stand);
		open("Heather Honey");
		assertEquals("Heather Honey", text(R.id.description));
		for (int id : new int[] { R.id.description3, R.id.description6, R.id.description7,
				R.id.description8 })
			assertEquals(View.GONE, row(id).getVisibility());
	}

	@Test
	public void viewMapOpensTheMapAtTheChosenResolution() {
		open("Barrow Dairy");
		int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE };
		for (int i = 0; i < 2; i++) {
			// viewMap is called directly with a null view, and each call shows a new resolution
			// dialog.
			activity.viewMap(null);
			ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent map = shadowOf(activity).getNextStartedActivity();
			assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
			assertEquals("Barrow Dairy", map.getStringExtra("id"));
			// The default passed to getBooleanExtra is the opposite of the expected value, so a
			// missing isHiRes extra fails both passes.
			assertEquals(i == 0, map.getBooleanExtra("isHiRes", i != 0));
		}
	}
}
