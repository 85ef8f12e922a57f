package com.evdelor.android.ploughing2014;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Raising this calls onUpgrade, which is empty, so existing tables stay as they are.
	 */
	private static final int DATABASE_VERSION = 1;
	public static DBHelper instance;

	/**
	 * Returns one shared instance. database_name takes effect only on the first call, and later
	 * calls get that first database whatever name they pass. The application context keeps an
	 * Activity from being held.
	 */
	public static synchronized DBHelper getHelper(Context context,
			String database_name) {
		if (instance == null)
			instance = new DBHelper(context.getApplicationContext(),
					database_name);
		return instance;
	}

	public DBHelper(Context context, String DATABASE_NAME) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs only when the database file does not exist yet.
		database.execSQL(STAND_TABLE_CREATE);
		database.execSQL(CATEGORY_TABLE_CREATE);
		database.execSQL(EVENT_TABLE_CREATE);
		database.execSQL(STANDCATEGORY_TABLE_CREATE);
	}

	// Method is called during an upgrade of the database
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		System.out.println("Mark: In open db");
		// Write-ahead logging lets reads proceed while a write is in progress.
		db.enableWriteAheadLogging();
	}

	/**
	 * Every column is text, so numbers are stored and compared as strings.
	 */
	private static final String STAND_TABLE_CREATE = "create table application (setting_id text, variable text, value text);";

	private static final String CATEGORY_TABLE_CREATE = "create table category (cat_id text, cat_parent_id text, cat_name text, cat_description text, orderid text,active text, cat_imagepanel text, cat_subtitletext text,cat_introcontent text, locatemeinclude text);";

	private static final String EVENT_TABLE_CREATE = "create table deal (id text, datestart text, dateend text, title text, description text, panelimage text, locationidlink text,status text);";

	private static final String STANDCATEGORY_TABLE_CREATE = "create table product (id text, catid text, package text, title text, cname text, address text, county text, country text, phone text,email text,description text,webaddress text,panelplaintext text,panelright text,latitude text,longitude text,arinclude text,active text,dateadded text,daterenew text,sponsortrue text,sponsorcarouselpic text,taxiSponsorTrue text, showcaseTrue text, webheader text, webfooter text, webcontent text, GID text, lastModified text, orderid text, url text, photosUpdated text, ARimage text);";

}
