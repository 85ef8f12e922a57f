/*
 * Exercises the visit planner, which lays out one column per category that has events on the
 * chosen day and one button per event, placed and sized from its times. The xhdpi qualifier gives
 * density 2, so the px values asserted are twice the dp ones. setUp only resets the helper and the
 * preferences, and each test calls start itself, which lets a test seed the per-day saved lists
 * before the activity reads them. Clicks advance the main looper by 400 ms so that delayed posts
 * have run before the checks.
 */
package com.evdelor.android.ploughing2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;

/** The planner on the shipped data, at density 2. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class PlanVisitActivityTest {

	private ActivityController<PlanVisitActivity> controller;
	private PlanVisitActivity activity;

	@Before
	public void setUp() {
		DBHelper.instance = null;
		prefs().edit().clear().commit();
	}

	@After
	public void tearDown() {
		// controller stays null when a test fails before calling start.
		if (controller != null)
			controller.close();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds the activity through setup(), so it reads the preferences as they are at that moment.
	 */
	private void start() {
		controller = Robolectric.buildActivity(PlanVisitActivity.class).setup();
		activity = controller.get();
	}

	private RelativeLayout grid() {
		return activity.findViewById(R.id.layal);
	}

	/**
	 * Event buttons use the event id as their view id and sit inside the grid's column views.
	 */
	private Button event(int id) {
		return grid().findViewById(id);
	}

	private RelativeLayout.LayoutParams lp(View v) {
		return (RelativeLayout.LayoutParams) v.getLayoutParams();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Advancing the clock by 400 ms, rather than only idling, also runs tasks posted with a
		// delay up to that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private void clickEvent(int id) {
		event(id).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@Test
	public void switchingDayRebuildsTheColumnsForThatDay() {
		start();
		// Six columns on the day shown at start.
		assertEquals(6, grid().getChildCount());
		click(R.id.plan_day21);
		// 2016-09-21 has events in categories 1, 2, 4 and 6 only
		assertEquals(4, grid().getChildCount());
		assertNull(event(17));
		assertEquals("Match Ploughing", event(27).getText().toString());
		// each column sits under its category's label: 64dp in, then 200dp apart
		assertEquals("Ploughing", text(R.id.cat1));
		// Columns are placed by category number, not by how many columns exist: with category 3
		// absent, Food (category 4) still sits three column widths from the first, 128 + 1200 =
		// 1328 px.
		assertEquals(128, lp((View) event(27).getParent()).leftMargin);
		assertEquals("Food", text(R.id.cat4));
		assertEquals(128 + 3 * 400, lp((View) event(29).getParent()).leftMargin);
	}

	@Test
	public void eventButtonIsPlacedAndSizedByItsTimes() {
		start();
		// Ploughing Awards, 15:00-16:00, overlaps nothing
		RelativeLayout.LayoutParams p = lp(event(21));
		// whole dp are kept, so at density 2 up to 2 px fall short
		assertEquals((40 + (8 * 60 + 1) * 1.666667) * 2 - 1, p.topMargin, 1);
		// The top is checked against the scaled formula minus 1 px and the height against the same
		// scale for 60 - 2 minutes, both within a 1 px delta.
		assertEquals((60 - 2) * 1.666667 * 2 - 1, p.height, 1);
		// A lone event spans its column, 4 px in and 376 px wide.
		assertEquals(4, p.leftMargin);
		assertEquals(376, p.width);
	}

	@Test
	public void overlappingEventsShareTheColumnInHalvesOrThirds() {
		start();
		// 09:00-10:00 (slot 1) keeps the left half, 09:30-10:30 (slot 0) takes the right
		assertEquals(4, lp(event(17)).leftMargin);
		// Two overlapping events split the 376 px into 186 each with a 2 px gap, so the second
		// starts at 4 + 188 = 192.
		assertEquals(186, lp(event(17)).width);
		assertEquals(4 + 188, lp(event(16)).leftMargin);
		// 12:00, 12:15 and 12:30 all overlap: thirds in slots 1, 2 and 3
		assertEquals(4, lp(event(18)).leftMargin);
		assertEquals(4 + 125, lp(event(19)).leftMargin);
		assertEquals(4 + 250, lp(event(20)).leftMargin);
		// Three overlapping events take 123 px each, placed 125 px apart.
		assertEquals(123, lp(event(20)).width);
	}

	@Test
	public void myEventsAndAllEventsSwitchTheGrid() {
		// Seeded before start, so the activity reads event 19 as one of the first day's saved
		// events.
		prefs().edit().putString("myEvents1", "19").commit();
		start();
		// btn_1 shows only saved events: one column holding event 19 and none of its unsaved
		// neighbours; event 19 then takes the whole 376 px.
		click(R.id.btn_1);
		assertEquals(1, grid().getChildCount());
		assertNull(event(18));
		// alone among my events it takes the whole column
		assertEquals(376, lp(event(19)).width);
		assertEquals(activity.getColor(R.color.ploughingred),
				((ColorDrawable) activity.findViewById(R.id.horizScrollView).getBackground()).getColor());
		// btn_2 returns to all events, where 19 again shares its slot with two overlapping events.
		click(R.id.btn_2);
		assertEquals(6, grid().getChildCount());
		assertEquals(123, lp(event(19)).width);
	}

	@Test
	public void popupAddsAnEventToMyEventsAndRemovesIt() {
		start();
		View dim = activity.findViewById(R.id.dim_view);
		clickEvent(17);
		assertEquals(View.VISIBLE, dim.getVisibility());
		assertEquals("Opening Furrow", text(R.id.popTitle));
		assertEquals("09:00:00 - 10:00:00", text(R.id.popTime));
		assertEquals("Add to my events", text(R.id.popAddEvents));
		click(R.id.popAddEvents);
		// Adding stores the id under the first day's key, shows a toast and closes the popup.
		assertEquals("17", prefs().getString("myEvents1", null));
		assertEquals("Event Added to My Events", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, dim.getVisibility());

		clickEvent(17);
		assertEquals("Remove from my events", text(R.id.popAddEvents));
		click(R.id.popAddEvents);
		// Removing the only id leaves an empty string rather than a missing key, and the
		// saved-only grid then has no columns.
		assertEquals("", prefs().getString("myEvents1", null));
		click(R.id.btn_1);
		assertEquals(0, grid().getChildCount());

		// removing the first saved id keeps the others whole
		click(R.id.btn_2);
		// 21 is added, 17 is added, then 21 is removed: "21" becomes "21,17", then "17", the
		// leading entry going with its comma.
		for (int id : new int[] { 21, 17, 21 }) {
			clickEvent(id);
			click(R.id.popAddEvents);
		}
		assertEquals("17", prefs().getString("myEvents1", null));

		// another day's event goes to that day's list
		click(R.id.plan_day22);
		// btn_2 makes sure all of the new day's events are shown before event 31 is clicked.
		click(R.id.btn_2);
		clickEvent(31);
		click(R.id.popAddEvents);
		// That day's event is saved under its own key, "myEvents3", apart from the first day's
		// list.
		assertEquals("31", prefs().getString("myEvents3", null));
	}

	@Test
	public void addToCalendarStartsAnEditWithTheEventTimes() throws Exception {
		start();
		clickEvent(17);
		click(R.id.popAddCal);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, intent.getAction());
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Begin and end are the event's date and times parsed in the default zone, as epoch
		// milliseconds.
		assertEquals(f.parse("2016-09-20 09:00").getTime(), intent.getLongExtra("beginTime", 0));
		assertEquals(f.parse("2016-09-20 10:00").getTime(), intent.getLongExtra("endTime", 0));
		assertEquals("Opening Furrow", intent.getStringExtra("title"));
		// Starting the calendar edit also closes the popup.
		assertEquals(View.GONE, activity.findViewById(R.id.dim_view).getVisibility());
	}
}
