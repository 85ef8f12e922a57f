/*
 * Robolectric tests for the contact screen. The email button must start nothing while no app
 * handles mailto, then send a SENDTO to the office address once one is registered; both the screen
 * view and the send are logged under the Tracker tag. The call button must first ask for
 * CALL_PHONE and dial only once that permission is granted.
 */
package com.evdelor.android.ploughing2014;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

	private ActivityController<ContactActivity> controller;
	private ContactActivity activity;

	@Before
	public void setUp() {
		// DBHelper keeps one shared instance, so clearing it makes each test build a helper for
		// its own Robolectric application.
		DBHelper.instance = null;
		// The first Tracker log is asserted to be this screen's view, so log lines from earlier
		// tests must be cleared first.
		ShadowLog.clear();
		controller = Robolectric.buildActivity(ContactActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.close();
	}

	@Test
	public void emailButtonWritesToItsOfficeAndTellsTheTracker() {
		assertEquals("Contact Page {type=screenview}", ShadowLog.getLogsForTag("Tracker").get(0).msg);
		activity.findViewById(R.id.btn1).performClick();
		// With no app to resolve the intent, the click starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "mail.app";
		mailApp.activityInfo.name = "mail.app.Compose";
		// Registers a mail app for an empty mailto SENDTO, so the second click finds a handler.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
		activity.findViewById(R.id.btn1).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals(Uri.parse("mailto:"), sent.getData());
		assertArrayEquals(new String[] {"info@contact.example"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(1).msg.contains("category=email_sent"));
	}

	@Test
	public void callButtonAsksForCallPermissionThenCalls() {
		activity.findViewById(R.id.btn0).performClick();
		assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// The permission request is recorded as a started activity with this action, so it is
		// consumed before checking that no call began.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Once the permission is granted, the same click dials the number straight away.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		activity.findViewById(R.id.btn0).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:0100000000"), call.getData());
	}
}
