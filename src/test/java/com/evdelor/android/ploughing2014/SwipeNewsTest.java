/*
 * Covers the article screen reached by tapping a headline on the home screen: free and premium
 * articles, signing in, counting free premium reads, the offline dialog and the picture gallery.
 * Each test starts a local news server, points App.newsServer at it and clears the "corkshow"
 * preferences where the login is kept, so every test begins signed out. Activities are started
 * through start, which records each controller so that tearDown can close them all before stopping
 * the server. Results that arrive asynchronously are awaited with waitFor from MainActivityTest.
 */
package com.evdelor.android.ploughing2014;

import static com.evdelor.android.ploughing2014.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import newsserver.NewsServer;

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
public class SwipeNewsTest {

	private NewsServer server;
	/**
	 * Every activity started in a test, including the home screens opened by open, so that all of
	 * them are closed in tearDown.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		// SwipeNews reads the article date as UTC and shows it in the default zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		server = NewsServer.start();
		App.newsServer = server.url();
		// Mode 0 is private mode; clearing here removes any user saved by an earlier test.
		RuntimeEnvironment.getApplication().getSharedPreferences("corkshow", 0).edit().clear().commit();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : controllers)
			controller.close();
		server.stop();
	}

	/**
	 * Builds and resumes the activity with the given intent and keeps its controller for tearDown.
	 */
	private <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** Taps the headline at this position on the home screen and opens the article it starts. */
	private SwipeNews open(int position) throws Exception {
		// A new home screen on each call, so a second open in the same test starts from the list
		// again.
		MainActivity main = start(MainActivity.class, null);
		ListView list = (ListView) main.findViewById(R.id.headlines);
		waitFor(() -> list.getAdapter().getCount() > position);
		list.performItemClick(null, position, position);
		// The intent the home screen started is fed into a new SwipeNews, because Robolectric
		// records started activities without launching them.
		return start(SwipeNews.class, shadowOf(main).getNextStartedActivity());
	}

