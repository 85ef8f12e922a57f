/*
 * Draws a three-day event timetable as a grid of buttons, with one column per event category and
 * each button placed and sized by its start and end times relative to 07:00. The user's saved
 * event IDs are kept per day as comma-separated strings in the default SharedPreferences under
 * myEvents1, myEvents2 and myEvents3. onCreate loads them into matching lists, and the popup's
 * add/remove button rewrites them. The fields currDate (day 1–3) and whichEvents (1 = saved only,
 * 2 = everything in the database) decide what setupEvents draws, and each switch calls clearEvents
 * first so old columns are detached before new ones are added. Tapping an event button reloads
 * that event by the button's id, fills the popup and fades in the dim overlay.
 */
package com.evdelor.android.ploughing2014;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen state lives in these fields and is rebuilt by setupEvents whenever the day or the mode
 * changes; categories must be loaded before any call to setupEvents.
 */
public class PlanVisitActivity extends Activity {

    /**
     * Filled once by setupEventCategorys; list order gives both the cat1, cat2, ... label each
     * name goes to and the column index used for horizontal offset and colour in setupEvents.
     */
    private List<EventCategory> categories;
    /**
     * setupEvents replaces this with a fresh list for every category column, so after a call it
     * holds only the buttons of the last column it processed.
     */
    private List<Button> buttons;
    /**
     * Every column layout added to the grid container, kept so clearEvents can detach each one
     * from its parent before a redraw.
     */
    private List<RelativeLayout> currentEventsLayouts;

    /**
     * Saved events for days 1, 2 and 3; the suffix matches the currDate value and the preference
     * key the list is stored under.
     */
    private List<Event> myEvents1;
    private List<Event> myEvents2;
    private List<Event> myEvents3;


    /**
     * Overlay holding the popup; the done handler and the event buttons test whether it is GONE to
     * decide between showing and fading it out.
     */
    private RelativeLayout dimView;

    private ScrollView mainScroll;
    /**
     * Scrolls of mainScroll2 and mainScroll are copied onto horizScroll and verticScroll by
     * listeners set in onCreate.
     */
    private HorizontalScrollView mainScroll2;
    private HorizontalScrollView horizScroll;
    private ScrollView verticScroll;

    private Button popAddCal;
    private Button popAddEvents;
    private Button doneButton;
    private TextView popTitle;
    private TextView popDesc;
    private TextView popTime;

    /**
     * 1, 2 or 3 for the three days; the day-picking if chains leave the date string empty for any
     * other value.
     */
    private int currDate;
    /**
     * 1 draws only the saved events for currDate, 2 draws every event the database returns for the
     * date; starts at 2.
     */
    private int whichEvents;

    private Button myEvents;
    private Button allEvents;

    /**
     * The event shown in the popup, set when an event button is tapped; while it is null the
     * popup's calendar and add/remove buttons only close the popup.
     */
    private Event currEvent;

    /**
     * Both maps are keyed by event id and recreated for each category column: the first holds the
     * event's overlap count as a string, the second the events it overlaps.
     */
    Map<String, String> dictOfOverlappingEvents = new HashMap<>();
    HashMap<String, List<Event>> dictOfOverlappingEventIDs = new HashMap<>();

    private Tracker mTracker;

