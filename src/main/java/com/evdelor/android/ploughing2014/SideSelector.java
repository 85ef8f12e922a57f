/*
 * Draws the 26 letters spaced evenly down the view's height and turns a touch's vertical position
 * into a letter index. That index goes to the list's adapter as a section number. setListView must
 * be called before the first touch, and the adapter must implement SectionIndexer.
 */
package com.evdelor.android.ploughing2014;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A column of letters beside a list; touching or dragging over a letter moves the list to the
 * position its adapter (a SectionIndexer) gives for that letter's section.
 */
public class SideSelector extends View {

	public static char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	private ListView list;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(getResources().getColor(R.color.exhibitors_side_letter));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setListView(ListView listView) {
		list = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each letter gets an equal band: on a 520 px view step is 20, and "C" (i = 2) sits on
		// baseline 60 minus the descent, which keeps it inside its band.
		float step = (float) getHeight() / ALPHABET.length;
		for (int i = 0; i < ALPHABET.length; i++) {
			canvas.drawText(String.valueOf(ALPHABET[i]), getWidth() / 2f,
					step * (i + 1) - paint.descent(), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// Reverses the drawing bands: y = 45 on a 520 px view gives 45 * 26 / 520 = 2, which
			// is "C". The clamp covers drags above or below the view.
			int section = (int) (event.getY() * ALPHABET.length / getHeight());
			section = Math.max(0, Math.min(ALPHABET.length - 1, section));
			SectionIndexer indexer = (SectionIndexer) list.getAdapter();
			list.setSelection(indexer.getPositionForSection(section));
		}
		// Returning true claims the gesture, so MOVE events keep arriving after DOWN.
		return true;
	}
}
