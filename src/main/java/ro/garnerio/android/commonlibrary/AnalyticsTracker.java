/*
 * Sends analytics page views and events through one shared GoogleAnalyticsTracker, running every
 * tracker call in order on a single background thread fed by a blocking queue. getTracker creates
 * the singleton and starts that thread, and setUAandRoot supplies the account ids and root path
 * and turns tracking on. trackActivityStart and trackActivityStop bracket each screen through a
 * TrackerObjKey and keep a count of active screens, while trackEvent forwards custom events. Work
 * queued while tracking is off is dropped rather than held.
 */
package ro.garnerio.android.commonlibrary;

import android.app.Activity;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.concurrent.LinkedBlockingQueue;

import ro.garnerio.android.commonlibrary.common.Common;

public class AnalyticsTracker
{
	private boolean														gaEnabled					= false;
	private String														gaAccountId					= null;
	private String														optionalUAID				= null;
	private String														gaRootURL					= "";
	private int															gaDispatchPeriod			= 20;
	private boolean														gaDryRun					= false;
	private int															gaSampleRate				= 100;
	private boolean														gaAnonymizeIp				= false;
	private static AnalyticsTracker										instance;
	private GoogleAnalyticsTracker										tracker;
	private boolean														autoActivityTracking		= true;
	/**
	 * Number of keys currently started; a stop queues a blank event once this falls back to zero.
	 */
	private int															activitiesActive			= 0;
	private boolean														sessionNeeded				= true;
	/**
	 * Filled by queueToTrackerThreadIfEnabled from any thread and drained only by TrackerThread,
	 * so tracker calls run one at a time in the order they were queued.
	 */
	private final LinkedBlockingQueue<Runnable>							trackerQueue				= new LinkedBlockingQueue<Runnable>();
	private Object														lock						= new Object();

	private AnalyticsTracker()
	{
		; // nothing to do
	}

	private TrackerThread												trackerThread;

	private class TrackerThread extends Thread
	{
		TrackerThread()
		{
			super( "TrackerThread" );
			Log.i( "AnalyticsTracker", "Creating tracker thread" );
		}

		@Override
		public void run()
		{
			Log.i( "AnalyticsTracker", "Starting tracker thread" );
			// Loops for the life of the process: take blocks until a block arrives, and an
			// exception from one block is logged so that later blocks still run.
			while( true )
			{
				Log.i( "AnalyticsTracker", "Running tracker thread" );
				try
				{
					Runnable r = trackerQueue.take();
					Log.i( "AnalyticsTracker", "running block: " + r );
					r.run();
				}
				catch( Exception e )
				{
					Log.i( "AnalyticsTracker", e.toString() );
					e.printStackTrace();
				}
			}
		}
	}

	public static class TrackerObjKey
	{
		Activity	m_activity;
		String		m_gaKey;
		/**
		 * Stays 0 or 1: trackActivityStart raises it only from 0 and trackActivityStop lowers it
		 * only from above 0, so repeated starts or stops on one key count once.
		 */
		int			m_callCount;

		public TrackerObjKey( Activity activity, String key )
		{
			m_activity = activity;
			m_gaKey = key;
			m_callCount = 0;
		}

		public void setKey( String key )
		{
			m_gaKey = key;
		}

		public TrackerObjKey( Activity activity )
		{
			this( activity, null );
		}
	}

	public static AnalyticsTracker getTracker()
	{
		if( instance == null )
		{
			instance = new AnalyticsTracker();
			instance.tracker = GoogleAnalyticsTracker.getInstance();
			instance.trackerThread = instance.new TrackerThread();
			instance.trackerThread.start();
			instance.queueToTrackerThreadIfEnabled( new Runnable()
			{
				public void run()
				{
					instance.tracker.setDebug( true );
					instance.tracker.setDryRun( instance.gaDryRun );
					instance.tracker.setSampleRate( instance.gaSampleRate );
					instance.tracker.setAnonymizeIp( instance.gaAnonymizeIp );
				}
			} );
		}
		return instance;
	}

	public static void setUAandRoot( String UAID, String optionalUAID, String rootURL )
	{
		Log.i( "AnalyticsTracker", "Enabling tracker for id: " + UAID + " optionalUAID: " + optionalUAID + " and root: " + rootURL );
		getTracker().gaAccountId = UAID;
		getTracker().optionalUAID = optionalUAID;
		getTracker().gaRootURL = rootURL;
		// Tracking turns on only when both UAID and rootURL are non-empty; nothing here turns it
		// back off, and optionalUAID may be null.
		if( Common.stringIsNotEmpty( UAID ) && Common.stringIsNotEmpty( rootURL ) )
			getTracker().gaEnabled = true;
	}

