/*
 * Drives the Events screen under Robolectric against the bundled show data, checking day
 * switching, category filtering, search, starring, the detail popup and the intents the popup
 * starts. setUp clears the default shared preferences and the static DBHelper.instance before
 * building a resumed activity, so each test starts with no starred events; tearDown takes the
 * activity down again. Helpers read the list through its adapter, where position 0 is the search
 * row and event rows start at position 1. click and openPopup idle the main looper so any work a
 * click posts has run before the asserts.
 */
package com.evdelor.android.ploughing2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Events screen on the shipped data (showdata.tsv). */
@RunWith(RobolectricTestRunner.class)
public class NewEventsActivityTest {

	/**
	 * Titles shown on the first day with no filter, in start-time order; tests compare against
	 * this after switching back or clearing a filter.
	 */
	private static final List<String> DAY1 = Arrays.asList("Tractor Demonstration", "National Ploughing Final",
			"Farmhouse Cookery Demo", "Trad Music Session");

	private ActivityController<NewEventsActivity> controller;
	private NewEventsActivity activity;
	private ListView lv;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Clearing the static helper keeps a helper left by an earlier test from being carried
		// into this one.
		DBHelper.instance = null;
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so the cleared starred list ("myEvents") is in place before
		// setup() builds the activity.
		prefs.edit().clear().commit();
		controller = Robolectric.buildActivity(NewEventsActivity.class).setup();
		activity = controller.get();
		lv = (ListView) activity.findViewById(R.id.list_view);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/**
	 * Performs the click, then runs everything queued on the main looper so the list reflects the
	 * click before the caller checks it.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Collects event titles from the adapter starting at position 1, skipping the search row at 0;
	 * an adapter of count 5 yields the four titles of DAY1.
	 */
	private List<String> titles() {
		List<String> t = new ArrayList<>();
		ListAdapter a = lv.getAdapter();
		for (int i = 1; i < a.getCount(); i++)
			t.add(((Event) a.getItem(i)).get("title"));
		return t;
	}

	/**
	 * Builds a fresh row view from the adapter instead of finding a laid-out child, so it works
	 * without measuring the ListView and shows the current state on every call.
	 */
	private View row(int position) {
		return lv.getAdapter().getView(position, null, lv);
	}

