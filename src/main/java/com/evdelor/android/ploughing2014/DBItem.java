/*
 * Keeps one row of named string values in a ContentValues, filled field by field or copied from a
 * Cursor's current row, with type naming the table in messages. get turns a fixed set of HTML
 * entities back into characters and cleans stray characters before returning a value.
 */
package com.evdelor.android.ploughing2014;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.UnsupportedEncodingException;

public class DBItem {
	
	/**
	 * Keys are column names, and set replaces any earlier value for the same key.
	 */
	private ContentValues cv = new ContentValues();
	private String type;
	
	public void set(String fieldName, String value) {
		cv.put(fieldName, value);
	}
	
	public String get(String fieldName) {
		if (cv.containsKey(fieldName)) {	
			// A NULL column reads as null, like a missing field.
			String value = cv.getAsString(fieldName);
			if (value == null)
				return null;
			String field = this.decodeEnt(value);
			// replacement characters become pound signs, stray Â characters are dropped
			field = field.replaceAll("\uFFFD", "£");
			field = field.replaceAll("Â","");
			return field;
		} else {
			// A missing key is logged and gives null, so callers that join get results into text
			// show "null".
			System.err.println("Requesting non-existing field: " + fieldName + " from " + type);
			return null;
		}
		
	}
	
	public String toUtf(String x){
	    byte[] bytes = null;
	    if(x==null || x.isEmpty()){
	        return new String();
	    }
	    try {
	        bytes = x.getBytes("UTF8");
	    } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	    }
	    return new String(bytes);
	}
	
	public DBItem(String type){
		this.type = type;
	}
	
	public DBItem(String type, Cursor row) {
		this.type = type;
		// Copies every column of the cursor's current row, so the cursor must already be on a row.
		// A NULL column is stored as null.
		for (int i=0; i < row.getColumnCount(); i++) {
			set(row.getColumnName(i), row.getString(i));
		}
	}
	
	/**
	 * &amp; is replaced after the other entities, so "&amp;lt;" becomes "&lt;", not "<".
	 */
	protected String decodeEnt(String encodedString) {
		return encodedString.replace("&lt;", "<").replace("&gt;",">").replace("&quot;","\"").replace("&apos;","'").replace("&amp;","&").replace("&#39;","'").replace("&pound;","£").replace("\u0092", "'");
	}
	
	public String getType(){
		return type;
	}
	
}