	public void trackActivityStart( final TrackerObjKey gaKey )
	{
		if( null == gaKey || gaKey.m_activity == null || Common.stringIsEmpty( gaKey.m_gaKey ) )
		{
			Log.i( "AnalyticsTracker", "Invalid gaKey obj. on start" );
			return;
		}

		// Ensure that the start counter is not increased more than one
		if( gaKey.m_callCount > 0 )
			return;

		gaKey.m_callCount++;

		Log.i( "AnalyticsTracker", "activity start: " + gaKey.m_gaKey + " (" + gaKey.m_activity + ") for id:" + gaAccountId );
		activitiesActive++;
		sessionNeeded = false;
		// The block reads gaAccountId, gaRootURL, optionalUAID and the key's m_gaKey when it runs
		// on the tracker thread, not when it is queued, so a later setKey or setUAandRoot call
		// changes what is sent. With gaRootURL "app" and key "Main" the page is "/app/Main".
		queueToTrackerThreadIfEnabled( new Runnable()
		{
			public void run()
			{
				Log.i( "AnalyticsTracker", "Starting new session for id:" + gaAccountId + " debug=" + tracker.getDebug() );
				tracker.startNewSession( gaAccountId, gaDispatchPeriod, gaKey.m_activity.getApplicationContext() );
				if( !autoActivityTracking )
				{
					tracker.trackEvent( "", "", "", 0 );
				}
				if( autoActivityTracking )
				{
					Log.i( "AnalyticsTracker", "tracking page: " + gaKey.m_gaKey );
					tracker.trackPageView( "/" + gaRootURL + "/" + gaKey.m_gaKey );
				}

				// A second session repeats the same page view under optionalUAID when that id is
				// non-empty.
				if( optionalUAID != null && optionalUAID.length() > 0 )
				{
					Log.i( "AnalyticsTracker", "2 Starting new session for id:" + optionalUAID );
					tracker.startNewSession( optionalUAID, gaDispatchPeriod, gaKey.m_activity.getApplicationContext() );
					if( !autoActivityTracking )
					{
						tracker.trackEvent( "", "", "", 0 );
					}
					if( autoActivityTracking )
					{
						Log.i( "AnalyticsTracker", "2 tracking page: " + gaKey.m_gaKey );
						tracker.trackPageView( "/" + gaRootURL + "/" + gaKey.m_gaKey );
					}
				}
				else
				{
					Log.i( "AnalyticsTracker", "Optional tracker is disabled" );
				}
			}
		} );
	}

	public void trackActivityStop( final TrackerObjKey gaKey )
	{

		if( null == gaKey || gaKey.m_activity == null || Common.stringIsEmpty( gaKey.m_gaKey ) )
		{
			Log.i( "AnalyticsTracker", "Invalid gaKey obj. on stop" );
			return;
		}

		// Allow only one stop even if starts are more
		if( gaKey.m_callCount == 0 )
			return;

		Log.i( "AnalyticsTracker", "activity stop (" + gaKey.m_activity + ")" );
		gaKey.m_callCount--;
		activitiesActive--;
		sessionNeeded = activitiesActive == 0;
		// Copied into a final local so the queued block uses the value from this stop, not one
		// from later starts or stops; for two started keys stopping in turn this gives false then
		// true, so only the second stop sends the blank event.
		final boolean sendEvent = sessionNeeded;
		queueToTrackerThreadIfEnabled( new Runnable()
		{
			public void run()
			{
				if( sendEvent )
				{
					tracker.trackEvent( "", "", "", 0 );
				}
			}
		} );
	}

	public void trackEvent( final String category, final String action, final String label, final int value )
	{
		Log.i( "AnalyticsTracker", "activity event: " + category + "|" + action + "|" + label + "|" + value );
		queueToTrackerThreadIfEnabled( new Runnable()
		{
			public void run()
			{
				tracker.trackEvent( category, action, label, value );
			}
		} );
	}

	private void queueToTrackerThreadIfEnabled( Runnable r )
	{
		// Both the flag and an account id are required; otherwise the block is discarded.
		if( gaEnabled && gaAccountId != null )
		{
			synchronized( lock )
			{
				Log.i( "AnalyticsTracker", "adding block: " + r );
				trackerQueue.add( r );
			}
		}
	}
}
