/*
 * Checks the stand list: clients sorted A to Z, a side letter index that scrolls the list, and
 * opening a stand from a row or from the autocomplete box. setUp puts the instrumentation in touch
 * mode before building the activity, and tearDown destroys it. firstShown lays the list out at a
 * fixed size on each call, so a selection made by the index takes effect before the first visible
 * position is read.
 */
package com.evdelor.android.ploughing2014;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StandsListTest {
	private ActivityController<StandsList> controller;
	private StandsList activity;
	private ListView list;

	@Before
	public void setUp() {
		DBHelper.instance = null;
		// A finger on the screen puts it in touch mode.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		controller = Robolectric.buildActivity(StandsList.class).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.list_view);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	@Test
	public void listsClientsAToZ() {
		List<String> shown = new ArrayList<>();
		// Twelve clients come back in alphabetical order, read from the list's items rather than
		// its views.
		for (int i = 0; i < list.getCount(); i++)
			shown.add((String) list.getItemAtPosition(i));
		assertEquals(Arrays.asList("Acorn Tractors", "Ardmore Seeds", "Barrow Dairy",
				"Bog Oak Crafts", "Bramble Foods", "Clover Machinery", "Drumlin Livestock",
				"Fernhill Fashions", "Glenvale Feeds", "Harrow Ploughs", "Meadow Music Stage",
				"Summit Agri"), shown);
	}

	@Test
	public void sideIndexMovesListToTheLetterSection() {
		View side = activity.findViewById(R.id.side_selector);
		// The index gets 260 px for 26 letters, 10 px each, before any touch is sent.
		side.measure(exactly(30), exactly(260));
		side.layout(0, 0, 30, 260);
		assertEquals(0, firstShown());
		// 10 pixels a letter: B goes to its first name; E has none, so the next name shows.
		touch(side, MotionEvent.ACTION_DOWN, 15);
		// The DOWN at y 15 falls in the second band, 10 to 20, so the list jumps to the first B
		// name.
		assertEquals("Barrow Dairy", list.getItemAtPosition(firstShown()));
		// y 45 is the fifth band, E; with no E client, the list goes to the first name after it.
		touch(side, MotionEvent.ACTION_MOVE, 45);
		assertEquals("Fernhill Fashions", list.getItemAtPosition(firstShown()));
	}

	@Test
	public void rowAndAutocompleteOpenTheStand() throws InterruptedException {
		// Position 3 of the sorted list.
		list.performItemClick(null, 3, 3);
		assertOpens("Bog Oak Crafts");

		AutoCompleteTextView search = activity.findViewById(R.id.autocomplete_country);
		// Filtering runs off the main thread, so the loop sleeps and idles up to 100 times, about
		// 2 s, until exactly one suggestion is left.
		search.setText("Gl");
		for (int i = 0; i < 100 && search.getAdapter().getCount() != 1; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		search.showDropDown();
		ListView popup = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		// Clicking the first dropdown row opens the matching stand.
		popup.performItemClick(popup.getAdapter().getView(0, null, popup), 0, 0);
		assertOpens("Glenvale Feeds");
	}

	private void assertOpens(String client) {
		// The started activity must be StandForm, with the client name as its "id" extra.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(StandForm.class.getName(), intent.getComponent().getClassName());
		assertEquals(client, intent.getStringExtra("id"));
	}

	private static int exactly(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// x 15 is the middle of the 30 px wide index; the event is recycled once it has been
		// dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, 15, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private int firstShown() {
		list.measure(exactly(300), exactly(100));
		list.layout(0, 0, 300, 100);
		return list.getFirstVisiblePosition();
	}
}
