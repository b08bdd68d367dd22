/*
 * Checks the push flow from StartActivity.Call on a Unity activity through GCMIntentService's
 * callbacks to the post of the registration ID to a RegistrationServer on loopback. Each test gets
 * a fresh server on a free port, writes its URL into Config.URL_NOTIFICATION before the activity
 * is built, and stops the server afterwards. run() plays Android's part by handling one intent in
 * the service and draining the loopers. start() chains StartActivity.Call with the service start
 * it caused. Results are read from GCMRegistrar's preferences, the server's map, toasts,
 * notifications and logs.
 */
package com.jalvolio.banca;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayerActivity;

import gameserver.RegistrationServer;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Same action as GCMRegistrar.REGISTRATION, which is package-private in another package, so
	 * the string is repeated here.
	 */
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private RegistrationServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = new RegistrationServer(0);
		Config.URL_NOTIFICATION = server.url();
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs GCMIntentService with the intent as Android would, then delivers what it broadcast. */
	private static void run(Intent intent) {
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void start() {
		StartActivity.Call(activity);
		// Robolectric records started services but does not run them, so the intent that Call
		// asked to start is popped here and delivered by hand.
		run(shadowOf(activity.getApplication()).getNextStartedService());
	}

	@Test
	public void firstStartPostsNewRegistrationToServer() {
		start();
		String regId = GCMRegistrar.getRegistrationId(activity);
		// GCMRegistrar returns "" when no ID is stored, so a non-empty ID shows the registration
		// intent was handled.
		assertNotEquals("", regId);
		// "001" is the UserID the test expects the app to post along with the ID.
		assertEquals(regId, server.regIdByUser().get("001"));
		assertEquals("sendSuccess", ShadowToast.getTextOfLatestToast());
		assertTrue(GCMRegistrar.isRegisteredOnServer(activity));
	}

	@Test
	public void laterStartPostsStoredIdAgain() {
		start();
		// Emptying the map shows that the ID checked below was posted by the second Call.
		server.regIdByUser().clear();
		StartActivity.Call(activity);
		// Null means the second Call started no registration service, yet the stored ID is still
		// expected on the server without any run().
		assertNull(shadowOf(activity.getApplication()).getNextStartedService());
		assertEquals(GCMRegistrar.getRegistrationId(activity), server.regIdByUser().get("001"));
	}

	@Test
	public void refusingOrMissingServerIsAFailure() throws Exception {
		// The body has no RegID, so RegistrationServer answers 400, and the test expects a null
		// result for that.
		assertNull(new ServerTask(server.url(), "UserID=001", "POST").execute().get());
		// Binding port 0 and closing the socket at once yields a port with nothing listening, so
		// the post is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			Config.URL_NOTIFICATION = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		}
		start();
		assertFalse(GCMRegistrar.isRegisteredOnServer(activity));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushMessageIsNotifiedAndShown() {
		// No start() here, so the message path is checked without any registration.
		StartActivity.Call(activity);
		run(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hello"));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals(Config.Title, notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Hello", notification.tickerText);
		assertEquals(R.drawable.app_icon, notification.icon);
		// Masking limits the check to the auto-cancel bit, so other flags may be set too.
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
		// getSavedIntent returns the Intent the PendingIntent was built from, so the tap's target
		// activity and flags can be checked.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());

		// Cleared so that the null check below sees only toasts from the second intent.
		ShadowToast.reset();
		// A RECEIVE intent without "message" is expected to replace notification 0 (still one, but
		// a new object) and show no toast.
		run(new Intent("com.google.android.c2dm.intent.RECEIVE"));
		assertEquals(1, shadowOf(manager).size());
		assertNotSame(notification, shadowOf(manager).getNotification(0));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unregisteredClearsServerFlagOnlyWhenSet() {
		start();
		Intent unregistered = new Intent(REGISTRATION).putExtra("unregistered", "true");
		// Without "registration_id", the base service takes the "unregistered" branch, stores ""
		// as the ID and calls onUnregistered.
		run(unregistered);
		assertFalse(GCMRegistrar.isRegisteredOnServer(activity));
		assertTrue(ShadowLog.getLogsForTag("GCMBaseIntentService").isEmpty());
		run(unregistered);
		// The first unregister ran while the server flag was set and logged nothing under this
		// tag; this second one finds the flag cleared and is expected to log the ignore message.
		assertEquals("Ignoring unregister callback", ShadowLog.getLogsForTag("GCMBaseIntentService").get(0).msg);
	}

	@Test
	public void registrationErrorIsShown() {
		StartActivity.Call(activity);
		// An "error" extra without the other two extras reaches onError, and its error ID is
		// expected as the toast.
		run(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals("SERVICE_NOT_AVAILABLE", ShadowToast.getTextOfLatestToast());
	}
}