	/**
	 * Resource id that the ImageView's drawable was created from, as recorded by the Robolectric
	 * shadow.
	 */
	private int resId(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Sends an item click for an adapter position; position 2 is the second event because the
	 * search row holds position 0.
	 */
	private void openPopup(int position) {
		lv.performItemClick(row(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dayButtonsShowThatDaysEventsByStartTime() {
		assertEquals(DAY1, titles());
		click(R.id.date3);
		assertEquals(Arrays.asList("Cattle Judging", "Baking Competition", "Horse Ploughing",
				"Young Musicians Concert"), titles());
		// The chosen day button gets the selected background while the others fall back to the
		// not-selected one.
		assertEquals(R.drawable.segman_selected,
				shadowOf(activity.findViewById(R.id.date3).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.segman_not_selected,
				shadowOf(activity.findViewById(R.id.date1).getBackground()).getCreatedFromResId());
		click(R.id.date1);
		assertEquals(DAY1, titles());
	}

	@Test
	public void categoryFilterAndBackToAll() {
		click(R.id.events_filterBtn);
		View filterView = activity.findViewById(R.id.filterView);
		assertEquals(View.VISIBLE, filterView.getVisibility());
		ListView flv = (ListView) activity.findViewById(R.id.filter_list_view);
		// The filter list has seven rows: All at 0, then the categories, with Machinery at 2.
		assertEquals(7, flv.getAdapter().getCount());
		View all = flv.getAdapter().getView(0, null, flv);
		assertEquals("All", ((TextView) all.findViewById(R.id.titleCatTV)).getText().toString());
		View machinery = flv.getAdapter().getView(2, null, flv);
		assertEquals("Machinery", ((TextView) machinery.findViewById(R.id.titleCatTV)).getText().toString());

		// Choosing a category hides the filter panel and narrows the current day to that category.
		flv.performItemClick(machinery, 2, 2);
		assertEquals(View.GONE, filterView.getVisibility());
		assertEquals(Arrays.asList("Tractor Demonstration"), titles());
		// The category survives a day change, so the second day then shows only its one Machinery
		// event.
		click(R.id.date2);
		assertEquals(Arrays.asList("Harvester Parade"), titles());

		click(R.id.events_filterBtn);
		// Choosing All clears the category, and all four events of the second day come back.
		flv.performItemClick(all, 0, 0);
		assertEquals(4, titles().size());

		click(R.id.events_filterBtn);
		// The back button closes the panel without choosing anything.
		click(R.id.events_filterBackBtn);
		assertEquals(View.GONE, filterView.getVisibility());
	}

	@Test
	public void searchMatchesTitleOrDescriptionIgnoringCase() {
		// The search box lives in the header row, so it is taken from a built row view; setText
		// filters at once, with no looper idle needed.
		EditText search = (EditText) row(0).findViewById(R.id.inputSearch);
		search.setText("PLOUGH");
		assertEquals(Arrays.asList("National Ploughing Final"), titles());
		// This term appears only in the cookery demo's description, which shows that descriptions
		// are searched as well as titles.
		search.setText("tasting");
		assertEquals(Arrays.asList("Farmhouse Cookery Demo"), titles());
		// An empty term restores the whole day.
		search.setText("");
		assertEquals(DAY1, titles());
	}

	@Test
	public void starFromRowAndPopupAndShowOnlyStarred() {
		// "12" is saved: event 1 must not count as starred
		prefs.edit().putString("myEvents", "12").commit();
		// Row 2 is the event with id 1; its star tag is "0" while it is not starred.
		View r = row(2);
		ImageView star = (ImageView) r.findViewById(R.id.rowStarButton);
		assertEquals("0", star.getTag());
		r.findViewById(R.id.rowStarButtonBackground).performClick();
		// The new id is appended after a comma and the saved "12" is kept.
		assertEquals("12,1", prefs.getString("myEvents", null));
		assertEquals(R.drawable.star_gold, resId(star));
		assertEquals("1", row(2).findViewById(R.id.rowStarButton).getTag());

		// Row 1 holds the event with id 2, appended the same way.
		row(1).findViewById(R.id.rowStarButtonBackground).performClick();
		assertEquals("12,1,2", prefs.getString("myEvents", null));

		// With the star filter on, the button turns gold and only the day's starred events remain;
		// on the third day that is the event with id 12.
		click(R.id.starFilterBtn);
		assertEquals(R.drawable.gold_star, resId((ImageView) activity.findViewById(R.id.starFilterBtn)));
		assertEquals(Arrays.asList("Tractor Demonstration", "National Ploughing Final"), titles());
		click(R.id.date3);
		assertEquals(Arrays.asList("Horse Ploughing"), titles());

		// unstar event 12 from the popup, star it again
		openPopup(1);
		ImageView popStar = (ImageView) activity.findViewById(R.id.popStarButton);
		assertEquals(R.drawable.star_gold, resId(popStar));
		click(R.id.popStarButton);
		// Unstarring drops 12 from wherever it sits and keeps the other ids, and starring it again
		// appends it at the end.
		assertEquals("1,2", prefs.getString("myEvents", null));
		assertEquals(R.drawable.star_grey, resId(popStar));
		click(R.id.popStarButton);
		assertEquals("1,2,12", prefs.getString("myEvents", null));

		// Unstarring from the row while the star filter is on removes id 12 in the same way.
		row(1).findViewById(R.id.rowStarButtonBackground).performClick();
		assertEquals("1,2", prefs.getString("myEvents", null));
		// Turning the filter off whitens the button and brings back all four events of the third
		// day.
		click(R.id.starFilterBtn);
		assertEquals(R.drawable.white_star, resId((ImageView) activity.findViewById(R.id.starFilterBtn)));
		assertEquals(4, titles().size());
	}

	@Test
	public void popupShowsTheClickedEventAndCloses() {
		View popup = activity.findViewById(R.id.popupView);
		assertEquals(View.GONE, popup.getVisibility());
		openPopup(2);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals("National Ploughing Final", text(R.id.popupTV));
		assertEquals("Ploughing", text(R.id.popCatTV));
		// The category label takes its category's colour resource, compared here as a resolved
		// colour int.
		assertEquals(activity.getColor(R.color.catOne),
				((TextView) activity.findViewById(R.id.popCatTV)).getCurrentTextColor());
		assertEquals("Tue, 17 Sep", text(R.id.popDateTV));
		assertEquals("10:00 - 12:00", text(R.id.popTimeTV));
		assertEquals("The best ploughmen compete for the national title.", text(R.id.popDescTV));
		click(R.id.popDoneBtn);
		assertEquals(View.GONE, popup.getVisibility());

		openPopup(2);
		// Back first closes an open popup without finishing the activity; only a second back, with
		// nothing open, finishes it.
		activity.onBackPressed();
		assertEquals(View.GONE, popup.getVisibility());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void addToCalendarSendsTimesTitleAndDescription() throws Exception {
		// Position 3 is the cookery demo, whose description holds a line break that must reach the
		// calendar unchanged.
		openPopup(3);
		assertEquals("Simple dishes from local produce.\nTasting afterwards.", text(R.id.popDescTV));
		click(R.id.popAddCalBtn);
		// The started intent is an edit on the calendar event MIME type, with begin and end times
		// as epoch milliseconds.
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, i.getAction());
		assertEquals("vnd.android.cursor.item/event", i.getType());
		// The expected times are parsed in the JVM default zone, so the activity's times match
		// only if it builds them in that same zone.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		assertEquals(f.parse("2019-09-17 13:00").getTime(), i.getLongExtra("beginTime", 0));
		assertEquals(f.parse("2019-09-17 14:00").getTime(), i.getLongExtra("endTime", 0));
		assertEquals("Farmhouse Cookery Demo", i.getStringExtra("title"));
		assertEquals("Simple dishes from local produce.\nTasting afterwards.", i.getStringExtra("description"));
	}

	@Test
	public void viewOnMapOpensTheStandsClientInEitherResolution() {
		openPopup(2);
		// Each pass reopens the resolution dialog; the positive button asks for the
		// high-resolution map and the negative for the other, and both pass the stand's client
		// name as "id".
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			click(R.id.viewMapBtn);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			dialog.getButton(which).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity consumes the intent, so the second pass sees only its own.
			Intent i = shadowOf(activity).getNextStartedActivity();
			assertEquals(MapActivity.class.getName(), i.getComponent().getClassName());
			assertEquals("Harrow Ploughs", i.getStringExtra("id"));
			assertEquals(which == AlertDialog.BUTTON_POSITIVE, i.getBooleanExtra("isHiRes", false));
		}
	}
}
