/*
 * Wraps one row of the events table as text made of category, start time and title.
 */
package com.evdelor.android.ploughing2014;

import android.database.Cursor;

public class Event extends DBItem {
	
	public Event(String id, String tag, String name) {
		super("events");
	}
	
	public Event(Cursor row) {
		super("events", row);
	}
		
	@Override
	public String toString() {
		return get("category")+" - "+get("timestart") + " - " + get("title");
	}
}