    /**
     * Loads saved IDs, builds the day-1 grid in all-events mode, then wires the popup buttons, the
     * mode buttons and the analytics tracker.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_visit);

        currDate = 1;
        whichEvents = 2;

        myEvents1 = new ArrayList<>();
        myEvents2 = new ArrayList<>();
        myEvents3 = new ArrayList<>();

        // Each day's saved IDs come back as one string such as "5,12,7"; an absent key gives "",
        // meaning nothing saved.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PlanVisitActivity.this);
        String m1 = sharedPreferences.getString("myEvents1", "");
        String m2 = sharedPreferences.getString("myEvents2", "");
        String m3 = sharedPreferences.getString("myEvents3", "");

        System.out.println("Events 1 " + m1);

        IGDatabase db = new IGDatabase(this, getString(R.string.database_name));

        // Each ID is looked up and any ID with no matching event (null) is skipped, so "5,99" with
        // no event 99 loads only event 5; the same pattern repeats for days 2 and 3.
        if (m1 != null && !m1.equalsIgnoreCase("")) {
            String[] ids = m1.split(",");
            for (String s : ids) {
                Event event = db.getEventByID(s);
                if (event != null) {
                    myEvents1.add(event);
                }
            }
        }

        if (m2 != null && !m2.equalsIgnoreCase("")) {
            String[] ids = m2.split(",");
            for (String s : ids) {
                Event event = db.getEventByID(s);
                if (event != null) {
                    myEvents2.add(event);
                }
            }
        }

        if (m3 != null && !m3.equalsIgnoreCase("")) {
            String[] ids = m3.split(",");
            for (String s : ids) {
                Event event = db.getEventByID(s);
                if (event != null) {
                    myEvents3.add(event);
                }
            }
        }

        // All three lists are filled before the database is closed.
        db.close();

        //Segmented group
        SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.segmented2);
        segmented.setTintColor(getResources().getColor(R.color.ploughingred));

        mainScroll = (ScrollView) findViewById(R.id.mainscrollView);
        mainScroll2 = (HorizontalScrollView) findViewById(R.id.mainscrollView2);
        // Copies the main horizontal scroll offset onto horizScroll; horizScroll is assigned a few
        // lines below, within onCreate, before any scroll can be delivered.
        mainScroll2
                .getViewTreeObserver()
                .addOnScrollChangedListener(
                        new ViewTreeObserver.OnScrollChangedListener() {
                            @Override
                            public void onScrollChanged() {
                                int horizScrollX = mainScroll2.getScrollX();
                                horizScroll.scrollTo(horizScrollX, horizScroll.getScrollY());
                            }
                        });
        // Copies the main vertical scroll offset onto verticScroll, keeping its x as it is.
        mainScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int verticScrollY = mainScroll.getScrollY();
                verticScroll.scrollTo(verticScroll.getScrollX(), verticScrollY);
            }
        });
        horizScroll = (HorizontalScrollView) findViewById(R.id.horizScrollView);
        // Returning true consumes every touch, so this view cannot be scrolled by hand and moves
        // only through the listener on mainScroll2.
        horizScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        verticScroll = (ScrollView) findViewById(R.id.verticScrollView);
        // Same touch blocking for verticScroll, which moves only with mainScroll.
        verticScroll.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Categories must come first because setupEvents loops over them; the date passed matches
        // the starting currDate of 1.
        setupEventCategorys("2016-09-20");
        setupEvents("2016-09-20");

        //The popup
        popDesc = (TextView) findViewById(R.id.popDesc);
        popTitle = (TextView) findViewById(R.id.popTitle);
        popTime = (TextView) findViewById(R.id.popTime);
        dimView = (RelativeLayout) findViewById(R.id.dim_view);
        popAddCal = (Button) findViewById(R.id.popAddCal);
        // Opens a calendar edit screen prefilled with the current event, then closes the popup
        // through the done handler.
        popAddCal.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if(currEvent != null) {
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setType("vnd.android.cursor.item/event");

                    // If either parse fails the matching time stays at the moment the click
                    // happened, since these defaults are only replaced on success.
                    Date start = new Date();
                    Date end = new Date();
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        // The date and time fields are joined with a space to fit the pattern, so
                        // a timestart of "10:30:00" becomes "<date> 10:30:00".
                        start = format.parse(currEvent.get("date") + " " + currEvent.get("timestart"));
                        end = format.parse(currEvent.get("date") + " " + currEvent.get("timeend"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    long startTime = start.getTime();
                    long endTime = end.getTime();

                    intent.putExtra("beginTime", startTime);
                    intent.putExtra("allDay", false);
                    intent.putExtra("rrule", "FREQ=DAILY;COUNT=1");
                    intent.putExtra("endTime", endTime);
                    intent.putExtra("title", currEvent.get("title"));
                    // Literal backslash-n pairs stored in the text become real line breaks in the
                    // calendar description.
                    intent.putExtra("description", currEvent.get("description").replace("\\n", "\n"));
                    startActivity(intent);
                }

                // Reusing the done handler fades the overlay out, since it is visible while the
                // popup is shown.
                doneButton.callOnClick();
            }
        });
        popAddEvents = (Button) findViewById(R.id.popAddEvents);
        // Toggles the shown event in the saved list of the day named by the event's own date
        // field, then writes the same change to SharedPreferences.
        popAddEvents.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(currEvent != null) {
                    String date = currEvent.get("date");
                    String id = currEvent.get("id");

                    //First date
                    if(date.equalsIgnoreCase("2016-09-20")) {

                        // Membership is tested by case-insensitive id match; a null list is
                        // replaced with an empty one so the add path below can use it.
                        boolean isin = false;
                        if(myEvents1 != null) {
                            for(Event event : myEvents1) {
                                if(event.get("id").equalsIgnoreCase(id)) {
                                    isin = true;
                                    break;
                                }
                            }
                        } else {
                            myEvents1 = new ArrayList<>();
                        }

                        if(isin) {
                            //If already in list, then remove it
                            for(int index = 0; index < myEvents1.size(); index++) {
                                if(myEvents1.get(index).get("id").equalsIgnoreCase(currEvent.get("id"))) {
                                    myEvents1.remove(index);
                                    break;
                                }
                            }

                            //Update shared preferences
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PlanVisitActivity.this);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            String m1 = sharedPreferences.getString("myEvents1", "");
                            StringBuilder sb = new StringBuilder();

                            // Whole entries equal to the ID are dropped and the rest joined with
                            // commas. For example, "5,12" with 12 removed gives "5", "12,2" with 2
                            // removed gives "12", and "5" alone with 5 removed gives "".
                            if(m1 != null && !m1.equalsIgnoreCase("")) {
                                for(String s : m1.split(",")) {
                                    if(s.equalsIgnoreCase(currEvent.get("id"))) continue;
                                    if(sb.length() > 0) sb.append(",");
                                    sb.append(s);
                                }
                            }

                            editor.putString("myEvents1", sb.toString());
                            // commit writes the preferences synchronously before the handler
                            // continues.
                            editor.commit();

                        } else {
                            //If not in list, then add it
                            myEvents1.add(currEvent);
                            //Update shared preferences
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PlanVisitActivity.this);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            String m1 = sharedPreferences.getString("myEvents1", "");
                            StringBuilder sb = new StringBuilder();

                            // Appends the ID to what is stored: "5,12" plus 7 gives "5,12,7", and
                            // an empty value gives just "7".
                            if(m1 != null && !m1.equalsIgnoreCase("")) {
                                sb.append(m1);
                                sb.append("," + currEvent.get("id"));
                            } else {
                                sb.append(currEvent.get("id"));
                            }

                            editor.putString("myEvents1", sb.toString());
                            editor.commit();

                            Toast.makeText(getApplicationContext(), "Event Added to My Events", Toast.LENGTH_SHORT).show();
                        }
                    } else if(date.equalsIgnoreCase("2016-09-21")) {
                        boolean isin = false;
                        if(myEvents2 != null) {
                            for(Event event : myEvents2) {
                                if(event.get("id").equalsIgnoreCase(id)) {
                                    isin = true;
                                    break;
                                }
                            }
                        } else {
                            myEvents2 = new ArrayList<>();
                        }

                        if(isin) {
                            //If already in list, then remove it
                            for(int index = 0; index < myEvents2.size(); index++) {
                                if(myEvents2.get(index).get("id").equalsIgnoreCase(currEvent.get("id"))) {
                                    myEvents2.remove(index);
                                    break;
                                }
                            }

                            //Update shared preferences
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PlanVisitActivity.this);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            String m2 = sharedPreferences.getString("myEvents2", "");
                            StringBuilder sb = new StringBuilder();

                            // Same whole-entry filtering as day 1: "4,9" with 9 removed gives "4".
                            if(m2 != null && !m2.equalsIgnoreCase("")) {
                                for(String s : m2.split(",")) {
                                    if(s.equalsIgnoreCase(currEvent.get("id"))) continue;
                                    if(sb.length() > 0) sb.append(",");
                                    sb.append(s);
                                }
                            }

                            editor.putString("myEvents2", sb.toString());
                            editor.commit();
                        } else {
                            //If not in list, then add it
                            myEvents2.add(currEvent);

                            //Update shared preferences
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PlanVisitActivity.this);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            String m2 = sharedPreferences.getString("myEvents2", "");
                            StringBuilder sb = new StringBuilder();

                            if(m2 != null && !m2.equalsIgnoreCase("")) {
                                sb.append(m2);
                                sb.append("," + currEvent.get("id"));
                            } else {
                                sb.append(currEvent.get("id"));
                            }

                            editor.putString("myEvents2", sb.toString());
                            editor.commit();

                            Toast.makeText(getApplicationContext(), "Event Added to My Events", Toast.LENGTH_SHORT).show();
                        }
                    } else if(date.equalsIgnoreCase("2016-09-22")) {

                        boolean isin = false;
                        if(myEvents3 != null) {
                            for(Event event : myEvents3) {
                                if(event.get("id").equalsIgnoreCase(id)) {
                                    isin = true;
                                    break;
                                }
                            }
                        } else {
                            myEvents3 = new ArrayList<>();
                        }

                        if(isin) {
                            //If already in list, then remove it
                            for(int index = 0; index < myEvents3.size(); index++) {
                                if(myEvents3.get(index).get("id").equalsIgnoreCase(currEvent.get("id"))) {
                                    myEvents3.remove(index);
                                    break;
                                }
                            }

                            //Update shared preferences
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PlanVisitActivity.this);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            String m3 = sharedPreferences.getString("myEvents3", "");
                            StringBuilder sb = new StringBuilder();

                            if(m3 != null && !m3.equalsIgnoreCase("")) {
                                for(String s : m3.split(",")) {
                                    if(s.equalsIgnoreCase(currEvent.get("id"))) continue;
                                    if(sb.length() > 0) sb.append(",");
                                    sb.append(s);
                                }
                            }

                            editor.putString("myEvents3", sb.toString());
                            editor.commit();
                        } else {
                            //If not in list, then add it
                            myEvents3.add(currEvent);

                            //Update shared preferences
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PlanVisitActivity.this);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            String m3 = sharedPreferences.getString("myEvents3", "");
                            StringBuilder sb = new StringBuilder();

                            if(m3 != null && !m3.equalsIgnoreCase("")) {
                                sb.append(m3);
                                sb.append("," + currEvent.get("id"));
                            } else {
                                sb.append(currEvent.get("id"));
                            }

                            editor.putString("myEvents3", sb.toString());
                            editor.commit();

                            Toast.makeText(getApplicationContext(), "Event Added to My Events", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Flips the label to match the new state; after a removal the current day and
                    // mode are redrawn so the grid reflects the change, for example dropping the
                    // event in saved-only mode.
                    if(popAddEvents.getText().toString().equalsIgnoreCase("Add to my events")) {
                        popAddEvents.setText("Remove from my events");
                    } else {
                        popAddEvents.setText("Add to my events");
                        preSetupEvents();
                    }
                }

                // Closes the popup in every case, including when currEvent is null.
                doneButton.callOnClick();
            }
        });
        doneButton = (Button) findViewById(R.id.popDone);
        // If the overlay is hidden it is shown at once; otherwise its alpha animates to 0 over 300
        // ms and it is set to GONE when the animation ends, leaving alpha at 0 until an event tap
        // resets it.
        doneButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(dimView.getVisibility() == View.GONE)
                    dimView.setVisibility(View.VISIBLE);
                else {
                    dimView.animate()
                            .alpha(0f)
                            .setDuration(300)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    dimView.setVisibility(View.GONE);
                                }
                            });
                }
            }
        });

        //Buttons
        myEvents = (Button) findViewById(R.id.btn_1);
        // Switches to saved-only mode if not already in it: red strip colour, old columns removed,
        // then the current day redrawn.
        myEvents.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(whichEvents != 1) {
                    horizScroll.setBackgroundColor(getResources().getColor(R.color.ploughingred));
                    clearEvents();

                    String date = "";
                    if(currDate == 1)
                        date = "2016-09-20";
                    else if(currDate == 2)
                        date = "2016-09-21";
                    else if(currDate == 3)
                        date = "2016-09-22";

                    // Must be set before setupEvents, which reads whichEvents to choose between
                    // the saved lists and the database.
                    whichEvents = 1;
                    setupEvents(date);
                }
            }
        });
        allEvents = (Button) findViewById(R.id.btn_2);
        // Switches to all-events mode if not already in it, with a dark grey strip and a redraw of
        // the current day from the database.
        allEvents.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(whichEvents != 2) {
                    horizScroll.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                    clearEvents();

                    String date = "";
                    if(currDate == 1)
                        date = "2016-09-20";
                    else if(currDate == 2)
                        date = "2016-09-21";
                    else if(currDate == 3)
                        date = "2016-09-22";

                    whichEvents = 2;
                    setupEvents(date);
                }

            }
        });

        // Fetched last in onCreate; onResume runs afterwards and uses it.
        mTracker = ((App) getApplication()).getDefaultTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen-view hit is sent on every resume, not only on first creation.
        mTracker.setScreenName("Plan Visit Page");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Reads all categories into the field and writes each name into the layout label whose id is
     * "cat" plus the 1-based index, looked up by name at runtime; index 0 goes to cat1, and a
     * category with no such label (null view) is skipped.
     */
    private void setupEventCategorys(String date) {

        IGDatabase db = new IGDatabase(this, getString(R.string.database_name));

        //get all the event categorys
        categories = db.getEventCategorys();

        for (int i = 0; i < categories.size(); i++) {

            EventCategory currCat = categories.get(i);

            TextView tv = (TextView) findViewById(getResources().getIdentifier("cat" + (i + 1), "id", getPackageName()));

            if(tv != null)
                tv.setText(currCat.get("categoryName"));
        }

        db.close();
    }

