/*
 * Lists every stand's client name and opens the detail screen for the one chosen. onCreate loads
 * all stands from the database into a list of names that feeds both the ListView, given letter
 * sections through IndexingArrayAdapter and a SideSelector, and an autocomplete field. Picking a
 * name in either passes it as the "id" extra to StandForm, which looks the stand up again by that
 * name. Each resume logs a screen view through the shared analytics tracker.
 */
package com.evdelor.android.ploughing2014;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class StandsList extends Activity {

	public static Stand curprod;
	public static final String TAG = StandsList.class.getCanonicalName();
	private IGDatabase dbr;
	private List<String> items;
	protected IndexingArrayAdapter adapter;
	private Tracker mTracker;
	private List<Stand> values;
	private List<Stand> values2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.stand_list);

		// Keeps the soft keyboard hidden when the window gains focus, even though the autocomplete
		// field is on screen.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ListView products = (ListView) findViewById(R.id.list_view);

		items = new ArrayList<String>();
		dbr = new IGDatabase(this, getString(R.string.database_name));

		values = dbr.getStands();
		// Names are added in the order the database returns them, and the letter index finds
		// sections correctly only if that order is ascending; a stand whose Client lookup throws
		// NullPointerException is skipped.
		for (Stand p : values) {
			try {
				items.add(p.get("Client"));
			} catch (NullPointerException e) {
			}
		}
		products.setAdapter(new IndexingArrayAdapter(StandsList.this,
				R.layout.product_list_item, items));

		SideSelector sideSelector = (SideSelector) findViewById(R.id.side_selector);
		sideSelector.setListView(products);
		products.setFastScrollEnabled(true);

		// Autocomplete bit
		AutoCompleteTextView textView = (AutoCompleteTextView) findViewById(R.id.autocomplete_country);
		// Built on the same names list, so suggestions match the list rows; ArrayAdapter's filter
		// suggests names whose words start with the typed text.
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, items);

		textView.setAdapter(adapter2);
		textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				// The item is the picked suggestion string, which is a Client name.
				String receivedVal = (String) parent.getItemAtPosition(pos);
				System.out.println("" + receivedVal);
				Intent intent = new Intent(StandsList.this,
						StandForm.class);
				intent.putExtra("id", receivedVal);
				startActivity(intent);

			}

		});
		products.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				String receivedVal = (String) parent.getItemAtPosition(pos);
				System.out.println("" + receivedVal);
				Intent intent = new Intent(StandsList.this,
						StandForm.class);
				intent.putExtra("id", receivedVal);
				startActivity(intent);
			}
		});
		
		// Obtain the shared Tracker instance.
		App application = (App) getApplication();
		// Set at the end of onCreate, which always runs before onResume uses the tracker.
		mTracker = application.getDefaultTracker();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Set screen name.
		mTracker.setScreenName("Stand List Page");

		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	// Back button

	public void backButton(View v) {
		onBackPressed();
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, so any active network
		// counts as available.
		return activeNetworkInfo != null;
	}

	public void topButton(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		// Same CLEAR_TOP return to MainActivity as on the detail screen, dropping this list from
		// the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public class IndexingArrayAdapter extends ArrayAdapter<String> implements
			SectionIndexer {

		public IndexingArrayAdapter(Context context, int listItemRId,
				List<String> companies) {
			super(context, listItemRId, companies);
		}

		@Override
		public Object[] getSections() {
			// One section per SideSelector.ALPHABET character, so a section index is also an index
			// into ALPHABET, which getPositionForSection relies on.
			String[] array = new String[SideSelector.ALPHABET.length];
			for (int i = 0; i < SideSelector.ALPHABET.length; i++) {
				array[i] = String.valueOf(SideSelector.ALPHABET[i]);
			}
			return array;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			Log.d(TAG, "getPositionForSection " + sectionIndex);
			int count = getCount();
			// The first name starting with that letter, or else with a later one; past the last
			// name, the last row.
			String letter = String.valueOf(SideSelector.ALPHABET[sectionIndex]);
			// Compares upper-cased names with the letter: for rows Abbey, Brook, Delta and section
			// C, BROOK is below C and DELTA is not, so row 2 is returned; for Z no row qualifies
			// and the result is 2, the last row; an empty list gives -1.
			for (int i = 0; i < count; i++)
				if (getItem(i).toUpperCase().compareTo(letter) >= 0)
					return i;
			return count - 1;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Every row reports section 0, whatever its first letter.
			return 0;
		}
	}
}
