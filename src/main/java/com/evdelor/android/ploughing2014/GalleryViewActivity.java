/*
 * Builds one row per address in the "images" extra, showing that image through an ImageLoader
 * beside the caption at the same index in "captions", and adds each row to the list in order. Two
 * button handlers either go back or return to the home screen.
 */
package com.evdelor.android.ploughing2014;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import lazylist.ImageLoader;

/**
 * An article's pictures with their captions, from the extras "images" and "captions".
 */
public class GalleryViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_gallery);
		ArrayList<String> images = getIntent().getStringArrayListExtra("images");
		ArrayList<String> captions = getIntent().getStringArrayListExtra("captions");
		ImageLoader imageLoader = new ImageLoader(this, 1);
		LinearLayout list = (LinearLayout) findViewById(R.id.news_gallery_list);
		// The loop is bounded by images alone, so captions needs at least as many entries as
		// images; an absent "images" extra leaves images null.
		for (int i = 0; i < images.size(); i++) {
			View row = getLayoutInflater().inflate(R.layout.news_gallery_row, list, false);
			imageLoader.DisplayImage(images.get(i), (ImageView) row.findViewById(R.id.news_gallery_picture));
			((TextView) row.findViewById(R.id.news_gallery_caption)).setText(captions.get(i));
			list.addView(row);
		}
	}

	public void backButton(View view) {
		onBackPressed();
	}

	public void topButton(View view) {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP finishes the activities above an existing MainActivity in the task, so the
		// home screen is not stacked a second time.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
