/*
 * Shows the details of one stand, looked up by the client name passed in the launching intent's
 * "id" extra, and turns its contact fields into tappable actions. onCreate reads the stand from
 * the database, then fills each detail TextView or hides it with GONE when its value is missing or
 * empty, so only fields the stand has appear. Click listeners capture the field values, or read
 * the stand field at tap time, to open a web search, an email chooser, a browser or a phone call.
 * viewMap asks for a map resolution before opening MapActivity for the same client, and each
 * resume sends an analytics screen view.
 */
package com.evdelor.android.ploughing2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

public class StandForm extends Activity {
	TextView descr;
	Stand stand;
	List<Tab> data;
	ImageView pic;
	Typeface fnt;
	RelativeLayout llView;
	int expanded = -1;
	private String web;
	ScrollView sv;
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Obtain the shared Tracker instance.
		App application = (App) getApplication();
		// Fetched here, before onResume runs, since onResume uses it on every return to the
		// screen.
		mTracker = application.getDefaultTracker();

		Bundle extras = getIntent().getExtras();
		// StandsList puts the chosen Client name here, so the lookup below is by that name.
		String id = extras.getString("id");
		setContentView(R.layout.product_form);
		llView = (RelativeLayout) findViewById(R.id.linearLayout1);
		IGDatabase dbr = new IGDatabase(this, getString(R.string.database_name));
		// Kept as a field because the phone and map listeners read it again when tapped, after
		// onCreate has returned.
		stand = dbr.getStandByClient(id);
		// A NullPointerException anywhere in this setup ends it at that point; views not yet
		// reached keep their layout state and the screen still opens.
		try {
			
			descr = (TextView) findViewById(R.id.description);
			
			String client = stand.get("Client");
			// Category and client name are shown only when the Client value exists; both views are
			// hidden together otherwise.
			if (client != null) {
				TextView category = (TextView) findViewById(R.id.description2);
				category.setText(Html.fromHtml("   Category: ")
						+ stand.get("category"));
			} else {
				findViewById(R.id.description2).setVisibility(View.GONE);
			}
			if (client != null)
				descr.setText(Html.fromHtml("              ") + stand.get("Client"));
			else
				descr.setVisibility(View.GONE);
			
			TextView block = (TextView) findViewById(R.id.description3);
			String blocklet = stand.get("Block");
			if(blocklet!=null){
			block.setText(Html.fromHtml("   Block: ") + blocklet);
			block.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			}
			else	block.setVisibility(View.GONE);
			
			TextView row = (TextView) findViewById(R.id.description4);
			String rn = stand.get("Row");
			if(rn!=null){
			row.setText(Html.fromHtml("   Row: ") + rn);
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			}
			else	row.setVisibility(View.GONE);
			
			TextView stands = (TextView) findViewById(R.id.description5);
			String sn = stand.get("Stands");
			if(sn!=null){
			stands.setText(Html.fromHtml("   Stand: ") + sn);
			stands.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			}
			else	stands.setVisibility(View.GONE);
			
			
			TextView address = (TextView) findViewById(R.id.description6);
			// Captured as finals so the click listener below can rebuild the search query from
			// them.
			final String add1 = stand.get("add1");
			final String add2 = stand.get("add2");
			final String add3 = stand.get("add3");
			final String county = stand.get("county");
			final String country = stand.get("country");
			// The address view appears only when the first street line is non-empty; the other
			// parts cannot show without it.
			if (add1 != null && !add1.equalsIgnoreCase("")) {
				address.setText(Html.fromHtml("   Address: ") + add1);
				address.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Search query is built from the street lines only, joined with ", "
						String addressadd = "";
						if (add1 != null && !add1.equalsIgnoreCase("")) {
							addressadd += add1;
						}
						if (add2 != null && !add2.equalsIgnoreCase("")) {
							addressadd += ", " + add2;
						}
						if (add3 != null && !add3.equalsIgnoreCase("")) {
							addressadd += ", " + add3;
						}

						// Uri.encode escapes spaces and commas, so add1 "Main St" and add3 "Town"
						// give the query Main%20St%2C%20Town after #q=.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://www.google.com/#q=" + Uri.encode(addressadd)));
						startActivity(intent);

					}
				});
			} else
				address.setVisibility(View.GONE);

			// These appends run even when the view was hidden above, and unlike the search query
			// they add county and country; add1 "Main St", empty add2 and add3, and county "Kent"
			// give text ending "Main St, Kent".
			if (add2 != null && !add2.equalsIgnoreCase(""))
				address.setText(address.getText() + ", " + add2);
			if (add3 != null && !add3.equalsIgnoreCase(""))
				address.setText(address.getText() + ", " + add3);
			if (county != null && !county.equalsIgnoreCase(""))
				address.setText(address.getText() + ", " + county);
			if (country != null && !country.equalsIgnoreCase(""))
				address.setText(address.getText() + ", " + country);

			TextView email = (TextView) findViewById(R.id.description7);

			final String email1 = stand.get("email");
			// Emptiness is tested here by length rather than by comparing with an empty string,
			// with the same effect.
			if (email1 != null && email1.length() > 0) {

				email.setText("Email: " + email1);
				email.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// ACTION_SEND with EXTRA_EMAIL as a one-element array prefills the
						// recipient; createChooser makes the user pick the mail app each time.
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("text/html");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email1 });
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "MainActivity 2013");
						emailIntent.putExtra(Intent.EXTRA_TEXT, "");
						startActivity(Intent.createChooser(emailIntent, "Send Email"));
					}
				});
			} else
				email.setVisibility(View.GONE);

			TextView website = (TextView) findViewById(R.id.description8);

			final String website1 = stand.get("website");
			if (website1 != null && website1.length() > 0) {
				website.setText("Website: " + website1);
				website.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String url=website1;
						if(!website1.startsWith("http://") && !website1.startsWith("https://"))
					    url = "http://" + url;
						
						 Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								 .parse(url));  
								         startActivity(intent); 
					}
				});
			} else
				website.setVisibility(View.GONE);
			TextView phone = (TextView) findViewById(R.id.description9);
			final String phone1 = stand.get("tel");
			// Hidden first and shown again only for a non-empty number, so the phone view is
			// hidden by default whatever the layout sets.
			phone.setVisibility(View.GONE);
			if (phone1 != null && !phone1.equalsIgnoreCase("")) {
				phone.setVisibility(View.VISIBLE);
				phone.setText(Html.fromHtml("   Phone: ") + stand.get("tel"));
				phone.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// ACTION_CALL places the call at once rather than opening the dialer,
						// which Android allows only with the CALL_PHONE permission; the number is
						// read again from the stand and trimmed at tap time.
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:"+stand.get("tel").trim()));
						startActivity(callIntent);

					}
				});
			} else
				phone.setVisibility(View.GONE);
		} catch (NullPointerException e) {
			System.out.println("Null");

		}
	}

	@Override
	protected void onResume() {
		// Runs on every return to the screen, so each visit sends one screen view under the name
		// set just before it.
		super.onResume();
		
		// Set screen name.
		mTracker.setScreenName("Stand Page");

		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	
	public void backButton(View v){
		onBackPressed();
	}
	public void onStart(){
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public void topButton(View v){
		Intent intent = new Intent(this,MainActivity.class);
		// CLEAR_TOP finishes the activities above MainActivity in the task when one is there, so
		// this screen and the list are removed instead of kept below a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(intent);
	}
	
	public void viewMap(View v){
		AlertDialog.Builder b2 = null;
		// From Lollipop the Material alert theme is applied explicitly; older versions use the
		// default dialog theme.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{  
			b2 = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);       
		 } else {
			 b2 = new AlertDialog.Builder(this);      
		 }
		 // Both buttons open MapActivity for this stand's Client name and differ only in the
		 // isHiRes extra; the positive button asks for high resolution.
		 b2.setTitle("View Map").setMessage("Maps are prone to cause memory issues on certain phones").setPositiveButton("View High-Resolution Map", new DialogInterface.OnClickListener() {  
			 public void onClick(DialogInterface dialog, int which) { 
				 Intent secondAct = new Intent(StandForm.this, MapActivity.class);  
				 secondAct.putExtra("isHiRes", true);				  	  	  
				 secondAct.putExtra("id", stand.get("Client"));    
				 startActivity(secondAct); 
			 }  
		 }).setNegativeButton("View Low-Resolution Map", new DialogInterface.OnClickListener() {  
			 public void onClick(DialogInterface dialog, int which) {   
				 Intent secondAct = new Intent(StandForm.this, MapActivity.class);  	  	  
				 secondAct.putExtra("isHiRes", false);				  	  	  
				 secondAct.putExtra("id", stand.get("Client"));    
				 startActivity(secondAct); 
			 }  
		 }).setIcon(null).show();
	}
	
}
