package com.evdelor.android.ploughing2014;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Reads the show's events, categories and stands through the shared DBHelper.
 */
public class IGDatabase {

	private final DBHelper helper;

	public IGDatabase(Context context, String databaseName) {
		helper = DBHelper.getHelper(context, databaseName);
	}

	private Cursor query(String table, String selection, String[] args, String orderBy) {
		// Asked for on every query, so it reopens after close().
		SQLiteDatabase db = helper.getReadableDatabase();
		return db.query(table, null, selection, args, null, null, orderBy);
	}

	private ArrayList<Event> events(String selection, String[] args) {
		ArrayList<Event> list = new ArrayList<>();
		try (Cursor c = query("events", selection, args, "timestart")) {
			while (c.moveToNext())
				list.add(new Event(c));
		}
		return list;
	}

	public ArrayList<Event> getEvents(String date) {
		return events("date = ?", new String[] { date });
	}

	public ArrayList<Event> getEventsForDateAndCategory(String date, String categoryId) {
		return events("date = ? and category = ?", new String[] { date, categoryId });
	}

	public Event getEventByID(String id) {
		ArrayList<Event> list = events("id = ?", new String[] { id });
		return list.isEmpty() ? null : list.get(0);
	}

	public ArrayList<EventCategory> getEventCategorys() {
		ArrayList<EventCategory> list = new ArrayList<>();
		try (Cursor c = query("categories", null, null, "cast(id as integer)")) {
			while (c.moveToNext())
				list.add(new EventCategory(c));
		}
		return list;
	}

	public EventCategory getCategory(String id) {
		try (Cursor c = query("categories", "id = ?", new String[] { id }, null)) {
			return c.moveToFirst() ? new EventCategory(c) : null;
		}
	}

	private ArrayList<Stand> stands(String selection, String[] args) {
		ArrayList<Stand> list = new ArrayList<>();
		try (Cursor c = query("stands", selection, args, "Client collate nocase")) {
			while (c.moveToNext())
				list.add(new Stand(c));
		}
		return list;
	}

	public ArrayList<Stand> getStands() {
		return stands(null, null);
	}

	public Stand getStandByClient(String client) {
		ArrayList<Stand> list = stands("Client = ?", new String[] { client });
		return list.isEmpty() ? null : list.get(0);
	}

	public Stand getStandByID(String id) {
		ArrayList<Stand> list = stands("id = ?", new String[] { id });
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Closes the shared connection; the next query opens it again.
	 */
	public void close() {
		helper.close();
	}
}
