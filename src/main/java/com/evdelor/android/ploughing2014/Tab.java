package com.evdelor.android.ploughing2014;

import android.database.Cursor;

/**
 * Both constructors bind the item to the "tab" table; the title one stores its title, the cursor
 * one fills it from a row.
 */
public class Tab extends DBItem {
			
	public Tab(String title){
		super("tab");
		set("title", title);
	}
	
	public Tab(Cursor cursor){
		super("tab",cursor);
	}
}
