/*
 * Holds one article's fields as public values so it can travel between Android components in a
 * Parcel. The Parcel constructor reads the fields in exactly the order writeToParcel writes them,
 * and the framework rebuilds instances through CREATOR.
 */
package com.evdelor.android.ploughing2014;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Article implements Parcelable{

	// fields
	public String title;
	public String by;
	public int premium;
	public String cst;
	public String section;
	public String caption;
	public String image;
	public String thumbimage;
	public String cbody;
	public String date;
	public int prodid;
	public ArrayList<String> adsoptions;
	public String link;

	// constructor
	public Article(String title, String by, int premium, String cst,
			String section, String caption, String image, String thumbimage,
			String cbody, String date, int prodid,
			ArrayList<String> adsoptions, String link) {
		this.title = title;
		this.by = by;
		this.premium = premium;
		this.cst = cst;
		this.section = section;
		this.caption = caption;
		this.image = image;
		this.thumbimage = thumbimage;
		this.cbody = cbody;
		this.date = date;
		this.prodid = prodid;
		this.adsoptions = adsoptions;
		this.link = link;
	}

	public Article() {
		// empty constructor
	}

	// constructor from parcel
	public Article(Parcel in) {
		// Each read must match writeToParcel in position and type, so a new field has to be added
		// at the same place in both methods or every later field is read wrongly.
		this.title = in.readString();
		this.by = in.readString();
		this.premium = in.readInt();
		this.cst = in.readString();
		this.section = in.readString();
		this.caption = in.readString();
		this.image = in.readString();
		this.thumbimage = in.readString();
		this.cbody = in.readString();
		this.date = in.readString();
		this.prodid = in.readInt();
		// A null class loader is enough because the list holds Strings, which a Parcel restores
		// without loading any class.
		this.adsoptions = in.readArrayList(null);
		this.link = in.readString();
	}

	@Override
	public int describeContents() {
		// No field holds a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// write to parcel
		dest.writeString(title);
		dest.writeString(by);
		dest.writeInt(premium);
		dest.writeString(cst);
		dest.writeString(section);
		dest.writeString(caption);
		dest.writeString(image);
		dest.writeString(thumbimage);
		dest.writeString(cbody);
		dest.writeString(date);
		dest.writeInt(prodid);
		dest.writeList(adsoptions);
		dest.writeString(link);
		
	}

	// creator
	public static Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
		public Article createFromParcel(Parcel in) {
			return new Article(in);
		}

		public Article[] newArray(int size) {
			return new Article[size];
		}
	};
}
