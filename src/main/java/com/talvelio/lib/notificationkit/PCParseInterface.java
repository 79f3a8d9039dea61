/*
 * Wraps the Parse SDK's push features in static calls. setUpPushes must run before the others: it
 * enables the local datastore, initialises Parse with the app id and client key, saves the current
 * installation and subscribes to the "test" channel. subscribeWithUser stores a "user" field on
 * the installation. sendNotification pushes to installations with a fixed appVersion value.
 * initParsePush records an app open from the activity's launch intent.
 */
package com.talvelio.lib.notificationkit;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.talvelio.lib.PCLog;
import com.parse.Parse;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

public class PCParseInterface {

	public static void setUpPushes( Context context, String parseAppID, String parseClientKey )
	{
		// Parse requires the local datastore to be enabled before initialize is called.
		Parse.enableLocalDatastore( context );
		Parse.initialize( context, parseAppID, parseClientKey);
		
		ParseInstallation.getCurrentInstallation().saveInBackground();
		
		// The outcome of the subscription is only logged; callers are not notified.
		ParsePush.subscribeInBackground("test", new SaveCallback()
		{
		  @Override
		  public void done(ParseException e) 
		  {
		    if (e == null) 
		    {
		    	PCLog.print(Log.DEBUG, "com.parse.push", "Successfully subscribed to the broadcast channel.");
		    }
		    else
		    {
		    	PCLog.print(Log.ERROR, "com.parse.push", String.format("Failed to subscribe for push: %s", e.getMessage ()));
		    }
		  }
		});
		
	}
	
	public static void subscribeWithUser ( final String user )
	{
		final ParseInstallation installation = ParseInstallation.getCurrentInstallation();

		// The field is saved in the background, and a failure is only logged.
		installation.put( "user", user  );
		installation.saveInBackground(new SaveCallback() {  
		  @Override  
		  public void done(ParseException e) 
		  {  
			  if ( e == null )
			  {
				  PCLog.print(Log.DEBUG, "com.parse.push", String.format("Successfully subscribed as '%s'.", user));
			  }
			  else
			  {
				  PCLog.print(Log.ERROR, "com.parse.push", String.format("Failed to subscribe '%s' for reason: %s", user, e.getMessage ()));
			  }
		  }  
		});	

	}
	
	public static void sendNotification ( String data ) 
	{
		ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();
		// Only installations whose appVersion equals this exact string receive the message.
		query.whereEqualTo("appVersion", "pre 1.0.1");

		ParsePush.sendMessageInBackground( data, query);
	}

	public static void initParsePush( Activity mainActivity )
	{
	    ParseAnalytics.trackAppOpenedInBackground( mainActivity.getIntent() );
	}

} /* class PCParseInterface */
