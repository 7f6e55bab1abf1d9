package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for an analytics service's client, which no registry serves. It holds only the members
 * that AnalyticsTracker calls and logs what it is asked to track; nothing is sent anywhere.
 */
public class GoogleAnalyticsTracker
{
	private static final String				TAG			= "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker	instance	= new GoogleAnalyticsTracker();
	private boolean							debug;
	private String							accountId;

	public static GoogleAnalyticsTracker getInstance()
	{
		return instance;
	}

	public void setDebug( boolean debug )
	{
		this.debug = debug;
	}

	public boolean getDebug()
	{
		return debug;
	}

	public void setDryRun( boolean dryRun )
	{
	}

	public void setSampleRate( int sampleRate )
	{
	}

	public void setAnonymizeIp( boolean anonymizeIp )
	{
	}

	public void startNewSession( String accountId, int dispatchPeriod, Context context )
	{
		this.accountId = accountId;
		Log.i( TAG, "session " + accountId );
	}

	public void trackEvent( String category, String action, String label, int value )
	{
		Log.i( TAG, accountId + " event " + category + "/" + action + "/" + label + "/" + value );
	}

	public void trackPageView( String pageUrl )
	{
		Log.i( TAG, accountId + " page " + pageUrl );
	}
}
