/*
 * Base screen for the phone app: it builds the shared top and bottom toolbars, reads which view,
 * title and data URL an activity was opened with, and turns server JSON into the next screen, a
 * player launch, an external link or a dialog. Subclasses call onCreate(Bundle, int) with their
 * layout, then call shouldReload with a data URL to fetch, check the login and cache the JSON in
 * m_data and m_json. OpenPlayerOrNextView and OpenActivity send "view-index", "view-name" and
 * "data-url" extras, which the next screen's onCreate reads back. Dialog text is stored in fields
 * before showDialog, because onPrepareDialog reads it from there.
 */
package com.belvitor.android.dolce.phonelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvitor.android.dolce.phonelib.screens.AccountScreen;
import com.belvitor.android.dolce.phonelib.screens.CategoriesScreen;
import com.belvitor.android.dolce.phonelib.screens.EpisodesScreen;
import com.belvitor.android.dolce.phonelib.screens.FootballScreen;
import com.belvitor.android.dolce.phonelib.screens.HomeScreen;
import com.belvitor.android.dolce.phonelib.screens.LiveTVScreen;
import com.belvitor.android.dolce.phonelib.screens.LoginScreen;
import com.belvitor.android.dolce.phonelib.screens.MovieDescriptionScreen;
import com.belvitor.android.dolce.phonelib.screens.MovieDetailsScreen;
import com.belvitor.android.dolce.phonelib.screens.MoviesScreen;
import com.belvitor.android.dolce.phonelib.screens.PagedEpisodesScreen;
import com.belvitor.android.dolce.phonelib.screens.RentedMoviesScreen;
import com.belvitor.android.dolce.phonelib.screens.RentedPackagesScreen;
import com.belvitor.android.dolce.phonelib.screens.SearchScreen;
import com.belvitor.android.dolce.phonelib.screens.ShowListScreen;
import com.belvitor.android.dolce.phonelib.screens.StandingsScreen;
import com.belvitor.android.dolce.phonelib.screens.UpdateScreen;

import org.json.JSONException;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.AnalyticsTracker;
import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.commonlibrary.images.ImageManagedActivity;
import ro.garnerio.android.player.GarneRioPlayer;

/**
 * Activity that each screen in this package extends. It holds the view index, title and data URL
 * taken from its Intent, plus the last fetched response text (m_data) and its parsed JSON
 * (m_json), which shouldReload fills in.
 */
public class DolceActivity extends ImageManagedActivity {
	
	/**
	 * Shared app state from DolceGlobal.getInstance(). It supplies the user ID, password, login,
	 * preferences and the height multiplier used for text sizes.
	 */
	public DolceGlobal m_global;
	
	/**
	 * Home, account and search tab buttons, filled in onCreate in that order. A tab's array
	 * position is also the view-index its click sends, and onResume uses that position to pick the
	 * selected tab.
	 */
	protected Button[] m_bottomTabs;
	/**
	 * m_data is the raw text of the last accepted response and m_dataURL is where it is loaded
	 * from. shouldReload compares each new response with m_data to decide whether anything
	 * changed.
	 */
	protected String m_data, m_dataURL;	
	protected JSONObject m_json;
	/**
	 * Index from the "view-index" extra, or -1 when no extras were passed. onResume takes it
	 * modulo 3 to choose the selected bottom tab.
	 */
	protected int m_viewIndex;	
	protected int m_viewType;
	protected String m_viewName;
	protected AnalyticsTracker m_tracker;
	/**
	 * Analytics key made from this activity. Its value is set from the response's "gaKey" in
	 * shouldReload, just before activity-start tracking, and onStop reports the stop with the same
	 * key.
	 */
	protected AnalyticsTracker.TrackerObjKey m_gaKey;
	protected View m_topToolbar;
	
	/**
	 * Dialog IDs passed to showDialog: 0, 1 and 2 count up from the first, and the generic one is
	 * fixed at 99. onCreateDialog and onPrepareDialog switch on these values.
	 */
	public final static int DIALOGTYPE_NOT_LOGGED_IN = 0;
	public final static int DIALOGTYPE_NOT_RENTED = DIALOGTYPE_NOT_LOGGED_IN + 1;
	public final static int DIALOGTYPE_NETWORK_ERROR = DIALOGTYPE_NOT_RENTED + 1;
	public final static int DIALOGTYPE_GENERIC = 99;
	
