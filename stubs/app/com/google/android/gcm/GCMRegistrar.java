// Stand-in for Google's GCM client library and for the push service behind it, which can't be had
// here. Its state lives in the app's SharedPreferences; register() plays the push service and hands
// the app's GCMIntentService a new random registration ID.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String REG_ID = "regId";
	private static final String ON_SERVER = "onServer";

	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8");
		}
	}

	public static void checkManifest(Context context) {
		try {
			context.getPackageManager().getServiceInfo(service(context), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("The manifest declares no service " + e.getMessage());
		}
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(REG_ID, "");
	}

	/**
	 * Unlike the GCM library, which asks Google's push service and waits for its reply, this
	 * ignores the sender IDs and starts the app's own GCMIntentService directly with a random UUID
	 * as the registration ID.
	 */
	public static void register(Context context, String... senderIds) {
		context.startService(new Intent(REGISTRATION).setComponent(service(context))
				.putExtra("registration_id", UUID.randomUUID().toString()));
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(REG_ID, regId).commit();
	}

	private static ComponentName service(Context context) {
		return new ComponentName(context, context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
