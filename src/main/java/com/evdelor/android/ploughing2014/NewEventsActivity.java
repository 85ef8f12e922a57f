/*
 * Shows a three-day event programme as a searchable list that can be narrowed by day, by category
 * and to the user's starred events. onCreate loads each day's events once, derives the category
 * list and a rotating colour per category, and wires the search header, the event list and the
 * category filter list. Every control then funnels into doFiltering, which rebuilds currEvents and
 * hands it to EventAdapter. Tapping a row opens an overlay filled by setupPopupView, from which
 * the event can be starred, added to a calendar or located on a map. Starred ids live as one
 * comma-separated string under the "myEvents" key of the default shared preferences; the list, the
 * popup and the filter read it, and only addEvent and removeEvent write it.
 */
package com.evdelor.android.ploughing2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NewEventsActivity extends Activity {

	/**
	 * Database helper used for every event, category and stand lookup; onResume and EventAdapter
	 * recreate it if it is null.
	 */
	private IGDatabase dbr;
	private Button date1;
	private Button date2;
	private Button date3;
	/**
	 * Selected day in yyyy-MM-dd form; doFiltering compares it with each event's "date" field, and
	 * datePressed sets it to one of the three day strings.
	 */
	private String currDate;
	/**
	 * Selected category id, where 0 means all categories; it is set from the filter list and
	 * compared as a string against each event's trimmed "category" field.
	 */
	private int currCategory;
	/**
	 * Events for each of the three days, loaded once in onCreate and reused by doFiltering
	 * whenever neither a category nor the starred filter applies.
	 */
	private ArrayList<Event> events1;
	private ArrayList<Event> events2;
	private ArrayList<Event> events3;
	/**
	 * When true, doFiltering builds the list from the starred ids instead of from the day lists;
	 * myEventsPressed toggles it.
	 */
	private boolean myEventsShowing;
	private ImageButton myEventsButton;
	private RelativeLayout filterView;
	private ListView filterlv;
	/**
	 * Categories present in the loaded events, sorted by id; row n of the filter list shows entry
	 * n-1 because row 0 is "All".
	 */
	private ArrayList<EventCategory> categories;
	private FilterAdapter filteradapter;
	private RelativeLayout popupView;
	private TextView popupTV;
	private TextView popCatTV;
	private TextView popDateTV;
	private TextView popTimeTV;
	private TextView popDescTV;
	private Button popAddCalBtn;
	private Button viewOnMapBtn;
	private Button popDoneBtn;
	private ImageButton popStarBtn;
	/**
	 * Opaque colour per category id, used for strips, text and row tints; categoryColours2 holds
	 * the translucent variant under the same keys.
	 */
	private HashMap<String, Integer> categoryColours;
	private HashMap<String, Integer> categoryColours2;
	private EventAdapter adapter;
	private EditText searchBar;
	/**
	 * The list currently handed to the adapter; row clicks index into it, so it must be replaced
	 * together with every adapter update.
	 */
	private ArrayList<Event> currEvents;
	private Typeface semiboldFont;
	private Typeface regularFont;
	private RelativeLayout popupTVContainer;
	private ListView lv;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_events);
		// Start on the first day with no category filter, which matches the default list loaded
		// further down.
		currDate = "2019-09-17";
		currCategory = 0;

		dbr = new IGDatabase(NewEventsActivity.this, getString(R.string.database_name));

		// Create typefaces
		semiboldFont = Typeface.createFromAsset(getAssets(), "opensans-semibold_0.ttf");
		regularFont = Typeface.createFromAsset(getAssets(), "opensans-regular.ttf");

		// Retrieve events for time-span
		events1 = dbr.getEvents("2019-09-17");
		events2 = dbr.getEvents("2019-09-18");
		events3 = dbr.getEvents("2019-09-19");

		// Setup filter button labels
		myEventsButton = (ImageButton) findViewById(R.id.starFilterBtn);
		date1 = (Button) findViewById(R.id.date1);
		date2 = (Button) findViewById(R.id.date2);
		date3 = (Button) findViewById(R.id.date3);

		date1.setTypeface(regularFont);
		date2.setTypeface(regularFont);
		date3.setTypeface(regularFont);

		// The first four characters are enlarged 1.5 times and drawn black; for a three-letter day
		// name these are the name plus the newline, while "Thur" fills all four, so its newline
		// stays unstyled.
		SpannableString newText1 = new SpannableString("Tue\n17Sept");
		newText1.setSpan(new RelativeSizeSpan(1.5f), 0, 4, 0);
		newText1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 4, 0);
		newText1.setSpan(semiboldFont, 0, 4, 0);
		date1.setText(newText1);

		SpannableString newText2 = new SpannableString("Wed\n18Sept");
		newText2.setSpan(new RelativeSizeSpan(1.5f), 0, 4, 0);
		newText2.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 4, 0);
		newText2.setSpan(semiboldFont, 0, 4, 0);
		date2.setText(newText2);

		SpannableString newText3 = new SpannableString("Thur\n19Sept");
		newText3.setSpan(new RelativeSizeSpan(1.5f), 0, 4, 0);
		newText3.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 4, 0);
		newText3.setSpan(semiboldFont, 0, 4, 0);
		date3.setText(newText3);

		TextView labelTV = (TextView) findViewById(R.id.filterTV);
		labelTV.setTypeface(semiboldFont);

		// Prepare popup and filter views
		filterView = (RelativeLayout) findViewById(R.id.filterView);
		popupView = (RelativeLayout) findViewById(R.id.popupView);
		popupTV = (TextView) findViewById(R.id.popupTV);
		popCatTV = (TextView) findViewById(R.id.popCatTV);
		popDateTV = (TextView) findViewById(R.id.popDateTV);
		popTimeTV = (TextView) findViewById(R.id.popTimeTV);
		popDescTV = (TextView) findViewById(R.id.popDescTV);
		popAddCalBtn = (Button) findViewById(R.id.popAddCalBtn);
		viewOnMapBtn = (Button) findViewById(R.id.viewMapBtn);
		popDoneBtn = (Button) findViewById(R.id.popDoneBtn);
		popStarBtn = (ImageButton) findViewById(R.id.popStarButton);
		popupTVContainer = (RelativeLayout) findViewById(R.id.popupTVContainer);

		popupTV.setTypeface(semiboldFont);
		popCatTV.setTypeface(regularFont);
		popDateTV.setTypeface(regularFont);
		popTimeTV.setTypeface(regularFont);
		popDescTV.setTypeface(regularFont);
		popAddCalBtn.setTypeface(regularFont);
		viewOnMapBtn.setTypeface(regularFont);
		popDoneBtn.setTypeface(regularFont);

		// Ten category colours in the order they are handed out; transcolours below must keep the
		// same order so that index i of both arrays describes one category.
		int[] colours =  new int[]{
				getColor(NewEventsActivity.this, R.color.catOne),
				getColor(NewEventsActivity.this, R.color.catTwo),
				getColor(NewEventsActivity.this, R.color.catNine),
				getColor(NewEventsActivity.this, R.color.catFour),
				getColor(NewEventsActivity.this, R.color.catFive),
				getColor(NewEventsActivity.this, R.color.catSix),
				getColor(NewEventsActivity.this, R.color.catTen),
				getColor(NewEventsActivity.this, R.color.catEight),
				getColor(NewEventsActivity.this, R.color.catThree),
				getColor(NewEventsActivity.this, R.color.catSeven)
		};

		int[] transcolours =  new int[]{
				getColor(NewEventsActivity.this, R.color.catOneTrans),
				getColor(NewEventsActivity.this, R.color.catTwoTrans),
				getColor(NewEventsActivity.this, R.color.catNineTrans),
				getColor(NewEventsActivity.this, R.color.catFourTrans),
				getColor(NewEventsActivity.this, R.color.catFiveTrans),
				getColor(NewEventsActivity.this, R.color.catSixTrans),
				getColor(NewEventsActivity.this, R.color.catTenTrans),
				getColor(NewEventsActivity.this, R.color.catEightTrans),
				getColor(NewEventsActivity.this, R.color.catThreeTrans),
				getColor(NewEventsActivity.this, R.color.catSevenTrans)
		};

		categoryColours = new HashMap<>();
		categoryColours2 = new HashMap<>();
		// Used only as a set of distinct trimmed category keys gathered from all three days, so a
		// category that appears on several days is looked up once.
		HashMap<String, String> map = new HashMap<String, String>();

		int i = 0;

		for (Event e : events1)
		{
			String category = e.get("category").trim();
			if (map.containsKey(category))
				continue;

			map.put(category, category);
		}

		for (Event e : events2)
		{
			String category = e.get("category").trim();
			if (map.containsKey(category))
				continue;

			map.put(category, category);
		}

		for (Event e : events3)
		{
			String category = e.get("category").trim();
			if (map.containsKey(category))
				continue;

			map.put(category, category);
		}

		categories = new ArrayList<>();

		// Each distinct key is resolved to a full category record; removing entries as they are
		// read leaves the map empty afterwards.
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry)it.next();
			System.out.println(pair.getKey() + " = " + pair.getValue());
			categories.add(dbr.getCategory(pair.getValue().toString()));
			it.remove();
		}

		// Ids are compared as strings, so "10" sorts before "2"; this order fixes both the filter
		// rows and which colour each category receives.
		Collections.sort(categories, new Comparator<EventCategory>() {
			@Override
			public int compare(EventCategory ec1, EventCategory ec2) {
				return ec1.get("id").compareTo(ec2.get("id"));
			}
		});

		i = 0;
		for (EventCategory category : categories)
		{
			// Assign category colours in rotation
			categoryColours.put(category.get("id"), colours[i % 10]);
			categoryColours2.put(category.get("id"), transcolours[i % 10]);
			i++;
		}

		// Setup list-view for events
		lv = (ListView) findViewById(R.id.list_view);

		LayoutInflater inflater=getLayoutInflater();
		// Inflated with the list as parent but not attached, so addHeaderView can place it as the
		// list's first row.
		ViewGroup header = (ViewGroup)inflater.inflate(R.layout.search_header, lv, false);
		searchBar = (EditText) header.findViewById(R.id.inputSearch);

		searchBar.setTypeface(regularFont);
		// Every keystroke reruns the full filter, so the search combines with the current day,
		// category and starred settings rather than narrowing only the visible list.
		searchBar.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
										int arg3) {

				// filter operations
				doFiltering();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
											int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		// The header is added as non-selectable, and because it occupies position 0, event rows
		// start at position 1.
		lv.addHeaderView(header, null, false);

		// Load default events
		currEvents = events1;

		adapter = new EventAdapter(NewEventsActivity.this, currEvents);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {

				System.out.println("List Clicked");

				Event e;

				// Positions count the search header, so position 1 maps to currEvents index 0;
				// this depends on currEvents being exactly the list the adapter shows.
				if (position == 0)
					e = currEvents.get(position);
				else
					e = currEvents.get(position - 1);

				if (e != null)
				{
					// Display event overlay view
					setupPopupView(e);
					popupView.setVisibility(View.VISIBLE);
				}
			}
		});

		filterlv = (ListView) findViewById(R.id.filter_list_view);
		filteradapter = new FilterAdapter(NewEventsActivity.this, categories);
		filterlv.setAdapter(filteradapter);
		filterlv.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3)
			{
				// The filter overlay closes on any choice.
				filterView.setVisibility(View.GONE);

				// Row 0 is the "All" entry; other rows are shifted by one into categories, and the
				// category id string is parsed to an int, so a non-numeric id throws
				// NumberFormatException.
				if (position == 0) {
					currCategory = 0;
				} else {
					EventCategory cat = categories.get(position-1);
					currCategory = Integer.valueOf(cat.get("id"));
				}
				doFiltering();
			}
		});
	}

	/**
	 * Fills the overlay for one event and stores its id as the tag of the calendar, map and star
	 * buttons so their handlers can reload the event; a null event leaves the overlay unchanged.
	 */
	private void setupPopupView(Event e)
	{
		if (e != null)
		{
			popAddCalBtn.setTag(e.get("id"));
			viewOnMapBtn.setTag(e.get("id"));
			popStarBtn.setTag(e.get("id"));
			popupTV.setText(e.get("title"));
			// Times are stored with seconds and the first five characters keep hours and minutes,
			// for example "09:30:00" becomes "09:30"; a value shorter than five characters throws
			// StringIndexOutOfBoundsException.
			popTimeTV.setText(e.get("timestart").substring(0, 5) + " - " + e.get("timeend").substring(0, 5));

			// The stored yyyy-MM-dd date is reformatted as abbreviated weekday, two-digit day and
			// abbreviated month; if parsing fails, the raw string is shown instead.
			try {
				DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date date = originalFormat.parse(e.get("date"));
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM");
				popDateTV.setText(sdf.format(date));
			}catch (ParseException exception) {
				popDateTV.setText(e.get("date"));
				exception.printStackTrace();
			}

			// Descriptions store line breaks as the two characters backslash and n, which are
			// turned into real newlines here.
			popDescTV.setText(e.get("description").replace("\\n", "\n"));
			EventCategory category = dbr.getCategory(e.get("category").trim());

			if (category != null)
			{
				popCatTV.setText(category.get("categoryName"));

				// The low 24 bits give an opaque hex colour, for example 0xFF3366CC becomes
				// "#3366CC"; masking with 0x26FFFFFF instead yields "#263366CC", which parseColor
				// reads as the same colour at about 15% opacity for the title background.
				int catcol = categoryColours.get(category.get("id"));
				String hexcolor = String.format("#%06X", (0xFFFFFF & catcol));
				popCatTV.setTextColor(Color.parseColor(hexcolor));

				String hexcolor2 = String.format("#%06X", (0x26FFFFFF & catcol));
				popupTVContainer.setBackgroundColor(Color.parseColor(hexcolor2));
			}

			// A whole-entry, case-insensitive match against the comma-separated starred ids
			// decides whether the star starts gold or grey.
			String currentIds = PreferenceManager.getDefaultSharedPreferences(NewEventsActivity.this).getString("myEvents","");
			boolean found = false;

			if (currentIds != null && !currentIds.equalsIgnoreCase(""))
			{
				String[] events = currentIds.split(",");
				for (String s : events)
				{
					if (s.equalsIgnoreCase(e.get("id")))
					{
						found = true;
						break;
					}
				}
			}

			if (found)
				popStarBtn.setImageDrawable(getResources().getDrawable(R.drawable.star_gold));
			else
				popStarBtn.setImageDrawable(getResources().getDrawable(R.drawable.star_grey));

			// On each tap the listener reloads the event from the tag and re-reads the preferences
			// rather than trusting the icon, then toggles the stored state and the icon together.
			popStarBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					String eid = ((ImageButton) v).getTag().toString();

					Event e = dbr.getEventByID(eid);
					if (e != null) {
						String currentIds = PreferenceManager.getDefaultSharedPreferences(NewEventsActivity.this).getString("myEvents", "");
						boolean found = false;

						if (currentIds != null && !currentIds.equalsIgnoreCase("")) {
							String[] events = currentIds.split(",");
							for (String s : events) {
								if (s.equalsIgnoreCase(e.get("id"))) {
									found = true;
									break;
								}
							}
						}

						if (found)
						{
							popStarBtn.setImageDrawable(getResources().getDrawable(R.drawable.star_grey));
							removeEvent(e.get("id"));
						}
						else
						{
							popStarBtn.setImageDrawable(getResources().getDrawable(R.drawable.star_gold));
							addEvent(e.get("id"));
						}

						// Refreshes the visible rows so their stars agree with the change; the
						// list contents themselves are not refiltered here.
						adapter.updateItems(currEvents);
					}
				}
			});
		}
	}

	/**
	 * Returns the resolved colour for a resource id, using ContextCompat on API 23 and later and
	 * the deprecated Resources call before that.
	 */
	@SuppressWarnings("deprecation")
	public static final int getColor(Context context, int id) {
		final int version = Build.VERSION.SDK_INT;
		if (version >= Build.VERSION_CODES.M) {
			return ContextCompat.getColor(context, id);
		} else {
			return context.getResources().getColor(id);
		}
	}

	/**
	 * Handler for the three day buttons, identified by their tag "1", "2" or "3"; it highlights
	 * the pressed button, stores its day and refilters, while any other tag changes nothing but
	 * still refilters.
	 */
	public void datePressed(View v)
	{
		String tag = ((Button) v).getTag().toString();

		if (tag.equalsIgnoreCase("1"))
		{
			date1.setBackgroundResource(R.drawable.segman_selected);
			date2.setBackgroundResource(R.drawable.segman_not_selected);
			date3.setBackgroundResource(R.drawable.segman_not_selected);
			currDate = "2019-09-17";
		}
		else if (tag.equalsIgnoreCase("2"))
		{
			date1.setBackgroundResource(R.drawable.segman_not_selected);
			date2.setBackgroundResource(R.drawable.segman_selected);
			date3.setBackgroundResource(R.drawable.segman_not_selected);
			currDate = "2019-09-18";
		}
		else if (tag.equalsIgnoreCase("3"))
		{
			date1.setBackgroundResource(R.drawable.segman_not_selected);
			date2.setBackgroundResource(R.drawable.segman_not_selected);
			date3.setBackgroundResource(R.drawable.segman_selected);
			currDate = "2019-09-19";
		}

		doFiltering();
	}

	/**
	 * Rebuilds the shown list from the mode, day, category and search text, in that order, and
	 * makes the result both currEvents and the adapter's data.
	 */
	public void doFiltering()
	{
		ArrayList<Event> events = new ArrayList<>();

		// Starred mode loads each stored id from the database and keeps those on the selected day
		// and, unless currCategory is 0, in the selected category; with no stored ids the result
		// stays empty.
		if (myEventsShowing)
		{
			String currentIds = PreferenceManager.getDefaultSharedPreferences(NewEventsActivity.this).getString("myEvents","");
			if (currentIds != null && !currentIds.equalsIgnoreCase(""))
			{
				String[] eventIds = currentIds.split(",");
				ArrayList<Event> currEvents = new ArrayList<>();

				for (String eid : eventIds)
				{
					Event e = dbr.getEventByID(eid);
					// Stored ids with no matching event are skipped.
					if (e != null) {
						if (currCategory == 0) {
							if (e.get("date").equalsIgnoreCase(currDate))
								currEvents.add(e);
						} else {
							if (e.get("date").equalsIgnoreCase(currDate) && e.get("category").trim().equalsIgnoreCase(String.valueOf(currCategory)))
								currEvents.add(e);
						}
					}
				}

				// Start times are compared as strings, which orders them by time because they are
				// zero-padded HH:mm:ss, for example "09:30:00" before "14:00:00".
				Collections.sort(currEvents, new Comparator<Event>() {
					@Override
					public int compare(Event e1, Event e2) {
						return e1.get("timestart").compareTo(e2.get("timestart"));
					}
				});

				events = currEvents;
			}
		}
		else
		{
			// Without a category the preloaded day list is reused; with one, the database is
			// queried for that day and category.
			if (currCategory == 0) {

				if (currDate.equalsIgnoreCase("2019-09-17"))
					events = events1;
				else if (currDate.equalsIgnoreCase("2019-09-18"))
					events = events2;
				else if (currDate.equalsIgnoreCase("2019-09-19"))
					events = events3;
			} else {
				events = dbr.getEventsForDateAndCategory(currDate, String.valueOf(currCategory));
			}
		}

		// Filter events using search text
		String filter = searchBar.getText().toString();

		// Keeps events whose title or description contains the search text, ignoring case; an
		// empty search leaves the list unchanged.
		if (!filter.equalsIgnoreCase(""))
		{
			ArrayList<Event> toAdd = new ArrayList<>();

			for (Event e : events)
			{
				if (e.get("title").toLowerCase().contains(filter.toLowerCase()) || e.get("description").toLowerCase().contains(filter.toLowerCase()))
					toAdd.add(e);
			}

			events = toAdd;
		}

		// Assigned before the adapter update so row clicks index into the same list that is
		// displayed.
		currEvents = events;
		adapter.updateItems(events);
	}

	@Override
	public void onBackPressed() {

		// Back first closes an open event overlay and leaves the activity only when none is
		// showing.
		if (popupView.getVisibility() == View.VISIBLE)
			popDonePressed(popupView);
		else
			super.onBackPressed();
	}

	public void backButton(View v)
	{
		// With the overlay hidden this goes through onBackPressed, which then finishes the
		// activity.
		if (popupView.getVisibility() == View.VISIBLE)
			popDonePressed(v);
		else
			onBackPressed();
	}

	public void filterBackPressed(View v)
	{
		filterView.setVisibility(View.GONE);
	}

	public void topButton(View v)
	{
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity instance forward and finishes
		// the activities above it, this one included.
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Restores the database helper if it has been cleared.
		if (dbr == null)
			dbr = new IGDatabase(NewEventsActivity.this, getString(R.string.database_name));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	public void filterBtnPressed(View v)
	{
		filterView.setVisibility(View.VISIBLE);
	}

	/**
	 * Toggles starred-only mode, swaps the toolbar star between white and gold, and refilters.
	 */
	public void myEventsPressed(View v)
	{
		if (myEventsShowing)
		{
			myEventsButton.setImageResource(R.drawable.white_star);
			myEventsShowing = false;
		}
		else
		{
			myEventsButton.setImageResource(R.drawable.gold_star);
			myEventsShowing = true;
		}

		doFiltering();
	}

	/**
	 * Appends the id to the comma-separated "myEvents" string, for example "4,7" becomes "4,7,12",
	 * or stores it alone when the string is empty, then records an analytics event.
	 */
	public void addEvent(String id)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NewEventsActivity.this);
		SharedPreferences.Editor editor = sharedPref.edit();

		String currentIds = sharedPref.getString("myEvents","");
		StringBuilder sb = new StringBuilder();

		if (currentIds != null && !currentIds.equalsIgnoreCase(""))
		{
			sb.append(currentIds).append("," + id);
		}
		else
		{
			sb.append(id);
		}

		editor.putString("myEvents", sb.toString());
		// commit writes synchronously, so later reads in doFiltering and getView see the new
		// string at once.
		editor.commit();

		final Tracker tracker = ((App) getApplication()).getDefaultTracker();
		tracker.send(new HitBuilders.EventBuilder().setCategory("add_to_my_events").setAction("add_to_my_events").build());
	}

	/**
	 * Rewrites the starred string without the given id, comparing whole entries
	 * case-insensitively, so removing "12" from "4,12,7" gives "4,7" and leaves an id such as "1"
	 * untouched.
	 */
	public void removeEvent(String id)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NewEventsActivity.this);
		SharedPreferences.Editor editor = sharedPref.edit();

		String currentIds = sharedPref.getString("myEvents","");
		StringBuilder sb = new StringBuilder();

		if (currentIds != null && !currentIds.equalsIgnoreCase(""))
		{
			// Rebuild the list without the removed id, matching whole entries only
			for (String s : currentIds.split(","))
			{
				if (s.equalsIgnoreCase(id))
					continue;

				// A separator is added only between kept entries, so no leading or trailing comma
				// appears; removing the last id stores an empty string.
				if (sb.length() > 0)
					sb.append(",");
				sb.append(s);
			}
		}

		editor.putString("myEvents", sb.toString());
		editor.commit();
	}

	public void popDonePressed(View v)
	{
		popupView.setVisibility(View.GONE);
	}

	/**
	 * Looks up the tapped event, then its stand by "standID", and asks whether to open MapActivity
	 * in high or low resolution, passing the stand's "Client" value as the "id" extra.
	 */
	public void viewOnMapPressed(View v)
	{
		String eid = ((Button) v).getTag().toString();

		Event e = dbr.getEventByID(eid);
		final String sid = e.get("standID");

		final Stand thisStand = dbr.getStandByID(sid);

		AlertDialog.Builder builder;
		// The Material alert theme is used only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(this);
		}

		builder.setTitle("View Map")
				.setMessage("Maps are prone to cause memory issues on certain phones")
				.setPositiveButton("View High-Resolution Map", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent(NewEventsActivity.this, MapActivity.class);
						intent.putExtra("isHiRes", true);
						intent.putExtra("id", thisStand.get("Client"));
						startActivity(intent);
					}
				})
				.setNegativeButton("View Low-Resolution Map", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent(NewEventsActivity.this, MapActivity.class);
						intent.putExtra("isHiRes", false);
						intent.putExtra("id", thisStand.get("Client"));
						startActivity(intent);
					}
				})
				.setIcon(null)
				.show();
	}

	/**
	 * Opens a calendar insert screen for the tapped event, logging an analytics event first.
	 */
	public void popAddCalPressed(View v)
	{
		String eid = ((Button) v).getTag().toString();

		Event e = dbr.getEventByID(eid);

		if (e != null) {
			final Tracker tracker = ((App) getApplication()).getDefaultTracker();
			tracker.send(new HitBuilders.EventBuilder().setCategory("add_to_my_calendar").setAction("add_to_my_calendar").build());

			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");

			Date start = new Date();
			Date end = new Date();
			// Date and start or end time are joined as "yyyy-MM-dd HH:mm:ss" and parsed in the
			// device's default time zone; if a parse fails, the times not yet parsed keep the
			// current moment.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			try {
				start = formatter.parse(e.get("date") + " " + e.get("timestart"));
				end = formatter.parse(e.get("date") + " " + e.get("timeend"));

			} catch (ParseException exception) {
				exception.printStackTrace();
			}

			intent.putExtra("beginTime", start.getTime());
			intent.putExtra("allDay", false);
			// A daily rule limited to one occurrence describes a single, non-repeating event.
			intent.putExtra("rrule", "FREQ=DAILY;COUNT=1");
			intent.putExtra("endTime", end.getTime());
			intent.putExtra("title", e.get("title"));
			String description = e.get("description");
			intent.putExtra("description", description.replace("\\n", "\n"));

			startActivity(intent);
		}
	}

	/**
	 * Binds events to list rows, reading each row's category from the database and its star state
	 * from the preferences at bind time.
	 */
	private class EventAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<Event> items;

		public EventAdapter(Context c, ArrayList<Event> items) {
			mContext = c;
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Replaces the backing list and redraws; the list is kept by reference, not copied.
		 */
		public void updateItems(ArrayList<Event> items) {

			this.items = items;
			notifyDataSetChanged();
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			// Rows are recycled, so the text, colours and listeners below are set again on each
			// bind rather than carried over.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.filter_list_item, null);
			}

			final Event e = items.get(position);

			if (e != null)
			{
				TextView name = (TextView) convertView.findViewById(R.id.titleTV);
				TextView time = (TextView) convertView.findViewById(R.id.timeTV);
				final TextView cat = (TextView) convertView.findViewById(R.id.catTV);
				View categoryStrip = convertView.findViewById(R.id.verticalDivider);

				final ImageView starButton = (ImageView) convertView.findViewById(R.id.rowStarButton);
				ImageView starButtonBackground = (ImageView) convertView.findViewById(R.id.rowStarButtonBackground);

				name.setTypeface(regularFont);
				time.setTypeface(regularFont);
				cat.setTypeface(regularFont);

				// Set event name
				name.setText(e.get("title"));

				// Set time
				time.setText(e.get("timestart").substring(0, 5) + " - " + e.get("timeend").substring(0, 5));

				// Set category
				if (dbr == null)
					dbr = new IGDatabase(NewEventsActivity.this, mContext.getString(R.string.database_name));

				EventCategory category = dbr.getCategory(e.get("category").trim());

				if (category != null)
				{
					cat.setText(category.get("categoryName"));

					int catcol = categoryColours.get(category.get("id"));
					String hexcolor = String.format("#%06X", (0xFFFFFF & catcol));
					categoryStrip.setBackgroundColor(Color.parseColor(hexcolor));
					cat.setTextColor(Color.parseColor(hexcolor));

					((GradientDrawable) starButtonBackground.getBackground().mutate()).setStroke(1, Color.parseColor(hexcolor));

					String hexcolor2 = String.format("#%06X", (0x26FFFFFF & catcol));
					convertView.setBackgroundColor(Color.parseColor(hexcolor2));
				}
				else
					convertView.setBackgroundColor(Color.WHITE);

				// Star button
				String currentIds = PreferenceManager.getDefaultSharedPreferences(NewEventsActivity.this).getString("myEvents","");
				boolean found = false;

				if (currentIds != null && !currentIds.equalsIgnoreCase(""))
				{
					String[] events = currentIds.split(",");
					for (String s : events)
					{
						if (s.equalsIgnoreCase(e.get("id")))
						{
							found = true;
							break;
						}
					}
				}

				if (found)
				{
					starButton.setImageDrawable(getResources().getDrawable(R.drawable.star_gold));
					// The tag records the star state for the click handler, "1" for starred and
					// "0" for not.
					starButton.setTag("1");
				}
				else
				{
					starButton.setImageDrawable(getResources().getDrawable(R.drawable.star_grey));
					starButton.setTag("0");
				}

				// The listener sits on the star's background view and toggles the tag, icon and
				// stored preference together without refiltering the list.
				starButtonBackground.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (starButton.getTag().toString().equalsIgnoreCase("0")) {
							starButton.setImageDrawable(getResources().getDrawable(R.drawable.star_gold));
							starButton.setTag("1");
							addEvent(e.get("id"));
						} else {
							starButton.setImageDrawable(getResources().getDrawable(R.drawable.star_grey));
							starButton.setTag("0");
							removeEvent(e.get("id"));
						}

					}
				});
			}

			return convertView;
		}
	}

	/**
	 * Feeds the category filter list, with an extra "All" row at position 0 ahead of the
	 * categories.
	 */
	private class FilterAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<EventCategory> items;

		public FilterAdapter(Context c, ArrayList<EventCategory> items) {
			mContext = c;
			this.items = items;
		}

		public int getCount() {
			// One more than the number of categories, for the "All" row.
			return items.size() + 1;
		}

		public Object getItem(int position) {
			if (position == 0)
				return null;
			else
				return items.get(position - 1);
		}

		public long getItemId(int position) {
			return position;
		}

		public void updateItems(ArrayList<EventCategory> items) {

			this.items = items;
			notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.filter_table_list_item, null);
			}

			TextView name = (TextView) convertView.findViewById(R.id.titleCatTV);
			name.setTypeface(regularFont);

			View categoryStrip = convertView.findViewById(R.id.catVerticalDivider);

			// The "All" row gets a white strip and background, which also clears colours left on a
			// recycled view.
			if (position == 0)
			{
				name.setText("All");
				categoryStrip.setBackgroundColor(Color.WHITE);
				convertView.setBackgroundColor(Color.WHITE);
			}
			else
			{
				EventCategory e = items.get(position - 1);

				if (e != null)
				{
					name.setText(e.get("categoryName"));

					int catcol = categoryColours.get(e.get("id"));
					String hexcolor = String.format("#%06X", (0xFFFFFF & catcol));
					categoryStrip.setBackgroundColor(Color.parseColor(hexcolor));

					String hexcolor2 = String.format("#%06X", (0x26FFFFFF & catcol));
					convertView.setBackgroundColor(Color.parseColor(hexcolor2));
				}
			}

			return convertView;
		}
	}
}
