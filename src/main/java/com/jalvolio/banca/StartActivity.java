/*
 * Provides static entry points, callable without an instance, that first check GCM support and
 * register a toast receiver. If no registration ID is stored yet, they start GCM registration. If
 * an ID is already stored, they post it again with the user ID to the notification endpoint. A new
 * registration continues in GCMIntentService.onRegistered, which posts the ID once GCM delivers
 * it.
 */
package com.jalvolio.banca;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.util.concurrent.ExecutionException;

public class StartActivity extends Activity {
	AsyncTask<Void,Void,Void> gcmRegisterTask;
	Button sendBtn;
	
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	        
	  }
	  
	  public static void Call(Activity pActivity) {
		try {
			xuLyDangKyGCMServer(pActivity);
		} catch (Exception ex){}
	  }
	  
	  public static void xuLyDangKyGCMServer(Activity pActivity) {
	      
		try {
			// checkDevice and checkManifest throw when the device or the manifest cannot use GCM,
			// and the outer catch then ends the call without any message.
			GCMRegistrar.checkDevice(pActivity);
			GCMRegistrar.checkManifest(pActivity);
			// The receiver is registered before registration starts, so result and error texts
			// that GCMIntentService broadcasts can reach it as toasts.
			pActivity.registerReceiver(handleMessageReceiver,new IntentFilter("AppDev-Intent")); 
			final String regId = GCMRegistrar.getRegistrationId(pActivity);

			if (regId.equals("")) // Kiem tra regid rong -> Dang ki android
			{
				GCMRegistrar.register(pActivity, Config.SenderID);
			} else // Da dki
			{
				String urlParameters = String.format("RegID=%s&UserID=%s", regId, Config.UserID);
				try {
					ServerTask notiTask = new ServerTask(Config.URL_NOTIFICATION, urlParameters,"POST");
					// get() blocks the calling thread until the POST completes; its result is
					// discarded here, unlike in onRegistered.
					notiTask.execute().get();
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {}
			}
		  } catch (Exception ex){}
	  }
	  
	  public static BroadcastReceiver handleMessageReceiver =new BroadcastReceiver() {
	        
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	// A failed post or a message without text sends null, which is not shown.
		    	String message = intent.getStringExtra("MESAGE");
		    	if (message != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		    }
	  };
	  
}
