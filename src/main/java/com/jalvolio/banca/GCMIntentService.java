/*
 * Handles GCM callbacks. On registration it posts the new registration ID and the configured user
 * ID to the notification endpoint and waits for the result. It then records whether the server
 * accepted the ID and broadcasts the result text. A pushed message is broadcast as text and also
 * shown as a system notification that opens the Unity activity. Unregistration only clears the
 * on-server flag, and errors are broadcast as text.
 */
package com.jalvolio.banca;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.ExecutionException;

public class GCMIntentService extends GCMBaseIntentService
{
	public GCMIntentService() {
		// StartActivity registers with the same Config.SenderID, so both sides use one sender.
		super(Config.SenderID);
	}
	
	
	@SuppressLint("ShowToast")
	@Override
	protected void onRegistered(Context context, String resultsRegID)
	{
		String results = "";
		String urlParameters = String.format("RegID=%s&UserID=%s", resultsRegID, Config.UserID);
		
		try
		{
			ServerTask notiTask = new ServerTask(Config.URL_NOTIFICATION, urlParameters, "POST");
			// get() blocks this callback until the POST finishes, so results holds the task's own
			// outcome rather than an empty placeholder.
			results =  notiTask.execute().get();
		}
		catch (InterruptedException e)
		{
			results = e.toString();
		}
		catch (ExecutionException e)
		{
			results = e.toString();
		}
		
		// Only an exact "sendSuccess" marks the device as registered on the server. An exception
		// text or an empty string gives false, and a null result gives false without throwing
		// because equals is called on the literal.
		GCMRegistrar.setRegisteredOnServer(context, "sendSuccess".equals(results));
		ServerTask.displayMessage(context, results);
	}

	@Override
	protected void onUnregistered(Context context, String results)
	{
		if (GCMRegistrar.isRegisteredOnServer(context))
		{
			GCMRegistrar.setRegisteredOnServer(context, false);
		}
		else
		{
			Log.i("GCMBaseIntentService", "Ignoring unregister callback");
		}
	}

	@Override
	protected void onError(Context context, String errMessage)
	{
		ServerTask.displayMessage(context, errMessage);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		ServerTask.displayMessage(context, message);
		generateNotification(context, message);
	}
	
	private void generateNotification(Context context, String message)
	{
		try
		{	
			long when = System.currentTimeMillis();
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notification = new Notification();
			try {
				Resources res = context.getResources();
				// getIdentifier looks the icon up by name at runtime and returns 0 when the
				// package has no drawable named app_icon.
				int icon =  res.getIdentifier("app_icon", "drawable", Config.packageName);
				notification.icon = icon;
			} catch (Exception ex){}
			notification.tickerText = message;
			notification.when = when;
			String title = Config.Title;
			Intent notificationIntent = new Intent(context, UnityPlayerActivity.class);
			
			// CLEAR_TOP together with SINGLE_TOP brings an existing instance of the activity
			// forward instead of stacking a new one.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			notification.setLatestEventInfo(context, title, message,intent);
		
			// Play default notification sound
			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notification.sound = alarmSound;
			// Auto-cancel removes the notification once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// The notification ID is always 0, so each new message replaces the previous
			// notification instead of adding another.
			notificationManager.notify(0, notification);
		} catch (Exception ex){}
		
	}
}
