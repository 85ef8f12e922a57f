/*
 * Runs the home screen against a local news server and renders it for a person to look at, without
 * asserting anything. It starts the server, points App.newsServer at it, waits about 10 s at most
 * for headlines, lays the window out at 480 by 800 px, prints every visible text and saves a PNG
 * of the drawn screen. Native graphics mode makes the drawing produce real pixels.
 */
package com.evdelor.android.ploughing2014;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import newsserver.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -q test -Dtest=Start): opens the home screen against the news-server
 * stand-in, prints the texts on screen and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		NewsServer server = NewsServer.start();
		App.newsServer = server.url();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ListView headlines = (ListView) activity.findViewById(R.id.headlines);
		// Loops until the headlines adapter exists and is not empty, sleeping 100 ms and idling
		// the looper each round, for at most 100 rounds.
		for (int i = 0; i < 100 && (headlines.getAdapter() == null || headlines.getAdapter().getCount() == 0); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Measuring and laying out the decor view by hand gives every view a size before printing
		// and drawing.
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// try-with-resources closes the file even if compress fails; the target directory must
		// already exist for the stream to open.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/home.png");
		// The activity is taken down before the server stops.
		controller.pause().stop().destroy();
		server.stop();
	}

	private void printTexts(View view) {
		// Only each TextView's own visibility is checked, so text inside a hidden parent still
		// prints; child groups are walked recursively.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
