/*
 * Receives GCM push messages and either posts a system notification or forwards the message to the
 * running app. It uses the "isUp" flag, a serialized string in the "myLocalData" preferences, to
 * decide which. When the flag is "0" or missing, it posts a notification that opens MainActivity
 * with a "pn" extra, which defaults to "0". Otherwise it sends a "pushnotifrcvd" broadcast
 * carrying the message and, when present, "pn".
 */
package com.ixvimex.popcorntrivia;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.ixvimex.popcorntrivia.Utilities.ObjectSerializer;
import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;

public class PushNotificationService extends GcmListenerService {

	private NotificationManager mNotificationManager;
	/**
	 * A fixed ID means each new notification replaces the previous one instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;

	public PushNotificationService() {
	}

	@Override
	public void onMessageReceived(String from, Bundle data) {

		String message = data.getString("message");
		
		String pn = data.getString("pn");

		 Log.v("PT", "GOT PUSH! YAY....... " + message);
		 

		Bundle _extras = new Bundle();
		if (pn !=null)
		  _extras.putString("pn", pn);
		else
			_extras.putString("pn", "0");
		
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent;

		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.putExtras(_extras);
		// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the task,
		// delivering the extras through onNewIntent instead of creating a second instance.
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and replaces its
		// extras with the latest "pn".
		contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Builds an android.resource URI from the raw sound's resource id, for use as the
		// notification sound.
		Uri alert= Uri.parse("android.resource://com.ixvimex.popcorntrivia/"+R.raw.not_sound);
		
		// check if PT is running
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		manager.getRunningTasks(Integer.MAX_VALUE);
		boolean isActivityFound = false;
		
		// getLocalData never returns null, so a missing key yields "", which counts as down like
		// "0". Any other value counts as running.
		String isUp = getLocalData("isUp", true);
		if (isUp == null || isUp.equals(""))
			isUp = "0";
		
		if (isUp.equals("0"))
			isActivityFound = false;
		else 
			isActivityFound = true;
		

		// if the app it is down, push the notification
		if (! isActivityFound) {
					
		  NotificationCompat.Builder mBuilder;
			
           mBuilder	 = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle("PopcornTrivia")
				.setStyle(new  NotificationCompat.BigTextStyle().bigText(message))
				.setSound(alert)
				.setContentText(message);
				
		
			mBuilder.setContentIntent(contentIntent);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		} else {
			Intent bcIntent = new Intent("pushnotifrcvd");
			bcIntent.putExtra("message", message);
			
			// Unlike the notification path, the broadcast gets no "pn" extra when the push lacked
			// one.
			if (pn !=null)
				 bcIntent.putExtra("pn", pn);
			
			sendBroadcast(bcIntent);
		}

	}
	
	
	
/**
 * Returns "" when the key is absent or deserialization throws an IOException, so callers never get
 * null; a stored value must deserialize to a String or the cast throws.
 */
public String getLocalData(String pVariable, boolean isNotArray) {
		
	
		// get the stored value from preference
		SharedPreferences prefs = getSharedPreferences("myLocalData",
						MODE_PRIVATE);

		String theData_string = prefs.getString(pVariable, null);
		String theData = "";
		if (theData_string != null) {
				try {
					
					theData = (String) ObjectSerializer
							.deserialize(theData_string);
				} catch (IOException e) {
					e.printStackTrace();
				}
		} 

		return theData;
	
}
	
}
