/*
 * Robolectric tests for MapActivity and its TouchImageView2. They cover opening from home or for a
 * stand, the automatic zoom onto a stand's zone, pinch and drag gestures, and the switch between
 * the level one and level two images. They also cover the high-resolution option and the download
 * option with its storage permission. Each map image is told apart by the colour of its pixel (0,
 * 0).
 */
package com.evdelor.android.ploughing2014;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	// The placeholders' colours: level 1, level 2, level 1 high resolution
	private static final int LEVEL1 = 0xFFA5D6A7, LEVEL2 = 0xFF81D4FA, LEVEL1_HI = 0xFFFFE082;

	private ActivityController<MapActivity> controller;
	private MapActivity activity;

	@Before
	public void setUp() {
		// Cleared so that each test's MapActivity builds a DBHelper for its own application.
		DBHelper.instance = null;
	}

	@After
	public void tearDown() {
		controller.close();
	}

	private void open(String client) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
		if (client != null) {
			// The "id" extra carries the stand's client name, which the lookup matches, together
			// with isHiRes false.
			intent.putExtra("id", client);
			intent.putExtra("isHiRes", false);
		}
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// map view has a size before the tests touch it.
		controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
		activity = controller.get();
	}

	private TouchImageView2 img() {
		return activity.findViewById(R.id.img);
	}

	private Bitmap bitmap() {
		return ((BitmapDrawable) img().getDrawable()).getBitmap();
	}

	/** Lets the level decode finish, and returns the colour shown. */
	private int shown(int expected) throws InterruptedException {
		// Polls up to 300 times at 10 ms (about 3 s), idling the main looper so a background
		// decode can post its bitmap. It returns the last colour, so a timeout shows up as an
		// assertion naming the colour actually shown.
		for (int i = 0; i < 300 && bitmap().getPixel(0, 0) != expected; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return bitmap().getPixel(0, 0);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void touch(int action, float... xy) {
		// xy holds one x, y pair per pointer, and pointer i gets id i.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		long t = SystemClock.uptimeMillis();
		// Sent through dispatchTouchEvent, so the view's onTouchEvent and its ScaleGestureDetector
		// receive it as a real gesture.
		img().dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void openedFromHomeShowsLevelOneWithoutStandPanel() throws Exception {
		open(null);
		assertEquals(View.GONE, activity.findViewById(R.id.standView).getVisibility());
		assertEquals(1f, img().getCurrentZoom(), 0f);
		assertEquals(LEVEL1, shown(LEVEL1));
	}

	@Test
	public void standPanelThenZoomOnItsZoneWithLevelTwo() throws Exception {
		open("Acorn Tractors");
		assertEquals("Acorn Tractors", text(R.id.standTitle));
		assertEquals("Block: A", text(R.id.standBlock));
		assertEquals("Row: 1", text(R.id.standRow));
		assertEquals("Stand: 3", text(R.id.standStand));
		// Advances the main looper's clock by 500 ms so that posted work, including the zoom onto
		// the stand's zone, has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(4f, img().getCurrentZoom(), 0f);
		assertEquals(LEVEL2, shown(LEVEL2));
		// Zone 1's centre (188, 226) of the 500x625 image sits in the middle of the view
		float[] p = {0.376f * img().getDrawable().getIntrinsicWidth(), 0.3616f * img().getDrawable().getIntrinsicHeight()};
		img().getImageMatrix().mapPoints(p);
		// The image matrix must map that point to the view's centre within half a pixel.
		assertArrayEquals(new float[] {img().getWidth() / 2f, img().getHeight() / 2f}, p, 0.5f);
		activity.closeStandViewPressed(null);
		// Closing the panel makes it INVISIBLE, while opening from home leaves it GONE.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.standView).getVisibility());
	}

	@Test
	public void standWithoutZoneGetsNoZoom() throws Exception {
		open("Meadow Music Stage");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.standView).getVisibility());
		// One second is enough for any posted zoom to run; a stand with zone 0 must stay at zoom
		// 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1f, img().getCurrentZoom(), 0f);
		assertEquals(LEVEL1, shown(LEVEL1));
	}

	@Test
	public void pinchingPastTwoShowsLevelTwoAndBackShowsLevelOne() throws Exception {
		open(null);
		touch(MotionEvent.ACTION_DOWN, 110, 200);
		// The second finger goes down at pointer index 1, encoded with ACTION_POINTER_INDEX_SHIFT,
		// 100 px from the first.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 200, 210, 200);
		touch(MotionEvent.ACTION_MOVE, 10, 200, 310, 200);
		// The spans go 100, then 300, then 700. The detector only begins the gesture on the first
		// move, so only the second one scales: 700 / 300 gives zoom 7/3 ≈ 2.33, past 2.
		touch(MotionEvent.ACTION_MOVE, -190, 200, 510, 200);
		assertEquals(7f / 3, img().getCurrentZoom(), 0.01f);
		assertEquals(LEVEL2, shown(LEVEL2));
		// A span of 300 again gives a factor of 3/7, and 7/3 × 3/7 = 1, so level one returns.
		touch(MotionEvent.ACTION_MOVE, 10, 200, 310, 200);
		assertEquals(1f, img().getCurrentZoom(), 0.01f);
		assertEquals(LEVEL1, shown(LEVEL1));
	}

	@Test
	public void dragPansOnlyWithinTheImage() {
		open(null);
		// The corner assertion requires the zoomed image to cover the view on both axes.
		img().setZoom(3f, 0.5f, 0.5f);
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// A drag of +4900 px lowers both centre fractions until clamp stops them at halfView,
		// which puts the image's top-left corner on view point (0, 0).
		touch(MotionEvent.ACTION_MOVE, 5000, 5000);
		float[] corner = {0, 0};
		img().getImageMatrix().mapPoints(corner);
		assertArrayEquals(new float[] {0, 0}, corner, 0.5f);
	}

	/** Opens the map options and presses a button of the dialog. */
	private void option(int button) {
		activity.onlineMapBtnPressed(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs any work that the dialog's button handler posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void optionsSwitchToHighResolution() throws Exception {
		open(null);
		option(AlertDialog.BUTTON_POSITIVE);
		// The high-resolution image is 1000 px wide, twice the 500 px width used for the zone
		// centre.
		assertEquals(1000, bitmap().getWidth());
		assertEquals(LEVEL1_HI, shown(LEVEL1_HI));
	}

	private ShadowActivity.PermissionsRequest download() {
		open(null);
		option(AlertDialog.BUTTON_NEUTRAL);
		// The neutral button is the download, and it must ask for storage first.
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
		return asked;
	}

	private int downloads() {
		return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
	}

	@Test
	public void downloadAsksForStorageThenQueuesOnceGranted() {
		ShadowActivity.PermissionsRequest asked = download();
		// Nothing is queued before the permission result arrives.
		assertEquals(0, downloads());
		// The test delivers the answer itself, reusing the request code that was recorded.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(1, downloads());
		assertEquals("Ploughing 2019 Map - Downloading started...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadRefusedShowsToast() {
		ShadowActivity.PermissionsRequest asked = download();
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		// A refusal queues nothing and explains itself in a toast.
		assertEquals(0, downloads());
		assertEquals("The app was not allowed to write in your storage", ShadowToast.getTextOfLatestToast());
	}
}
