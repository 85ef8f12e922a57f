/*
 * A row of the stands table, read from a cursor through DBItem.
 */
package com.evdelor.android.ploughing2014;

import android.database.Cursor;

public class Stand extends DBItem {

	public Stand(Cursor row) {
		super("stands", row);
	}
}