	/**
	 * Message for the not-rented dialog. It is set just before showDialog(DIALOGTYPE_NOT_RENTED)
	 * and applied in onPrepareDialog, so a cached dialog still shows the latest text.
	 */
	private String m_rentMessage;
	/**
	 * Title and message for DIALOGTYPE_GENERIC, filled from the "dialog-title" and
	 * "dialog-message" fields just before that dialog is shown.
	 */
	protected String m_dialogGenericTitle, m_dialogGenericMessage;
	
	/**
	 * This overload does not override Activity.onCreate(Bundle), so each subclass must call it
	 * with its layout. That layout must contain top_toolbar_holder and bottom_toolbar_holder, and
	 * the bottom toolbar layout must provide all three tab buttons, or the lookups below fail.
	 */
	public void onCreate(Bundle icicle, int layoutResID){
		super.onCreate(icicle);
		setContentView(layoutResID);
        
        m_global = DolceGlobal.getInstance();
        // A null s_loginURL serves as the sign that the shared globals are not set up yet, so
        // Initialize runs only on the first activity created in the process.
        if(DolceGlobal.s_loginURL == null)
        	m_global.Initialize(this);  
        
        final DolceActivity activity = this;
		m_viewIndex = -1;
		// Intent extras come first. Saved instance state is used only when extras exist but lack
		// the key. With no extras at all, m_viewIndex stays -1 and m_dataURL stays null.
		if(getIntent() != null && getIntent().getExtras()!=null) {
			m_viewIndex = getIntent().getExtras().getInt("view-index", -1);
			m_dataURL = getIntent().getExtras().getString("data-url");
				
			// The saved-state fallback for the index is VIEWINDEX_DERIVED_HOME, not -1, so an
			// activity rebuilt after being killed keeps a usable index.
			if(m_viewIndex == -1)
				m_viewIndex = ((icicle!=null) ? icicle.getInt("view-index", DolceGlobal.VIEWINDEX_DERIVED_HOME) : DolceGlobal.VIEWINDEX_DERIVED_HOME);
			if(m_dataURL == null)
				m_dataURL = ((icicle!=null) ? icicle.getString("data-url") : null);
		}  
		
		// getStringExtra returns null when the extra or the whole extras bundle is missing. That
		// null is turned into "" so setText below always gets a string.
		m_viewName = getIntent().getStringExtra("view-name");
		if(m_viewName == null)
			m_viewName = "";
		
		//setup ga tracker
		m_tracker = AnalyticsTracker.getTracker();
        m_gaKey = new AnalyticsTracker.TrackerObjKey(this);        		

		//populate top toolbar
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		m_topToolbar = inflater.inflate(R.layout.toolbar_top, (LinearLayout) findViewById(R.id.top_toolbar_holder));
		m_topToolbar.findViewById(R.id.top_toolbar_layout).setBackgroundDrawable(ResGen.appHeader);
		((TextView)m_topToolbar.findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(29 * m_global.m_heightMultiplier));
		m_topToolbar.findViewById(R.id.rightside_button).setVisibility(View.INVISIBLE);
		
		Log.i("Dolce", "====================================================== view name: " + m_viewName);
		
		// Only the home index shows the logo and hides the title and back button. Every other
		// index shows m_viewName as the title and shows a back button.
		if(m_viewIndex == DolceGlobal.VIEWINDEX_HOME) {
			((ImageView)m_topToolbar.findViewById(R.id.logo)).setImageDrawable(ResGen.appLogo);
			m_topToolbar.findViewById(R.id.logo).setVisibility(View.VISIBLE);
			m_topToolbar.findViewById(R.id.title).setVisibility(View.INVISIBLE);
			m_topToolbar.findViewById(R.id.back_button).setVisibility(View.INVISIBLE);
		}
		else{
			m_topToolbar.findViewById(R.id.logo).setVisibility(View.INVISIBLE);
			m_topToolbar.findViewById(R.id.title).setVisibility(View.VISIBLE);
			((TextView)m_topToolbar.findViewById(R.id.title)).setText(m_viewName);
			m_topToolbar.findViewById(R.id.back_button).setVisibility(View.VISIBLE);
		}
		
		// Back simply finishes this activity. The captured final reference is needed because
		// "this" inside the listener means the listener.
		m_topToolbar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener(){			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
        
		//populate bottom toolbar
		View bottomToolbar = inflater.inflate(R.layout.toolbar_bottom, (LinearLayout) findViewById(R.id.bottom_toolbar_holder));
		// The size of 3 matches the modulo 3 in onResume and the bounds of both loops.
		m_bottomTabs = new Button[3];
		m_bottomTabs[0] = (Button)bottomToolbar.findViewById(R.id.home_tab);
		m_bottomTabs[1] = (Button)bottomToolbar.findViewById(R.id.account_tab);
		m_bottomTabs[2] = (Button)bottomToolbar.findViewById(R.id.search_tab);
		
		for(int i=0; i<3; i++){
			// A final copy of the loop index, so each listener keeps its own tab number rather
			// than the loop variable.
			final int tabIndex = i;

			m_bottomTabs[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(16 * m_global.m_heightMultiplier));
			m_bottomTabs[i].setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Tab 0 opens HomeScreen with an empty title and the home URL, tab 1 opens
					// AccountScreen with the status URL, and tab 2 opens SearchScreen with the
					// search URL.
					Class<? extends DolceActivity> screen = (tabIndex == 0 ? HomeScreen.class : (tabIndex == 1 ? AccountScreen.class : SearchScreen.class));
					String viewName = (tabIndex == 0 ? "" : (tabIndex == 1 ? "Contul meu" : "Cautare"));
					String url = (tabIndex == 0 ? DolceGlobal.s_homeURL : (tabIndex == 1 ? DolceGlobal.s_statusURL : DolceGlobal.s_searchURL));
					Intent intent = new Intent(getApplication(), screen);
					// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of
					// the target screen in the task. Repeated tab taps therefore go back to that
					// instance instead of stacking copies.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The view-index is the tab number itself, so onResume in the new screen
					// selects the tab that was tapped (0 % 3 == 0, and so on).
					intent.putExtra("view-index", tabIndex);
					intent.putExtra("view-name", viewName);
					intent.putExtra("data-url", url);
					startActivity(intent);
				}
			});
		}
		
		// Starts both generic dialog texts as "" so the generic dialog never gets a null title or
		// message.
		m_dialogGenericTitle = "";
		m_dialogGenericMessage = "";
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Reports every start and stop of each subclass to the shared DolceGlobal.
		m_global.ActivityOnStart(this);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		m_global.ActivityOnStop(this);
		// Pairs with trackActivityStart in shouldReload. The stop is reported even when start
		// tracking never ran, for example after a failed login.
		m_tracker.trackActivityStop(m_gaKey);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Selects the tab whose position equals m_viewIndex % 3. Index 4 selects tab 1. Index -1
		// gives -1 in Java, so no tab is selected.
		for(int i=0; i<3; i++)
			m_bottomTabs[i].setSelected((m_viewIndex % 3) == i);
	}
	
	/**
	 * Fetches url and returns true only when the user is logged in and the response text differs
	 * from m_data. The first call always returns true while m_data is still null. An identical
	 * response returns false, leaving m_data and m_json unchanged.
	 */
	public boolean shouldReload(String url){
		boolean shouldRefresh = false;		
		String data = Common.stringWithContentsOfURL(url);		
		JSONObject json = Common.jsonDictWithString(data);
		boolean loggedIn = true;
		// A response with "is-anonim" true means the session is anonymous. One login attempt is
		// made and the URL is fetched again. The user counts as logged out if the login fails or
		// the second response is still anonymous.
		if(json.optBoolean("is-anonim")){
			if(m_global.doLogin(this)){
				data = Common.stringWithContentsOfURL(url);
				json = Common.jsonDictWithString(data);
				if(json.optBoolean("is-anonim"))
					loggedIn = false;
			}
			else
				loggedIn = false;
		}
		
		if(!loggedIn){
			// On failure the stored password is cleared and saved, so the saved login is no longer
			// reused, and LoginScreen opens for a manual retry. The method then returns false.
			m_global.m_password = "";
			m_global.WritePreferences(this);
			
			//all it might be left is to try again
			Intent intent = new Intent(getApplication(), LoginScreen.class);
			startActivity(intent);			
		}
		else{
			// The analytics key comes from each accepted response, so activity-start tracking uses
			// the key the server sent for this view.
			m_gaKey.setKey(json.optString("gaKey"));			
			m_tracker.trackActivityStart(m_gaKey);
			if(!data.equals(m_data)){
				m_data = data;
				m_json = json;
				shouldRefresh = true;
			}
		}
		return shouldRefresh;
	}
	
	/**
	 * Maps a DolceGlobal view type to its screen class and starts it with the index, title and URL
	 * as extras, which that screen's onCreate reads back. An unknown viewType leaves intent null,
	 * so nothing starts.
	 */
	public void OpenActivity(int viewType, String viewName, int viewIndex, String dataURL){
		Intent intent = null;
		Log.i("Dolce", "switching view-type:" + viewType);
		switch(viewType){
		case DolceGlobal.VIEWTYPE_MOVIES:
			Log.i("Dolce", "intenting view-type:movies");
			intent = new Intent(getApplication(), MoviesScreen.class);
			break;
		case DolceGlobal.VIEWTYPE_CATEGORIES:
			Log.i("Dolce", "intenting view-type:categories");
			intent = new Intent(getApplication(), CategoriesScreen.class);
			break;
		case DolceGlobal.VIEWTYPE_SHOWLIST:
			Log.i("Dolce", "intenting view-type:showlist");
			intent = new Intent(getApplication(), ShowListScreen.class);
			break;
		case DolceGlobal.VIEWTYPE_EPISODES:
			Log.i("Dolce", "intenting view-type:episodes");
			intent = new Intent(getApplication(), EpisodesScreen.class);
			break;
		case DolceGlobal.VIEWTYPE_PAGED_EPISODES:
			Log.i("Dolce", "intenting view-type:paged-episodes");
			intent = new Intent(getApplication(), PagedEpisodesScreen.class);
			break;
		case DolceGlobal.VIEWTYPE_MOVIE_DETAILS:
			Log.i("Dolce", "intenting view-type:movie details");
			intent = new Intent(getApplication(), MovieDetailsScreen.class);
			break;
		case DolceGlobal.VIEWTYPE_LIVETV:
			Log.i("Dolce", "intenting view-type:livetv");
			intent = new Intent(getApplication(), LiveTVScreen.class);
			break;
		case DolceGlobal.VIEWTYPE_STANDINGS:
			Log.i("Dolce", "intenting view-type:standings");
			intent = new Intent(getApplication(), StandingsScreen.class);
			break;			
		case DolceGlobal.VIEWTYPE_FOOTBALL:
			Log.i("Dolce", "intenting view-type:football");
			intent = new Intent(getApplication(), FootballScreen.class);
			break;			
		case DolceGlobal.VIEWTYPE_RENTEDMOVIES:
			Log.i("Dolce", "intenting view-type:rented-movies");
			intent = new Intent(getApplication(), RentedMoviesScreen.class);
			break;
		case DolceGlobal.VIEWTYPE_RENTEDPACKAGES:
			Log.i("Dolce", "intenting view-type:rented-packages");
			intent = new Intent(getApplication(), RentedPackagesScreen.class);
			break;
		case DolceGlobal.VIEWTYPE_MOVIE_DESCRIPTION:
			Log.i("Dolce", "intenting view-type:movie description");
			intent = new Intent(getApplication(), MovieDescriptionScreen.class);
			break;
		case DolceGlobal.VIEWTYPE_UPDATE:
			Log.i("Dolce", "intenting view-type:update");
			intent = new Intent(getApplication(), UpdateScreen.class);
			break;
		}
		if(intent != null) {
			intent.putExtra("view-index", viewIndex);
			intent.putExtra("view-name", viewName);
			intent.putExtra("data-url", dataURL);
			startActivity(intent);
		}
	}
	
	/**
	 * Decides what an item's JSON leads to. Checks run in this order: playable stream keys,
	 * "show-dialog", a "view-type" with a "data-url", then "raw-url". Only the first match acts,
	 * and JSON matching none of them does nothing.
	 */
	public void OpenPlayerOrNextView(JSONObject json){
		try {
			// toString(1) pretty-prints with one-space indentation for the log. Its JSONException
			// is only printed, so a logging failure never stops navigation.
			Log.i("Dolce", "open: " + json.toString(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(json.has("pbx high url") || json.has("high quality stream name") || json.has("stream high url") || json.has("playURL")){			
			// optString returns "" for a missing key, so no status, or any value other than
			// "anonim" or "notrented", goes on to playback.
			String status = json.optString("status");
			if(status.equals("anonim"))
				showDialog(DIALOGTYPE_NOT_LOGGED_IN);
			else if(status.equals("notrented")){
				m_rentMessage = json.optString("rentMessage");
				showDialog(DIALOGTYPE_NOT_RENTED);
			}
			else{
				// When a "playURL" is present, the stream details come from that URL's JSON
				// instead of the item. If the fetched JSON has none of the three stream keys, no
				// player starts.
				if(json.has("playURL"))
					json = Common.jsonDictWithContentsOfURL(json.optString("playURL"));
				
				// The connection type is picked by which key is present, checked in this order:
				// pbx URLs, then balancer stream names ("high quality stream name"), then direct
				// stream URLs. Each branch sends the same publisher, user, device and
				// playback-hook extras, plus its own stream fields.
				if(json.has("pbx high url")){
					Intent intent = new Intent(getApplication(), GarneRioPlayer.class);
					intent.putExtra("publisher", DolceGlobal.s_publisherID);
					intent.putExtra("user", m_global.m_userID);
					
					intent.putExtra("streamType", json.optString("stream type"));
					intent.putExtra("connectionType", GarneRioPlayer.CONNECTIONTYPE_PBX);
					intent.putExtra("isVOD", json.optBoolean("isVOD", false));
					intent.putExtra("esnKey", DolceGlobal.s_esnKey);
					intent.putExtra("deviceID", DolceGlobal.s_deviceID);
					
					intent.putExtra("pbxHigh1", json.optString("pbx high url"));
					intent.putExtra("pbxHigh2", json.optString("pbx high url 2"));
					intent.putExtra("pbxLow1", json.optString("pbx low url"));
					intent.putExtra("pbxLow2", json.optString("pbx low url 2"));
					intent.putExtra("pbxFailURL", json.optString("pbx fail url"));
					
					intent.putExtra("subtitlesURL", json.optString("subtitles"));
					intent.putExtra("geoProtection", json.optString("geoProtection"));
					intent.putExtra("willStartPlayingURL", json.optString("willStartPlayingUrl"));
					intent.putExtra("restrictionURL", json.optString("restrictionUrl"));			
					intent.putExtra("shouldResumeURL", DolceGlobal.s_shouldResumeURL);
					intent.putExtra("adRoot", json.optString("adroot"));
					intent.putExtra("referrer", json.optString("referrer"));
					intent.putExtra("warning3g", json.optString("warning3g"));
					startActivity(intent);
				}
				else if(json.has("high quality stream name")){
					Intent intent = new Intent(getApplication(), GarneRioPlayer.class);
					intent.putExtra("publisher", DolceGlobal.s_publisherID);
					intent.putExtra("user", m_global.m_userID);
					
					intent.putExtra("streamType", json.optString("stream type"));
					intent.putExtra("connectionType", GarneRioPlayer.CONNECTIONTYPE_BALANCER);
					intent.putExtra("isVOD", json.optBoolean("isVOD", false));
					intent.putExtra("esnKey", DolceGlobal.s_esnKey);
					intent.putExtra("deviceID", DolceGlobal.s_deviceID);
					
					intent.putExtra("streamHigh", json.optString("high quality stream name"));
					intent.putExtra("streamLow", json.optString("low quality stream name"));
					intent.putExtra("appName", json.optString("application name"));
					intent.putExtra("appInst", json.optString("application instance"));
					intent.putExtra("otherParams", json.optString("other params"));
					// Missing or non-numeric ports become 0, the default given here. The index
					// port on the index-server line uses optInt's own default instead.
					intent.putExtra("serverPort", json.optInt("server port", 0));
					
					intent.putExtra("subtitlesURL", json.optString("subtitles"));
					intent.putExtra("geoProtection", json.optString("geoProtection"));
					intent.putExtra("willStartPlayingURL", json.optString("willStartPlayingUrl"));
					intent.putExtra("restrictionURL", json.optString("restrictionUrl"));			
					intent.putExtra("shouldResumeURL", DolceGlobal.s_shouldResumeURL);
					intent.putExtra("adRoot", json.optString("adroot"));
					intent.putExtra("referrer", json.optString("referrer"));
					intent.putExtra("warning3g", json.optString("warning3g"));
					
					intent.putExtra("needsAuth", json.optBoolean("needsAuth"));
					intent.putExtra("tokenHigh", json.optString("token-high"));
					intent.putExtra("tokenLow", json.optString("token-low"));
					
					intent.putExtra("indexServerName", json.optString("index name"));
					intent.putExtra("indexServerPort", json.optInt("index port"));
					startActivity(intent);
				}
				else if(json.has("stream high url")){
					Intent intent = new Intent(getApplication(), GarneRioPlayer.class);
					intent.putExtra("publisher", DolceGlobal.s_publisherID);
					intent.putExtra("user", m_global.m_userID);
					
					intent.putExtra("streamType", json.optString("stream type"));
					intent.putExtra("connectionType", GarneRioPlayer.CONNECTIONTYPE_DIRECTURL);
					intent.putExtra("isVOD", json.optBoolean("isVOD", false));
					intent.putExtra("esnKey", DolceGlobal.s_esnKey);
					intent.putExtra("deviceID", DolceGlobal.s_deviceID);
					
					intent.putExtra("streamHigh", json.optString("stream high url"));
					intent.putExtra("streamLow", json.optString("stream low url"));
					intent.putExtra("otherParams", json.optString("other params"));
					
					intent.putExtra("subtitlesURL", json.optString("subtitles"));
					intent.putExtra("geoProtection", json.optString("geoProtection"));
					intent.putExtra("willStartPlayingURL", json.optString("willStartPlayingUrl"));
					intent.putExtra("restrictionURL", json.optString("restrictionUrl"));
					intent.putExtra("shouldResumeURL", DolceGlobal.s_shouldResumeURL);
					intent.putExtra("adRoot", json.optString("adroot"));
					intent.putExtra("referrer", json.optString("referrer"));
					intent.putExtra("warning3g", json.optString("warning3g"));
					startActivity(intent);
				}
			}
		}
		else if(json.optBoolean("show-dialog")){
			// The generic dialog texts are stored first because onPrepareDialog copies them into
			// the dialog when it is shown.
			m_dialogGenericTitle = json.optString("dialog-title", "");
			m_dialogGenericMessage = json.optString("dialog-message", "");
			showDialog(DIALOGTYPE_GENERIC);
		}
		else if(json.has("view-type") && json.has("data-url")){
			// "title" is preferred over "name" for the next screen's heading. If neither exists,
			// the heading is "".
			String viewName = (json.has("title") ? json.optString("title") : json.optString("name"));
			// A "view-type" that is not a number falls back to VIEWTYPE_CATEGORIES. Every screen
			// opened from here gets VIEWINDEX_DERIVED_HOME as its index.
			OpenActivity(json.optInt("view-type", DolceGlobal.VIEWTYPE_CATEGORIES), viewName, DolceGlobal.VIEWINDEX_DERIVED_HOME, json.optString("data-url", ""));
		}
		else if(json.has("raw-url")){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(json.optString("raw-url")));
			// FLAG_ACTIVITY_NO_HISTORY keeps the external viewer out of the back stack once the
			// user leaves it. FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes it when the task is
			// reset.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(intent);
		}
	}
	
	/**
	 * Same flow as the playable branch of OpenPlayerOrNextView, but every key has a "trailer "
	 * prefix, isVOD is always false and restrictionURL is always "". JSON fetched from "trailer
	 * playURL" must also use prefixed keys. There is no dialog or navigation fallback, so JSON
	 * without trailer stream keys does nothing.
	 */
	public void OpenPlayerWithTrailer(JSONObject json){
		if(json.has("trailer pbx high url") || json.has("trailer high quality stream name") || json.has("trailer stream high url") || json.has("trailer playURL")){			
			String status = json.optString("trailer status");
			if(status.equals("anonim"))
				showDialog(DIALOGTYPE_NOT_LOGGED_IN);
			else if(status.equals("notrented")){
				m_rentMessage = json.optString("trailer rentMessage");
				showDialog(DIALOGTYPE_NOT_RENTED);
			}
			else{
				if(json.has("trailer playURL"))
					json = Common.jsonDictWithContentsOfURL(json.optString("trailer playURL"));
				
				if(json.has("trailer pbx high url")){
					Intent intent = new Intent(getApplication(), GarneRioPlayer.class);
					intent.putExtra("publisher", DolceGlobal.s_publisherID);
					intent.putExtra("user", m_global.m_userID);
					
					intent.putExtra("streamType", json.optString("trailer stream type"));
					intent.putExtra("connectionType", GarneRioPlayer.CONNECTIONTYPE_PBX);
					intent.putExtra("isVOD", false);
					intent.putExtra("esnKey", DolceGlobal.s_esnKey);
					intent.putExtra("deviceID", DolceGlobal.s_deviceID);
					
					intent.putExtra("pbxHigh1", json.optString("trailer pbx high url"));
					intent.putExtra("pbxHigh2", json.optString("trailer pbx high url 2"));
					intent.putExtra("pbxLow1", json.optString("trailer pbx low url"));
					intent.putExtra("pbxLow2", json.optString("trailer pbx low url 2"));
					intent.putExtra("pbxFailURL", json.optString("trailer pbx fail url"));
					
					intent.putExtra("subtitlesURL", json.optString("trailer subtitles"));
					intent.putExtra("geoProtection", json.optString("trailer geoProtection"));
					intent.putExtra("willStartPlayingURL", json.optString("trailer willStartPlayingUrl"));
					intent.putExtra("restrictionURL", "");			
					intent.putExtra("shouldResumeURL", DolceGlobal.s_shouldResumeURL);
					intent.putExtra("adRoot", json.optString("trailer adroot"));
					intent.putExtra("referrer", json.optString("trailer referrer"));
					intent.putExtra("warning3g", json.optString("trailer warning3g"));
					startActivity(intent);
				}
				else if(json.has("trailer high quality stream name")){
					Intent intent = new Intent(getApplication(), GarneRioPlayer.class);
					intent.putExtra("publisher", DolceGlobal.s_publisherID);
					intent.putExtra("user", m_global.m_userID);
					
					intent.putExtra("streamType", json.optString("trailer stream type"));
					intent.putExtra("connectionType", GarneRioPlayer.CONNECTIONTYPE_BALANCER);
					intent.putExtra("isVOD", false);
					intent.putExtra("esnKey", DolceGlobal.s_esnKey);
					intent.putExtra("deviceID", DolceGlobal.s_deviceID);
					
					intent.putExtra("streamHigh", json.optString("trailer high quality stream name"));
					intent.putExtra("streamLow", json.optString("trailer low quality stream name"));
					intent.putExtra("appName", json.optString("trailer application name"));
					intent.putExtra("appInst", json.optString("trailer application instance"));
					intent.putExtra("otherParams", json.optString("trailer other params"));
					intent.putExtra("serverPort", json.optInt("trailer server port", 0));
					
					intent.putExtra("subtitlesURL", json.optString("trailer subtitles"));
					intent.putExtra("geoProtection", json.optString("trailer geoProtection"));
					intent.putExtra("willStartPlayingURL", json.optString("trailer willStartPlayingUrl"));
					intent.putExtra("restrictionURL", "");
					intent.putExtra("shouldResumeURL", DolceGlobal.s_shouldResumeURL);
					intent.putExtra("adRoot", json.optString("trailer adroot"));
					intent.putExtra("referrer", json.optString("trailer referrer"));
					intent.putExtra("warning3g", json.optString("trailer warning3g"));
					
					intent.putExtra("needsAuth", json.optBoolean("trailer needsAuth"));
					intent.putExtra("tokenHigh", json.optString("trailer token-high"));
					intent.putExtra("tokenLow", json.optString("trailer token-low"));
					
					intent.putExtra("indexServerName", json.optString("trailer index name"));
					intent.putExtra("indexServerPort", json.optInt("trailer index port"));
					startActivity(intent);
				}
				else if(json.has("trailer stream high url")){
					Intent intent = new Intent(getApplication(), GarneRioPlayer.class);
					intent.putExtra("publisher", DolceGlobal.s_publisherID);
					intent.putExtra("user", m_global.m_userID);
					
					intent.putExtra("streamType", json.optString("trailer stream type"));
					intent.putExtra("connectionType", GarneRioPlayer.CONNECTIONTYPE_DIRECTURL);
					intent.putExtra("isVOD", false);
					intent.putExtra("esnKey", DolceGlobal.s_esnKey);
					intent.putExtra("deviceID", DolceGlobal.s_deviceID);
					
					intent.putExtra("streamHigh", json.optString("trailer stream high url"));
					intent.putExtra("streamLow", json.optString("trailer stream low url"));
					intent.putExtra("otherParams", json.optString("trailer other params"));
					
					intent.putExtra("subtitlesURL", json.optString("trailer subtitles"));
					intent.putExtra("geoProtection", json.optString("trailer geoProtection"));
					intent.putExtra("willStartPlayingURL", json.optString("trailer willStartPlayingUrl"));
					intent.putExtra("restrictionURL", "");
					intent.putExtra("shouldResumeURL", DolceGlobal.s_shouldResumeURL);
					intent.putExtra("adRoot", json.optString("trailer adroot"));
					intent.putExtra("referrer", json.optString("trailer referrer"));
					intent.putExtra("warning3g", json.optString("trailer warning3g"));
					startActivity(intent);
				}
			}
		}
	}
	
	@Override
	public Dialog onCreateDialog(int dialogID) {
        // Logs the time in seconds with three decimals. For example, 1234567 ms is logged as
        // 1234.567.
        Log.i("Dolce", String.format("dialog create called | ts: %.3f", System.currentTimeMillis() / 1000.0));
        
        //Create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // An unknown dialogID falls through every case and produces an empty AlertDialog.
        switch(dialogID){
       	// The login dialog cannot be cancelled, so it closes only through OK, which opens
       	// LoginScreen.
       	case DIALOGTYPE_NOT_LOGGED_IN:
        	builder.setTitle("Sesiunea a expirat");
            builder.setMessage("Va rugam sa va relogati pentru a continua");
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		Intent intent = new Intent(getApplication(), LoginScreen.class);
    				startActivity(intent);
        			dialog.dismiss();
        		}
        	});
            builder.setCancelable(false);
        	break;
            
        case DIALOGTYPE_NOT_RENTED:
        	// The "..." placeholder gives the dialog a message when it is built. showDialog builds
        	// a dialog once per ID and reuses it, so onPrepareDialog replaces this text with
        	// m_rentMessage on each showing.
        	builder.setMessage("...");
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
        			dialog.dismiss();
        		}
        	});
        	break;
        	
        case DIALOGTYPE_NETWORK_ERROR:
        	final DolceActivity activity = this;
        	builder.setTitle("Eroare");
            builder.setMessage("Comunicarea cu serverul a esuat.");
            builder.setPositiveButton("Reincarca", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
        			dialog.dismiss();
        			// The retry runs 500 ms later, posted through a view so it runs on the UI
        			// thread after the dialog is gone. It calls onResume again, so that method and
        			// any subclass override of it run once more.
        			findViewById(R.id.top_toolbar_holder).postDelayed(new Runnable(){
        				@Override
        				public void run() {
        					activity.onResume();
        				}        				
        			}, 500);
        		}
        	});
            builder.setNeutralButton("Inapoi", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
        			dialog.dismiss();
        			// Going back also waits 500 ms after dismissal before finishing the activity.
        			findViewById(R.id.top_toolbar_holder).postDelayed(new Runnable(){
        				@Override
        				public void run() {
        					activity.finish();
        				}        				
        			}, 500);
        		}
        	});
        	break;
        	
        case DIALOGTYPE_GENERIC:
        	// Fills the generic texts on first creation. Later showings get the current texts from
        	// onPrepareDialog.
        	builder.setTitle(m_dialogGenericTitle);
            builder.setMessage(m_dialogGenericMessage);
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
        			dialog.dismiss();
        		}
        	});
        	break;	
        }
        
        return builder.create();
    }
	
	@Override
	public void onPrepareDialog(int dialogID, Dialog dialog)
	{
		// Runs before every showing, including reuse of a cached dialog. It refreshes only the two
		// dialogs whose text is set at runtime, and the other IDs keep what onCreateDialog set.
		if(dialogID == DIALOGTYPE_NOT_RENTED){
			((AlertDialog) dialog).setMessage(m_rentMessage);
		}
		else if(dialogID == DIALOGTYPE_GENERIC){
			((AlertDialog) dialog).setTitle(m_dialogGenericTitle);
            ((AlertDialog) dialog).setMessage(m_dialogGenericMessage);
		}
	}
	
}
