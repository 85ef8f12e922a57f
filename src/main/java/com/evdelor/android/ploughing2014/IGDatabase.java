package com.evdelor.android.ploughing2014;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.function.Function;

/**
 * Reads the show's events, categories and stands through the shared DBHelper.
 */
public class IGDatabase {

	private final DBHelper helper;

	public IGDatabase(Context context, String databaseName) {
		helper = DBHelper.getHelper(context, databaseName);
	}

	/** The rows of a table that match, each read by row. */
	private <T> ArrayList<T> list(String table, String selection, String[] args, String orderBy, Function<Cursor, T> row) {
		ArrayList<T> list = new ArrayList<>();
		// The database is asked for on every query, so it reopens after close().
		try (Cursor c = helper.getReadableDatabase().query(table, null, selection, args, null, null, orderBy)) {
			while (c.moveToNext())
				list.add(row.apply(c));
		}
		return list;
	}

	private static <T> T first(ArrayList<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	private ArrayList<Event> events(String selection, String[] args) {
		return list("events", selection, args, "timestart", Event::new);
	}

	public ArrayList<Event> getEvents(String date) {
		return events("date = ?", new String[] { date });
	}

	public ArrayList<Event> getEventsForDateAndCategory(String date, String categoryId) {
		return events("date = ? and category = ?", new String[] { date, categoryId });
	}

	public Event getEventByID(String id) {
		return first(events("id = ?", new String[] { id }));
	}

	public ArrayList<EventCategory> getEventCategorys() {
		return list("categories", null, null, "cast(id as integer)", EventCategory::new);
	}

	public EventCategory getCategory(String id) {
		return first(list("categories", "id = ?", new String[] { id }, null, EventCategory::new));
	}

	private ArrayList<Stand> stands(String selection, String[] args) {
		return list("stands", selection, args, "Client collate nocase", Stand::new);
	}

	public ArrayList<Stand> getStands() {
		return stands(null, null);
	}

	public Stand getStandByClient(String client) {
		return first(stands("Client = ?", new String[] { client }));
	}

	public Stand getStandByID(String id) {
		return first(stands("id = ?", new String[] { id }));
	}

	/**
	 * Closes the shared connection; the next query opens it again.
	 */
	public void close() {
		helper.close();
	}
}
