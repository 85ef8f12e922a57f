/*
 * Shows a contact page where the tag of each pressed button picks one action in btnPressed: tags
 * "0" and "7" place a phone call and the other tags open an email composer addressed to one fixed
 * address. A call needs the CALL_PHONE runtime permission, and without it a press only asks for
 * the permission and returns, so the user must press again after granting it. An email screen
 * opens only when some app can handle it, and only then is an analytics event sent. Screen views
 * go to the analytics tracker, which onCreate fetches and every onResume uses.
 */
package com.evdelor.android.ploughing2014;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ContactActivity extends Activity {
	
	/**
	 * Set in onCreate, which always runs before onResume and before any button press, so the
	 * methods that use it see it already filled.
	 */
	private Tracker mTracker;

	/**
	 * Request code for the call permission.
	 */
	final static int CALL = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		
		((Button) findViewById(R.id.btn0)).setTransformationMethod(null);
		((Button) findViewById(R.id.btn1)).setTransformationMethod(null);
		((Button) findViewById(R.id.btn2)).setTransformationMethod(null);
		((Button) findViewById(R.id.btn3)).setTransformationMethod(null);
		((Button) findViewById(R.id.btn4)).setTransformationMethod(null);
		((Button) findViewById(R.id.btn5)).setTransformationMethod(null);
		((Button) findViewById(R.id.btn6)).setTransformationMethod(null);
		((Button) findViewById(R.id.btn7)).setTransformationMethod(null);
		((Button) findViewById(R.id.btn8)).setTransformationMethod(null);
		
		// get the tracker
		mTracker = ((App) getApplication()).getDefaultTracker();
	}
	
	public void backButton(View view) {

		// Takes a View so it fits a click-handler signature, and the view is unused.
		onBackPressed();
	}

	public void topButton(View view) {
		Intent i = new Intent(ContactActivity.this, MainActivity.class);
		// If MainActivity is already in the task, CLEAR_TOP closes every activity above it,
		// including this page, instead of stacking a new copy on top.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// set screen name
		mTracker.setScreenName("Contact Page");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	public void btnPressed(View view) {
	
		// The view must be a Button whose tag is a String. Tags from "0" to "8" match a branch,
		// compared without regard to case, and any other tag does nothing.
		String tag = (String) ((Button) view).getTag();
		
		if (tag.equalsIgnoreCase("0")) {
			
			// The check comes before the call intent because ACTION_CALL dials at once and needs
			// CALL_PHONE. When the permission is missing, the method returns without calling.
			if (ActivityCompat.checkSelfPermission(this,
			                Manifest.permission.CALL_PHONE)
			        != PackageManager.PERMISSION_GRANTED) {
				askForPermission(Manifest.permission.CALL_PHONE, CALL);
				return;
			}
				
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:0100000000"));
			try {
				// Any exception from starting the call is only printed, so a failed call has no
				// visible effect for the user.
				startActivity(callIntent);
			} catch (Exception e) {				
				e.printStackTrace();
			}
		}

		else if (tag.equalsIgnoreCase("1")) {

			Intent intent = new Intent(Intent.ACTION_SENDTO);
			// A bare mailto: URI limits the chooser to email apps, and the recipient goes in
			// EXTRA_EMAIL.
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@contact.example" });
			intent.putExtra(Intent.EXTRA_SUBJECT, "");
			// start Activity
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
				// Send Analytics
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("email_sent")
				.setAction("email_sent")
				.build());
			}
		}

		else if (tag.equalsIgnoreCase("2")) {

			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "tickets@contact.example" });
			intent.putExtra(Intent.EXTRA_SUBJECT, "");
			// start Activity
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
				// Send Analytics
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("email_sent")
				.setAction("email_sent")
				.build());
			}
		}

		else if (tag.equalsIgnoreCase("3")) {
			
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "exhibition@contact.example" });
			intent.putExtra(Intent.EXTRA_SUBJECT, "");
			// start Activity
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
				// Send Analytics
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("email_sent")
				.setAction("email_sent")
				.build());
			}
		}

		else if (tag.equalsIgnoreCase("4")) {
			
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "furrow@contact.example" });
			intent.putExtra(Intent.EXTRA_SUBJECT, "");
			// start Activity
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
				// Send Analytics
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("email_sent")
				.setAction("email_sent")
				.build());
			}
		}

		else if (tag.equalsIgnoreCase("5")) {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "media@contact.example" });
			intent.putExtra(Intent.EXTRA_SUBJECT, "");
			// start Activity
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
				// Send Analytics
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("email_sent")
				.setAction("email_sent")
				.build());
			}
		}

		else if (tag.equalsIgnoreCase("6")) {
			
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "press@contact.example" });
			intent.putExtra(Intent.EXTRA_SUBJECT, "");
			// start Activity
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
				// Send Analytics
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("email_sent")
				.setAction("email_sent")
				.build());
			}
		}

		else if (tag.equalsIgnoreCase("7")) {	
					
			// Same permission gate and call flow as tag "0", with a different number.
			if (ActivityCompat.checkSelfPermission(this,
			                Manifest.permission.CALL_PHONE)
			        != PackageManager.PERMISSION_GRANTED) {
				askForPermission(Manifest.permission.CALL_PHONE, CALL);
				return;
			}

			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:0100000001"));
			// start Activity
			try {
				startActivity(callIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		else if (tag.equalsIgnoreCase("8")) {
			
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "subs@magazine.example" });
			intent.putExtra(Intent.EXTRA_SUBJECT, "");
			// start Activity
			if (intent.resolveActivity(getPackageManager()) != null) {
				
				startActivity(intent);
				// Send Analytics
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("email_sent")
				.setAction("email_sent")
				.build());
			}
		}
	}
	
	private void askForPermission(String permission, int requestCode) {
		// If the permission is already granted, only a toast is shown and nothing is requested.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
	            //This is called if user has denied the permission before
	            //In this case the permission is just asked again
	            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);

	        } else {

	            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
	        }
	    } else {
	        Toast.makeText(this, permission + " is already granted.", Toast.LENGTH_SHORT).show();
	    }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    // Results for CALL are taken here without any action, so a grant does not place the call
	    // that was held back. Other request codes go to the superclass.
	    switch (requestCode) {

	    // The grant result is not acted on.
	    case CALL:
	        return;

	    default:
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}
	
}
