/*
 * Runs MainActivity against a local NewsServer, whose address replaces App.newsServer before the
 * activity is built, so the headline fetch goes to that server. One test checks that each home
 * button starts its screen with no extras. The other waits for the background fetch to fill the
 * list, then taps a row and checks the Article sent with it, parsed from the feed.
 */
package com.evdelor.android.ploughing2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private NewsServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** Runs the main looper until done holds, for at most about 10 s. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Sleeping gives the background HTTP task time, and idling the main looper runs its
		// onPostExecute, which is what fills the adapter.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After 100 rounds, about 10 s, a condition that still fails ends the test here instead of
		// letting it hang.
		assertTrue(done.getAsBoolean());
	}

	@Before
	public void setUp() throws Exception {
		server = NewsServer.start();
		// Set before setup(), because onCreate starts the fetch that builds its address from this
		// field.
		App.newsServer = server.url();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.close();
		server.stop();
	}

	@Test
	public void eachButtonOpensItsScreen() {
		int[] buttons = { R.id.eventsBtn, R.id.planVisitBtn, R.id.exhibitorsBtn, R.id.mapBtn, R.id.contactBtn };
		Class<?>[] screens = { NewEventsActivity.class, PlanVisitActivity.class, StandsList.class,
				MapActivity.class, ContactActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// The home buttons attach no extras at all.
			assertNull(started.getExtras());
		}
	}

	@Test
	public void headlinesListTheFeedAndATapOpensTheArticle() throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.headlines);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// only the articles tagged Ploughing, in feed order
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Ploughing championships open under clear skies", list.getAdapter().getItem(0));
		assertEquals("Vintage tractors draw the crowds", list.getAdapter().getItem(3));

		// Position 2 is the third headline, and the extras carry that index as the string "2".
		list.performItemClick(null, 2, 2);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SwipeNews.class.getName(), started.getComponent().getClassName());
		assertEquals("yes", started.getStringExtra("singleArticle"));
		assertEquals("2", started.getStringExtra("position"));
		Article article = started.getParcelableExtra("article");
		assertEquals("What the new tillage rules mean for your farm", article.title);
		assertEquals(1, article.premium);
		assertEquals(103, article.prodid);
		assertEquals("2019-09-18", article.date);
		assertEquals(3, article.adsoptions.size());
		// Each adsoptions entry holds a picture as JSON text, so it is parsed back to read its
		// fields.
		JSONObject picture = new JSONObject(article.adsoptions.get(2));
		assertEquals("soil-test.png", picture.getString("assethexdata"));
		assertEquals("Taking a soil sample", picture.getString("caption"));
	}
}
