/*
 * Opens one shared SQLite database, and on first creation builds seven tables whose columns are
 * all text, then fills them from a bundled asset. SQLiteOpenHelper calls onCreate only when no
 * database exists, and runs it inside a transaction, so table creation and loadData succeed or
 * fail together. onOpen turns on write-ahead logging each time the database is opened. The version
 * stays 1, so onUpgrade is never invoked and an existing database keeps its first schema and data.
 */
package com.evdelor.android.ploughing2014;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Passed to the superclass, and raising it makes SQLiteOpenHelper call onUpgrade on existing
	 * databases, which does nothing here.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Set only by getHelper, whose synchronized lock stops two threads from each creating an
	 * instance.
	 */
	public static DBHelper instance;
	/**
	 * Kept so loadData can open the asset. getHelper passes the application context here.
	 */
	private final Context context;

	/**
	 * Returns one shared instance. databaseName takes effect only on the first call, and later
	 * calls get that first database whatever name they pass. The application context keeps an
	 * Activity from being held.
	 */
	public static synchronized DBHelper getHelper(Context context,
			String databaseName) {
		if (instance == null)
			instance = new DBHelper(context.getApplicationContext(),
					databaseName);
		return instance;
	}

	/**
	 * Public, so building a DBHelper directly skips the shared instance.
	 */
	public DBHelper(Context context, String databaseName) {
		super(context, databaseName, null, DATABASE_VERSION);
		this.context = context;
	}

	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase database) {
		// A RuntimeException from loadData leaves onCreate, so the creation transaction is not
		// committed and the next open runs onCreate again.
		database.execSQL(APPLICATION_TABLE_CREATE);
		database.execSQL(CATEGORY_TABLE_CREATE);
		database.execSQL(DEAL_TABLE_CREATE);
		database.execSQL(PRODUCT_TABLE_CREATE);
		// The table names events and categories match the types that Event and EventCategory pass
		// to DBItem.
		database.execSQL("create table events (id text, title text, description text, date text, timestart text, timeend text, category text, standID text, forceSlotPosition text);");
		database.execSQL("create table categories (id text, categoryName text);");
		database.execSQL("create table stands (id text, Client text, category text, Block text, Row text, Stands text, add1 text, add2 text, add3 text, county text, country text, email text, website text, tel text, zone text);");
		loadData(database);
	}

	/**
	 * Fills the show tables from assets/showdata.tsv: a "#table" line, a tab-separated header of
	 * column names, then one tab-separated row per line.
	 */
	private void loadData(SQLiteDatabase database) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				context.getAssets().open(DATA_FILE), "UTF-8"))) {
			// table and columns hold the current section, so the file must open a section with a
			// "#" line before any data row.
			String table = null;
			String[] columns = null;
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isEmpty())
					continue;
				if (line.startsWith("#")) {
					// For example, "#stands" sets table to "stands", and the very next line is
					// taken as that section's header.
					table = line.substring(1);
					columns = in.readLine().split("\t");
					continue;
				}
				// A limit of -1 keeps trailing empty fields, so "a\tb\t" gives three values a, b
				// and "" instead of two. Each row needs at least as many fields as the header, and
				// extra fields are ignored.
				String[] values = line.split("\t", -1);
				ContentValues cv = new ContentValues();
				for (int i = 0; i < columns.length; i++)
					cv.put(columns[i], values[i]);
				// insert returns -1 on failure instead of throwing, and the result is not checked,
				// so a rejected row is skipped.
				database.insert(table, null, cv);
			}
		} catch (IOException e) {
			// Turned into an unchecked exception so it can leave onCreate, which declares no
			// checked exceptions.
			throw new RuntimeException("Cannot read " + DATA_FILE, e);
		}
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
		// Write-ahead logging lets reads run while a write is in progress, and it is set again on
		// every open.
		db.enableWriteAheadLogging();
	}

	private static final String DATA_FILE = "showdata.tsv";

	private static final String APPLICATION_TABLE_CREATE = "create table application (setting_id text, variable text, value text);";

	private static final String CATEGORY_TABLE_CREATE = "create table category (cat_id text, cat_parent_id text, cat_name text, cat_description text, orderid text,active text, cat_imagepanel text, cat_subtitletext text,cat_introcontent text, locatemeinclude text);";

	private static final String DEAL_TABLE_CREATE = "create table deal (id text, datestart text, dateend text, title text, description text, panelimage text, locationidlink text,status text);";

	private static final String PRODUCT_TABLE_CREATE = "create table product (id text, catid text, package text, title text, cname text, address text, county text, country text, phone text,email text,description text,webaddress text,panelplaintext text,panelright text,latitude text,longitude text,arinclude text,active text,dateadded text,daterenew text,sponsortrue text,sponsorcarouselpic text,taxiSponsorTrue text, showcaseTrue text, webheader text, webfooter text, webcontent text, GID text, lastModified text, orderid text, url text, photosUpdated text, ARimage text);";

}
