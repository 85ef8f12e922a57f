/*
 * Wraps one row of the categories table, shown as its categoryName column.
 */
package com.evdelor.android.ploughing2014;

import android.database.Cursor;

public class EventCategory extends DBItem {
	
	public EventCategory(String id, String tag, String name) {
		super("categories");
	}
	
	public EventCategory(Cursor row) {
		super("categories", row);
	}
		
	@Override
	public String toString() {
		return get("categoryName");
	}
}