    /**
     * Builds one absolutely positioned column per category, with a button per event, then narrows
     * overlapping buttons so they sit side by side; the date argument is only used in all-events
     * mode, while saved-only mode filters the currDate list by the event's category field.
     */
    private void setupEvents(String date) {

        if(currentEventsLayouts == null)
            currentEventsLayouts = new ArrayList<>();

        if(buttons == null)
            buttons = new ArrayList<>();

        IGDatabase db = new IGDatabase(this, getString(R.string.database_name));

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.layal);

        for (int i = 0; i < categories.size(); i++) {

            // Per-column reset: overlap data and the button list only describe the column being
            // built.
            buttons = new ArrayList<>();
            dictOfOverlappingEvents = new HashMap<>();
            dictOfOverlappingEventIDs = new HashMap<>();

            EventCategory currCat = categories.get(i);

            List<Event> events = null;

            if(whichEvents == 1) {
                //Add myEvents to list

                if(currDate == 1) {
                    events = new ArrayList<>();
                    if(myEvents1 != null) {
                        for(Event event : myEvents1) {
                            if(event.get("category").equalsIgnoreCase(currCat.get("id"))) {
                                events.add(event);
                            }
                        }
                    }
                } else if(currDate == 2) {
                    events = new ArrayList<>();
                    if(myEvents2 != null) {
                        for(Event event : myEvents2) {
                            if(event.get("category").equalsIgnoreCase(currCat.get("id"))) {
                                events.add(event);
                            }
                        }
                    }
                } else if(currDate == 3) {
                    events = new ArrayList<>();
                    if(myEvents3 != null) {
                        for(Event event : myEvents3) {
                            if(event.get("category").equalsIgnoreCase(currCat.get("id"))) {
                                events.add(event);
                            }
                        }
                    }
                }
            } else {
                // All-events mode queries by the date argument and the category id.
                events = db.getEventsForDateAndCategory(date, currCat.get("id"));
            }

            // A null result from the database is treated as an empty column.
            if(events == null) {
                events = new ArrayList<>();
            }

            // Column geometry in dp converted to pixels with rounding: width 196 dp, left offset
            // 64 + 200 × i dp; at density 2 column 1 is 392 px wide at a 528 px margin.
            RelativeLayout layout = new RelativeLayout(this);
            final float scale = getApplicationContext().getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams((int) (196 * scale + 0.5f), ViewGroup.LayoutParams.WRAP_CONTENT);
            rllp.setMargins((int) (64 * scale + 0.5f) + (int) (i*200*scale + 0.5f), 0, 0, 0);
            layout.setLayoutParams(rllp);

            for (int j = 0; j < events.size(); j++) {

                Event currEvent = events.get(j);

                Button eventButton = new Button(this);

                // Each parse can fail and leave its default of the current time; the arithmetic
                // below then uses those defaults.
                Date start7AM = new Date();
                Date startEvent = new Date();
                Date endEvent = new Date();
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    start7AM = format.parse(currEvent.get("date") + " " + "07:00:00");
                    startEvent = format.parse(currEvent.get("date") + " " + currEvent.get("timestart"));
                    endEvent = format.parse(currEvent.get("date") + " " + currEvent.get("timeend"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Top offset is minutes after 07:00 plus 1, times 1.666667; a 09:30 start gives
                // 151 minutes and a topMarg of 251.
                long difference = (startEvent.getTime() - start7AM.getTime())/(60*1000) + 1;
                double ratio = 1.666667;
                int topMarg = (int) (difference * ratio);

                // Height is duration in minutes minus 2, times the same ratio, then scaled by
                // density; 10:00–11:00 gives 58 minutes, an eventSpan of 96, and 192 px at density
                // 2.
                long eventTime = (endEvent.getTime() - startEvent.getTime())/(60*1000) - 2;
                int eventSpan = (int) (eventTime * ratio);
                float height = eventSpan * scale;
                int h = (int) (height + 0.5f);

                RelativeLayout.LayoutParams rllp2 = new RelativeLayout.LayoutParams((int) (188 * scale + 0.5f), h);
                // The top margin adds 40 dp above the 07:00 position; the left margin of 4 is in
                // raw pixels, not scaled.
                rllp2.setMargins(4, (int) (40*scale + 0.5f) + (int) (topMarg*scale + 0.5f), 0, 0);
                eventButton.setLayoutParams(rllp2);
                eventButton.setTextColor(getResources().getColor(android.R.color.white));
                eventButton.setText(currEvent.get("title"));
                // The button's view id carries the event id so the click handler and the overlap
                // pass can load the event again; the id must be an integer string or
                // Integer.valueOf throws.
                eventButton.setId(Integer.valueOf(currEvent.get("id")));
                eventButton.setGravity(Gravity.LEFT);
                eventButton.setGravity(Gravity.TOP);

                // Reloads the event by button id into currEvent, fills the popup, chooses the
                // add/remove label by checking the currDate saved list, and fades the overlay from
                // alpha 0 to 1 over 300 ms if it is hidden.
                eventButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Button clicked = (Button) v;

                        IGDatabase db = new IGDatabase(PlanVisitActivity.this, getString(R.string.database_name));
                        PlanVisitActivity.this.currEvent = db.getEventByID("" + clicked.getId());
                        db.close();
                        popTitle.setText(PlanVisitActivity.this.currEvent.get("title").replace("\\n", "\n"));
                        popDesc.setText(PlanVisitActivity.this.currEvent.get("description").replace("\\n", "\n"));
                        popTime.setText(PlanVisitActivity.this.currEvent.get("timestart") + " - " + PlanVisitActivity.this.currEvent.get("timeend"));

                        //If not in myEvents, show button as "Add to my events", otherwise "Remove from my events"
                        List<Event> myEvents = null;
                        if(currDate == 1) {
                            myEvents = myEvents1;
                        } else if(currDate == 2) {
                            myEvents = myEvents2;
                        } else if(currDate == 3) {
                            myEvents = myEvents3;
                        }

                        boolean isin = false;
                        if(myEvents != null) {
                            for(Event event : myEvents) {
                                if(event.get("id").equalsIgnoreCase(PlanVisitActivity.this.currEvent.get("id"))) {
                                    isin = true;
                                    break;
                                }
                            }
                        }

                        if(isin)
                            popAddEvents.setText("Remove from my events");
                        else
                            popAddEvents.setText("Add to my events");

                        // Alpha is reset to 0 before showing because the done handler's fade
                        // leaves it at 0.
                        if(dimView.getVisibility() == View.GONE) {
                            dimView.setAlpha(0f);
                            dimView.setVisibility(View.VISIBLE);
                            dimView.animate()
                                    .alpha(1f)
                                    .setDuration(300)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            dimView.setVisibility(View.VISIBLE);
                                        }
                                    });
                        }
                    }
                });

                // Colour cycles by column index mod 5, so columns 0 and 5 both get red; each case
                // picks the drawable call that the running API level supports.
                switch (i%5) {
                    case 0:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            eventButton.setBackground(getResources().getDrawable(R.drawable.redbtn, getTheme()));
                        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            eventButton.setBackground(getResources().getDrawable(R.drawable.redbtn));
                        } else {
                            eventButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.redbtn));
                        }
                        eventButton.setTextColor(getResources().getColorStateList(R.color.red_color));
                        break;
                    case 1:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            eventButton.setBackground(getResources().getDrawable(R.drawable.yellowbtn, getTheme()));
                        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            eventButton.setBackground(getResources().getDrawable(R.drawable.yellowbtn));
                        } else {
                            eventButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellowbtn));
                        }
                        eventButton.setTextColor(getResources().getColorStateList(R.color.yellow_color));
                        break;
                    case 2:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            eventButton.setBackground(getResources().getDrawable(R.drawable.bluebtn, getTheme()));
                        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            eventButton.setBackground(getResources().getDrawable(R.drawable.bluebtn));
                        } else {
                            eventButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bluebtn));
                        }
                        eventButton.setTextColor(getResources().getColorStateList(R.color.blue_color));
                        break;
                    case 3:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            eventButton.setBackground(getResources().getDrawable(R.drawable.purplebtn, getTheme()));
                        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            eventButton.setBackground(getResources().getDrawable(R.drawable.purplebtn));
                        } else {
                            eventButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.purplebtn));
                        }
                        eventButton.setTextColor(getResources().getColorStateList(R.color.purple_color));
                        break;
                    case 4:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            eventButton.setBackground(getResources().getDrawable(R.drawable.greenbtn, getTheme()));
                        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            eventButton.setBackground(getResources().getDrawable(R.drawable.greenbtn));
                        } else {
                            eventButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.greenbtn));
                        }
                        eventButton.setTextColor(getResources().getColorStateList(R.color.green_color));
                        break;
                    default:
                        break;
                }


                //Count how many other events overlap this one
                int move = 0;

                // Counts the other events in this column whose time ranges overlap this one; with
                // A 10–11, B 10:30–11:30 and C 11–12, A and C each get 1 and B gets 2, because C
                // starts exactly when A ends.
                List<Event> alreadyOverlaps = new ArrayList<>();
                for (int k = 0; k < events.size(); k++) {
                    Event ce = events.get(k);

                    if(!ce.get("id").equalsIgnoreCase(currEvent.get("id")) && checkIfOverlap(currEvent.get("date") + " " + currEvent.get("timestart"), currEvent.get("date") + " " + currEvent.get("timeend"), ce.get("date") + " " + ce.get("timestart"), ce.get("date") + " " + ce.get("timeend"))) {
                            move++;
                            alreadyOverlaps.add(ce);
                    }
                }

                dictOfOverlappingEvents.put(currEvent.get("id"), String.valueOf(move));
                dictOfOverlappingEventIDs.put(currEvent.get("id"), alreadyOverlaps);

                System.out.println("Event overlaps: " + move);

                layout.addView(eventButton);
                buttons.add(eventButton);
            }

            // Second pass, run once all overlap counts of the column are known; each event is read
            // back from the database by its button id.
            for(Button btn : buttons) {
                System.out.println("Tag : " + btn.getId());
                Event ev = db.getEventByID(String.valueOf(btn.getId()));

                int move = Integer.valueOf(dictOfOverlappingEvents.get(ev.get("id")));

                // overlapMove starts at 1 if the event overlaps two or more others and gains 1 for
                // each overlapping event that itself overlaps two or more; above 1 the button
                // takes a third of its width, otherwise half.
                if(move > 0) {
                    int overlapMove = 0;
                    if(move > 1)
                        overlapMove = 1;

                    List<Event> evs = dictOfOverlappingEventIDs.get(ev.get("id"));
                    for(Event f : evs) {
                        int forForce = Integer.valueOf(dictOfOverlappingEvents.get(f.get("id")));
                        if(forForce > 1)
                            overlapMove++;
                    }
                    // forceSlotPosition must parse as an integer; it picks which third or half the
                    // button moves into.
                    int forceSlot = Integer.parseInt(ev.get("forceSlotPosition"));
                    // Thirds: slot 2 shifts right by one third, slot 3 and any value of 0 or less
                    // by two thirds, slot 1 and other positive values stay left; a 376 px button
                    // in slot 2 moves 125 px and becomes 123 px wide.
                    if(overlapMove > 1) {
                        int newMargin = 0;
                        if (forceSlot > 0) {
                            if (forceSlot == 2)
                                newMargin = (btn.getLayoutParams().width) / 3;
                            else if (forceSlot == 3)
                                newMargin = (2 * btn.getLayoutParams().width) / 3;
                        } else
                            newMargin = 2 * (btn.getLayoutParams().width) / 3;

                        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) btn
                                .getLayoutParams();
                        llp.setMargins(llp.leftMargin + newMargin, llp.topMargin,
                                llp.rightMargin, llp.bottomMargin);
                        llp.width = (llp.width / 3) - 2;
                        btn.setLayoutParams(llp);
                    } else {
                        int newMargin = 0;
                        if (forceSlot > 0) {
                            if (forceSlot == 2 || forceSlot == 3)
                                newMargin = btn.getLayoutParams().width / 2;
                        } else
                            newMargin = btn.getLayoutParams().width / 2;

                        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) btn
                                .getLayoutParams();
                        llp.setMargins(llp.leftMargin + newMargin, llp.topMargin,
                                llp.rightMargin, llp.bottomMargin);
                        llp.width = (llp.width / 2) - 2;
                        btn.setLayoutParams(llp);
                    }
                }
            }

            // Only columns with at least one event are added to the grid and tracked for later
            // removal.
            if(events != null && events.size() > 0) {
                rl.addView(layout);
                rl.requestLayout();
                currentEventsLayouts.add(layout);
            }
        }

        db.close();
    }

    /**
     * Behaves exactly like the system back action.
     */
    public void backButton(View v) {
        onBackPressed();
    }

    /**
     * Two ranges overlap only when each starts strictly before the other ends, so ranges that just
     * touch, such as 10–11 and 11–12, do not overlap; any unparsable string makes the result
     * false.
     */
    private boolean checkIfOverlap(String s1, String e1, String s2, String e2) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date startTime1 = null;
        Date endTime1 = null;
        Date startTime2 = null;
        Date endTime2 = null;
        try {
            startTime1 = format.parse(s1);
            endTime1 = format.parse(e1);
            startTime2 = format.parse(s2);
            endTime2 = format.parse(e2);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        if (startTime1.before(endTime2) && startTime2.before(endTime1))
            return true;

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_plan_visit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns to MainActivity; FLAG_ACTIVITY_CLEAR_TOP closes the activities above it when it is
     * already in the task.
     */
    public void topButton(View v) {

        Intent home = new Intent(this, MainActivity.class);
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home);
    }

    /**
     * Redraws only when a different day is picked; currDate is set before setupEvents because the
     * saved-only filter and the event click handler both read it.
     */
    public void sept20(View v) {
        if(currDate != 1) {
            clearEvents();

            currDate = 1;
            setupEvents("2016-09-20");
        }
    }

    public void sept21(View v) {
        if(currDate != 2) {
            clearEvents();

            currDate = 2;
            setupEvents("2016-09-21");
        }
    }

    public void sept22(View v) {
        if(currDate != 3) {
            clearEvents();

            currDate = 3;
            setupEvents("2016-09-22");
        }
    }

    /**
     * Detaches every tracked column from its parent and empties the tracking lists; the overlap
     * maps are left alone because setupEvents recreates them per column.
     */
    public void clearEvents() {
        if(currentEventsLayouts != null) {
            for(RelativeLayout rl : currentEventsLayouts) {
                ((ViewGroup) rl.getParent()).removeView(rl);
            }
            currentEventsLayouts.clear();
        }

        if(buttons != null)
            buttons.clear();
    }

    /**
     * Redraws the current day in the current mode, mapping currDate 1–3 to its date string; it is
     * used after a removal from the saved list.
     */
    public void preSetupEvents() {
        clearEvents();

        String date = "";
        if(currDate == 1)
            date = "2016-09-20";
        else if(currDate == 2)
            date = "2016-09-21";
        else if(currDate == 3)
            date = "2016-09-22";

        setupEvents(date);
    }

}