	/** Opens the premium article signed out, waits for the login form and logs in with these details. */
	private SwipeNews login(String username, String password) throws Exception {
		// Position 2 is the first premium article.
		SwipeNews news = open(2);
		waitFor(() -> news.findViewById(R.id.outerlayout).getVisibility() == View.VISIBLE);
		((EditText) news.findViewById(R.id.editText1)).setText(username);
		((EditText) news.findViewById(R.id.editText2)).setText(password);
		// The click only starts the login; callers wait for what follows.
		news.findViewById(R.id.button1).performClick();
		return news;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the screen over this view as a finger would: the touch goes to whatever lies on top there. */
	private static void tap(Activity activity, View view) {
		// Idling first lets pending layout and visibility changes settle before the location is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		View root = activity.getWindow().getDecorView();
		// Sent through the decor view, the DOWN and UP at the view's centre reach whichever view
		// is on top there, so a covered button gets nothing.
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogMessage() throws Exception {
		// The dialog appears only after an asynchronous result, so the test waits for it first.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void freeArticleShowsItsStoryWithTheVideoAsALink() throws Exception {
		SwipeNews news = open(0);
		assertEquals("Ploughing championships open under clear skies", text(news, R.id.prodtitle));
		assertEquals("By Mary Walsh", text(news, R.id.author));
		assertEquals("17 Sep 2019", text(news, R.id.date));
		assertEquals("Crowds gathered early as the first furrows were turned on the opening morning.",
				text(news, R.id.headText));
		// the caption of the picture shown, not of the first one
		assertEquals("The opening furrow", text(news, R.id.caption));
		// The free badge is the journal view's background.
		assertEquals(R.drawable.free, shadowOf(news.findViewById(R.id.journal).getBackground()).getCreatedFromResId());
		// Neither cover shows on a free article.
		assertEquals(View.GONE, news.findViewById(R.id.whiteView).getVisibility());
		assertEquals(View.GONE, news.findViewById(R.id.bottomCoverView).getVisibility());

		WebView body = (WebView) news.findViewById(R.id.description);
		assertTrue(body.isShown());
		// The HTML given to loadDataWithBaseURL holds the video as a link with a thumbnail image,
		// not as an embedded frame, and keeps the rest of the body.
		String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<a href=\"http://youtube.com/watch?v=Abc123XyZ09\""));
		assertTrue(html.contains("img.youtube.com/vi/Abc123XyZ09/hqdefault.jpg"));
		assertFalse(html.contains("iframe"));
		assertTrue(html.contains("Judging continues all week."));

		// a link in the body opens the browser
		assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "http://youtube.com/watch?v=Abc123XyZ09"));
		// shouldOverrideUrlLoading returned true, so the app handles the link itself by starting a
		// VIEW intent for the browser.
		Intent browser = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://youtube.com/watch?v=Abc123XyZ09", browser.getDataString());
	}

	@Test
	public void premiumArticleWhileSignedOutShowsTheLoginForm() throws Exception {
		SwipeNews news = open(2);
		waitFor(() -> news.findViewById(R.id.outerlayout).getVisibility() == View.VISIBLE);
		assertEquals("What the new tillage rules mean for your farm", text(news, R.id.title22));
		assertTrue(news.findViewById(R.id.editText1).isShown());
		assertFalse(news.findViewById(R.id.description).isShown());
		// the bar's Continue reading lies under the form, out of reach
		tap(news, news.findViewById(R.id.continueReadingBtn));
		// The tap lands on the login form on top, so the bottom cover stays and the body stays
		// hidden.
		assertEquals(View.VISIBLE, news.findViewById(R.id.bottomCoverView).getVisibility());
		assertFalse(news.findViewById(R.id.description).isShown());
		// The premium badge replaces the free one.
		assertEquals(R.drawable.journalp, shadowOf(news.findViewById(R.id.journal).getBackground()).getCreatedFromResId());

		// Register and forgot-password each open their page as the data of a VIEW intent.
		news.findViewById(R.id.registerButton).performClick();
		assertEquals("https://www.agrinews.example/subscribe.php", shadowOf(news).getNextStartedActivity().getDataString());
		news.findViewById(R.id.textView9).performClick();
		assertEquals("https://www.agrinews.example/forgot.php", shadowOf(news).getNextStartedActivity().getDataString());
	}

	@Test
	public void wrongDetailsShowTheErrorDialog() throws Exception {
		SwipeNews news = login("farmer", "wrong");
		assertEquals("Incorrect Login details! Please try again!", dialogMessage());
		// A failed login stores nothing under "user".
		assertFalse(news.prefs.contains("user"));
	}

	@Test
	public void rightDetailsAreSavedAndAccessIsStillRequired() throws Exception {
		SwipeNews news = login("farmer", "furrow2019");
		SharedPreferences prefs = news.getSharedPreferences("corkshow", 0);
		// The saved fields appear once the login response has been handled.
		waitFor(() -> prefs.contains("user"));
		assertEquals("farmer", prefs.getString("user", null));
		assertEquals("5001", prefs.getString("custid", null));
		assertEquals("0", prefs.getString("digital", null));
		assertEquals("2020-09-30", prefs.getString("enddate", null));

		// the server refuses this account, so the login form shows again
		View form = news.findViewById(R.id.outerlayout);
		waitFor(() -> form.getVisibility() == View.VISIBLE);
		// requireAccess is "1" because the account has no access, and the form shows again over a
		// hidden body.
		assertEquals("1", news.requireAccess);
		assertTrue(news.findViewById(R.id.editText1).isShown());
		assertFalse(news.findViewById(R.id.description).isShown());
	}

	@Test
	public void freeArticlesLeftOpenThePremiumStoryAndCountEachOneRead() throws Exception {
		// The server is told this user may read free premium articles, so logging in leads to the
		// counter instead of the form.
		server.allowFreeArticles("farmer");
		SwipeNews news = login("farmer", "furrow2019");
		waitFor(() -> text(news, R.id.leftText).startsWith("You have read 0 of 10 free Journal+ articles"));
		assertEquals(View.GONE, news.findViewById(R.id.outerlayout).getVisibility());
		View body = news.findViewById(R.id.description);
		// Even with access, the body stays hidden until Continue reading is tapped.
		assertFalse(body.isShown());

		// With the form gone, the tap now lands on the button itself.
		tap(news, news.findViewById(R.id.continueReadingBtn));
		assertEquals(View.GONE, news.findViewById(R.id.bottomCoverView).getVisibility());
		assertTrue(body.isShown());

		// the story just read counts on the next premium one
		SwipeNews next = open(3);
		// The article at position 3 opens with no new login because the saved "corkshow" details
		// carry over; its count rises from 0 to 1, and neither the form nor the white cover shows.
		waitFor(() -> text(next, R.id.leftText).startsWith("You have read 1 of 10 free Journal+ articles"));
		assertEquals(View.GONE, next.findViewById(R.id.outerlayout).getVisibility());
		assertEquals(View.GONE, next.findViewById(R.id.whiteView).getVisibility());
	}

	@Test
	public void loginWithoutNetworkShowsTheNoConnectionDialog() throws Exception {
		SwipeNews news = open(2);
		// Removing the active network makes the app see no connection when the login button is
		// pressed.
		shadowOf((ConnectivityManager) news.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		news.findViewById(R.id.button1).performClick();
		assertTrue(dialogMessage().startsWith("No Internet Connection!"));

		// Confirming the dialog returns to the home screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappingThePictureOpensTheGallery() throws Exception {
		SwipeNews news = open(0);
		// Tapping the picture passes every picture URL and caption of the article, in order, to
		// the gallery.
		news.findViewById(R.id.pic).performClick();
		Intent intent = shadowOf(news).getNextStartedActivity();
		assertEquals(GalleryViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Arrays.asList(server.url() + "/WEBFILES/crowd-stands.png", server.url() + "/WEBFILES/field-start.png"),
				intent.getStringArrayListExtra("images"));
		assertEquals(Arrays.asList("Visitors along the headland", "The opening furrow"),
				intent.getStringArrayListExtra("captions"));

		// Starting the gallery with that intent builds one row per picture.
		GalleryViewActivity gallery = start(GalleryViewActivity.class, intent);
		LinearLayout list = (LinearLayout) gallery.findViewById(R.id.news_gallery_list);
		assertEquals(2, list.getChildCount());
		assertEquals("The opening furrow",
				((TextView) list.getChildAt(1).findViewById(R.id.news_gallery_caption)).getText().toString());
		ImageView picture = (ImageView) list.getChildAt(1).findViewById(R.id.news_gallery_picture);
		// The picture loads asynchronously, so the test waits until a drawable has been set.
		waitFor(() -> picture.getDrawable() != null);
	}
}
