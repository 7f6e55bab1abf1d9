/*
 * Runs a full-screen video player activity. It reads stream settings from the launching intent,
 * and optionally from a JSON document fetched from a URL, then picks a clip URL and drives a
 * MediaPlayerHarness on a SurfaceView. onResume marks the activity resumed and calls play, which
 * goes ahead only once the surface is also ready. play runs a preroll ad first if one is set, then
 * geo, resume, restriction, time-limit and mobile-data checks before preparing the player.
 * Seekable streams keep their positions in a capped map stored as JSON in shared preferences.
 * Optional station lists drive channel, series or trailer selectors, and taps, keys and a timer
 * toggle one shared controls overlay.
 */
package ro.garnerio.android.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.AnalyticsTracker;
import ro.garnerio.android.commonlibrary.HorizontalListView;
import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.commonlibrary.images.ImageLoader;
import ro.garnerio.android.commonlibrary.translations.Tr;
import ro.garnerio.android.player.controls.BaseSelector;
import ro.garnerio.android.player.controls.ChannelSelector;
import ro.garnerio.android.player.controls.SeriesSelector;
import ro.garnerio.android.player.proxy.PassMiddleMan;
import ro.garnerio.android.player.proxy.TSMiddleMan;

/**
 * Acts as its own delegate for image loading, ads, button clicks and arrow navigation, so each
 * callback below is routed through this single instance.
 */
public class GarneRioPlayer extends Activity implements ImageLoader.ImageLoaderDelegate, AdManager.AdManagerDelegate, View.OnClickListener, HorizontalListView.ArrowNavigationListener
{
	/**
	 * Listener type held by the static g_playEventsCallback field; the PLAYER_* constants name its
	 * event codes.
	 */
	public interface PlayerStatusCallback
	{
		public static final int PLAYER_START_PLAYING = 0;
		public static final int PLAYER_START_PAUSE = 1;
		public static final int PLAYER_STOPPED = 2;
		
		public void playerStatusChanged(GarneRioPlayer player, int event, final String eventMessage, final boolean isFinal);
	}
	
	/**
	 * Notified from onStart, onStop and onRestart through the static g_lifecycleCallback, when
	 * that field is non-null, with this activity as the argument.
	 */
	public interface ActivityLifecycleCallback
	{
		public void ActivityOnStart(Activity act);
		public void ActivityOnStop(Activity act);
		public void ActivityOnRestart(Activity act);
	}
	
	
	/**
	 * Fraction of the screen that the video and black backdrop shrink to while a banner shows. It
	 * also splits touches: on an 800 by 480 screen, taps with x above 600 or y above 360 open the
	 * banner link.
	 */
	public static final float BANNER_RESCALE_RATIO = 0.75f;
	
	/**
	 * Dialog ids passed to showDialogAsync and switched on in onCreateDialog.
	 */
	public static final int DIALOGTYPE_CANNOT_START = 0;
	public static final int DIALOGTYPE_ERROR_RECEIVED = 1;
	public static final int DIALOGTYPE_OPEN_PREROLL_URL = 2;
	public static final int DIALOGTYPE_OPEN_BANNER_URL = 3;
	public static final int DIALOGTYPE_GEOPROTECTION = 4;
	public static final int DIALOGTYPE_RESUMEDENIED = 5;
	public static final int DIALOGTYPE_WARNING_3G = 6;
	
	/**
	 * Result code set just before finishing when the time-limit timer fires.
	 */
	public static final int RESULT_TIME_LIMIT_EXCEEDED = 2;
	public static final int RESULT_TRAILER_SELECTED = 3;
	
	/**
	 * Intent extra keys read by GetStreamingDetails and getStationUiFromBundle;
	 * EXTRA_RUNNING_APPLICATION is read in onCreate to choose the theme.
	 */
	public static final String EXTRA_PLAY_URL = "playURL";
	public static final String EXTRA_INDEX_SERVER_NAME = "indexServerName";
	public static final String EXTRA_INDEX_SERVER_PORT = "indexServerPort";
	public static final String EXTRA_ESN_KEY = "esnKey";
	public static final String EXTRA_PUBLISHER = "publisher";
	public static final String EXTRA_DEVICE_ID = "deviceID";
	public static final String EXTRA_IS_VOD = "isVOD";
	public static final String EXTRA_CONNECTION_TYPE = "connectionType";
	public static final String EXTRA_STREAM_TYPE = "streamType";
	public static final String EXTRA_SERVER_PORT = "serverPort";
	public static final String EXTRA_STREAM_HIGH = "streamHigh";
	public static final String EXTRA_STREAM_LOW = "streamLow";
	public static final String EXTRA_APP_NAME = "appName";
	public static final String EXTRA_APP_INST = "appInst";
	public static final String EXTRA_PBX_HIGH_1 = "pbxHigh1";
	public static final String EXTRA_PBX_HIGH_2 = "pbxHigh2";
	public static final String EXTRA_PBX_LOW_1 = "pbxLow1";
	public static final String EXTRA_PBX_LOW_2 = "pbxLow2";
	public static final String EXTRA_PBX_FAIL_URL = "pbxFailURL";
	public static final String EXTRA_DELAY_HIGH = "delayHigh";
	public static final String EXTRA_DELAY_LOW = "delayLow";
	public static final String EXTRA_WILL_START_PLAYING_URL = "willStartPlayingURL";
	public static final String EXTRA_SHOULD_RESUME_URL = "shouldResumeURL";
	public static final String EXTRA_SUBTITLES_URL = "subtitlesURL";
	public static final String EXTRA_GEO_PROTECTION = "geoProtection";
	public static final String EXTRA_OTHER_PARAMS = "otherParams";
	public static final String EXTRA_RESTRICTION_URL = "restrictionURL";
	public static final String EXTRA_REDIRECT_RESTRICTION_URL = "redirectRestrictionURL";
	public static final String EXTRA_AD_ROOT = "adRoot";
	public static final String EXTRA_REFERRER = "referrer";
	public static final String EXTRA_WARNING_3G = "warning3g";
	public static final String EXTRA_USE_STATION_LIST = "useStationList";
	public static final String EXTRA_STATION_LISTS = "stationLists";
	public static final String EXTRA_ENABLE_WIDE_SCREEN_SWITCH = "enableWideScreenSwitch";
	public static final String EXTRA_SERVER_OVERRIDE_NAME = "serverOverrideName";
	public static final String EXTRA_DEVICE_SIGNATURE = "deviceSignature";
	public static final String EXTRA_PRIVATE_KEY_HEX = "privateKeyHex";
	public static final String EXTRA_TOKEN_HIGH = "tokenHigh";
	public static final String EXTRA_TOKEN_LOW = "tokenLow";
	public static final String EXTRA_REQUIRES_PIN = "requiresPIN";
	public static final String EXTRA_IS_TRAILER = "isTrailer";
	public static final String EXTRA_USE_TS_PROXY = "useTSProxy";
	public static final String EXTRA_RUNNING_APPLICATION = "runningApplication";
	
	/**
	 * Values of the connection-type extra. PBX streams use paired slots (pbxHigh1/2, pbxLow1/2)
	 * instead of streamHigh/streamLow, and the geo check runs only for DIRECTURL and PBX.
	 */
	public static final int CONNECTIONTYPE_BALANCER = 0;
	public static final int CONNECTIONTYPE_DIRECTURL = 1;
	public static final int CONNECTIONTYPE_PBX = 2;
	public static final int CONNECTIONTYPE_MP4AUTH = 3;
	
	/**
	 * Values of the station-list extra that choose which selector UI, if any,
	 * getStationUiFromBundle builds.
	 */
	public static final int STATION_LIST_NONE = 0;
	public static final int STATION_LIST_CHANNELS = 1;
	public static final int STATION_LIST_SERIES = 2;
	public static final int STATION_LIST_TRAILERS = 3;
	
	/**
	 * Loader tags passed to ImageLoader and dispatched on in ImageReady; tags of zero or below
	 * count as tooltip atlas images, so these stay positive.
	 */
	public static final int IC_INDEX_STATION = 1;
	private static final int IC_INDEX_BANNER = 2;
	public static final int IC_INDEX_TRAILER = 3;
	public static final int IC_INDEX_RESTRICTION_BG = 4;
	public static final int IC_INDEX_SEASON = 5;
	
	/**
	 * Static, so shared by every instance of this activity and kept across launches until
	 * overwritten.
	 */
	public static ActivityLifecycleCallback g_lifecycleCallback = null;
	/**
	 * Set by GetJsonStreamingDetails to the last stream JSON, or to null when the activity was not
	 * started for a result.
	 */
	public static JSONObject g_playedJson = null;
	public static JSONObject g_trailerJson = null;
	public static PlayerStatusCallback g_playEventsCallback = null;
	public static boolean IS_STB_BUILD = false;

	
	private static final String TAG = "MediaPlayer";
	
	/**
	 * Play image chosen per theme in onCreate and shown by setPlayButtonAspect.
	 */
	private int m_playButtonResource;
	
	StreamingDetails getStream() { return m_stream; }
	
	void setPlayURL(Uri value) { m_playURL = value; }
	Uri getPlayURL() { return m_playURL; }
	
	void setGeoProtected(boolean value) { m_isGeoProtected = value; }
	
	RestrictionHandler getRestrictioner() { return m_restrictioner; }
	
	void setLastPBXClipURL(Uri value) { m_lastPBXClipURL = value; }
	
	/**
	 * Created once by checkTimeLimited; while it is non-null, later play calls do not schedule a
	 * second timer.
	 */
	Timer m_timeLimitTimer;
	/**
	 * Volatile because it may be read off the UI thread; set true in onPauseInternal before stop,
	 * and false again on resume.
	 */
	volatile boolean m_isQuitting;
	/**
	 * Set on pause, from a server start offset or from a stored clock; m_seekOnResumeMillis holds
	 * the target position in milliseconds.
	 */
	boolean m_needsSeekOnResume;
	int  m_seekOnResumeMillis;
	private RestrictionHandler m_restrictioner;
	private boolean m_isTrailer;
	private boolean m_isGeoProtected;
	private Uri m_lastPBXClipURL;
	
	public int getCurrentStationSetIndex() { return m_currentStationSetIndex; }
	public int getCurrentStationIndex() { return m_currentStationIndex; }
	
	/**
	 * Filled by GetStreamingDetails and overwritten per item by GetJsonStreamingDetails.
	 */
	private StreamingDetails m_stream;
	private Uri m_playURL;
	/**
	 * Saved clocks keyed by the streamLow name, at most 20 entries, mirrored to shared preferences
	 * as JSON.
	 */
	private HashMap<String, ClockEntry> m_clocks;
	
	Flags flags;
	
	AdManager m_adManager;
	
	
	private long m_authToken;
	
	long getAuthToken() { return m_authToken; }
	
	void setAuthToken(long value) { m_authToken = value; }
	
	/**
	 * Index of the playing list in m_stationLists and of the item within it; both stay 0 until a
	 * match is found.
	 */
	private int m_currentStationSetIndex;
	private int m_currentStationIndex;
	private BaseSelector m_selector;
	private int m_stationUIType;
	private JSONArray m_stationLists;
	
	/**
	 * Views whose Integer tag is at least this value select the station at tag minus 8000 in
	 * onClick, so tag 8003 plays station 3.
	 */
	private static final int CHANNEL_ITEM_TAG_OFFSET = 8000;
	
	/**
	 * When set, play keeps the seek position already stored instead of loading a saved or server
	 * one.
	 */
	boolean m_isHDChanging;
	boolean m_enableWideScreenSwitch;
	boolean m_doShowWideScreenSwitch;
	boolean m_isWideScreen;
	
	/**
	 * Landscape screen size in pixels: onCreate puts the larger display side in width and the
	 * smaller in height.
	 */
	int m_screenWidth;
	int m_screenHeight;
	int m_videoHeight;
	int m_videoWidth;

	/**
	 * Screen size relative to an 800 by 480 reference; a 1280 by 720 display gives 1.6 and 1.5.
	 */
	double m_heightMultiplier;
	double m_widthMultiplier;
	float  m_rescaleRatio;
	
	/**
	 * Video size after rescaling; HideBanner and ImageReady centre the surface using the gap
	 * between the screen and these values.
	 */
	int m_rescaledHeight;
	int m_rescaledWidth;
	
	/**
	 * m_isShowingControls tracks overlay visibility and showControls flips it. m_isPrerolling is
	 * true while the preroll ad clip plays; m_hasPrerolled becomes true once that clip is done or
	 * skipped.
	 */
	boolean m_isBannerShowing;
	boolean m_isShowingControls;
	boolean m_isPrerolling;
	boolean m_hasPrerolled;
	
	/**
	 * Created lazily in stop and filled with each episode that got through prepareAsync and was
	 * later stopped; null until the first such stop.
	 */
	private Set<EpisodeIndex> m_watchedEpisodes;
	
	private boolean m_hasSubtitles;
	private SubtitlesHelper m_subtitlesHelper;
	
	private boolean m_hasHighDef;
	boolean m_isHighDef;
	/**
	 * m_pendingEpisode is set when a station is chosen, moved to m_validatedEpisode once
	 * playAfterTests gets past prepareAsync, and stop then records the validated one as watched.
	 */
	private EpisodeIndex m_pendingEpisode;
	private EpisodeIndex m_validatedEpisode;
	
	private View m_controlsHolder;
	private RelativeLayout m_controllerTop;
	private RelativeLayout m_controllerBottom;
	ProgressBar  m_loadingBar;
	ImageButton m_playButton;
	private ImageButton m_prevButton;
	private ImageButton m_nextButton;
	private ImageButton m_fontUpButton;
	private ImageButton m_fontDownButton;
	private ImageButton m_closeButton;
	private TextView m_fontSubLabel;
	private ToggleButton m_highdefButton;
	TextView  m_widescreenButton;
	TextView	m_clockText;
	SurfaceView	m_surface;
	CustomSeekbar m_seekbar;
	private ImageView	m_bannerHolder;
	private View m_pitchBlack;
	RelativeLayout  m_restrictView;
	ImageView 		m_restrictImage;
	TextView 		m_restrictLabel;
	
	/**
	 * When true, play reuses m_lastPBXClipURL instead of asking URLHelper for a new clip URL, and
	 * clears the flag.
	 */
	boolean m_playCalledOnPBXDelayEnd;
	
	MediaPlayerHarness m_player;

	/**
	 * When non-null, replaces the default text of the cannot-start and error dialogs.
	 */
	String m_errorMessage;

	boolean m_skipNextRedirect;
	
	PlayerListener m_playerListener;
	ControlsListener m_controlsListener;
	
	/**
	 * Created once and reused, so removeCallbacks in clearScheduledHideControls finds the pending
	 * instance.
	 */
	private HideControlsRunnable m_hideControlsRunnable;
	
	private final boolean m_isPassMiddleManEnabled = false;
	private PassMiddleMan m_passMiddleMan;
	private final boolean m_isTSMiddleManEnabled = false;
	private TSMiddleMan m_tsMiddleMan;
	
	private AnalyticsTracker.TrackerObjKey m_gaKey;		
	/**
	 * Preferences file and keys for the HD choice and the saved clock JSON.
	 */
	private static final String MD_PLAYER_PREFERENCES = "MDPlayerPreferences";
	private static final String PREF_IS_HD = "isHD";
	private static final String PREF_CLOCKS_JSON = "clocksJSON";
	
	
/**
 * Builds the view tree, reads the stream settings and decides which controls exist; playback
 * itself starts later from onResume.
 */
@Override
public void onCreate(Bundle savedBundle)
{
	Log.i(TAG, "[create]");
	
	super.onCreate(savedBundle);
	
	// The launching intent must carry extras; an unknown app name gets the default theme and play
	// icon.
	String runningAppString = Common.safeString(getIntent().getExtras().getString(GarneRioPlayer.EXTRA_RUNNING_APPLICATION));
	
	Log.i(TAG, "runningAppString=" + runningAppString);
	
	if(runningAppString.compareTo("seenow") == 0)
	{
		m_playButtonResource = R.drawable.play_seenow;
		setTheme(R.style.PlayerTheme_Seenow);
	}
	else if(runningAppString.compareTo("tvrPlus") == 0)
	{
		m_playButtonResource = R.drawable.play;
		setTheme(R.style.PlayerTheme_TVR);
	}
	else
	{
		m_playButtonResource = R.drawable.play;
		setTheme(R.style.PlayerTheme);
	}
	
	// Must come before setContentView, and the theme above must also be set before the layout is
	// inflated.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.player);
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
	m_clocks = new HashMap<String, ClockEntry>();
	
	flags = new Flags();
	
	m_player = new MediaPlayerHarness(this); 

	m_rescaleRatio = 1f;
	
	m_isShowingControls = true;
	
	m_gaKey = new AnalyticsTracker.TrackerObjKey(this);
	
	m_playerListener = new PlayerListener(this);
	
	m_loadingBar = (ProgressBar) findViewById(R.id.loading_bar);
	
	int aPortraitSize = getWindow().getWindowManager().getDefaultDisplay().getWidth();
	int aLandscapeSize = getWindow().getWindowManager().getDefaultDisplay().getHeight();
	//flip sizes if, in fact, we're in portrait mode
	m_screenWidth = Math.max(aPortraitSize, aLandscapeSize);
	m_screenHeight = Math.min(aPortraitSize, aLandscapeSize);
	
	// Example: a 1280 by 720 display gives multipliers of 1.6 and 1.5.
	m_widthMultiplier = m_screenWidth / 800.0;
	m_heightMultiplier = m_screenHeight / 480.0;
	
	
	m_controlsListener = new ControlsListener(this, (ImageView)findViewById(R.id.seekbar_tooltip));
	m_controlsHolder = (RelativeLayout) findViewById(R.id.controls_holder);
	m_controllerTop = (RelativeLayout) findViewById(R.id.controls_holder_top);
	m_controllerBottom = (RelativeLayout) findViewById(R.id.controls_holder_bottom);
	m_playButton = (ImageButton) findViewById(R.id.button_play);
	m_prevButton = (ImageButton) findViewById(R.id.button_prev);
	m_nextButton = (ImageButton) findViewById(R.id.button_next);
	m_closeButton = (ImageButton) findViewById(R.id.button_close);
	m_fontSubLabel = (TextView) findViewById(R.id.label_sub);
	m_fontSubLabel.setText(Tr.SUB.get());
	m_fontUpButton = (ImageButton) findViewById(R.id.button_font_up);
	m_fontDownButton = (ImageButton) findViewById(R.id.button_font_down);
	m_widescreenButton = (TextView)findViewById(R.id.togglebutton_widescreen);
	m_highdefButton = (ToggleButton) findViewById(R.id.togglebutton_highdef);
	m_highdefButton.setVisibility(View.INVISIBLE);
	
	// The HD icon is sized to the button's layout size minus its padding. For example, a 60 by 50
	// button with 5 px padding on each side gets a 50 by 40 icon, drawn above the text.
	Drawable hdDrawable = getResources().getDrawable(R.drawable.hd_icon_selector);
	hdDrawable.setBounds(
			0,
			0,
			m_highdefButton.getLayoutParams().width - (m_highdefButton.getPaddingLeft() + m_highdefButton.getPaddingRight()),
			m_highdefButton.getLayoutParams().height - (m_highdefButton.getPaddingTop() + m_highdefButton.getPaddingBottom())
			);
	m_highdefButton.setCompoundDrawablePadding(m_highdefButton.getPaddingTop());
	m_highdefButton.setCompoundDrawables(null, hdDrawable, null, null);
	m_clockText = (TextView)findViewById(R.id.textview_clock);

	m_restrictView = (RelativeLayout)findViewById(R.id.restriction_view);
	m_restrictImage = (ImageView) findViewById(R.id.restriction_image);
	m_restrictLabel = (TextView)findViewById(R.id.restriction_label);

	m_playButton.setOnClickListener(this);
	
	m_closeButton.setOnClickListener(this);
	m_prevButton.setOnClickListener(this);
	m_nextButton.setOnClickListener(this);
	
	m_seekbar = (CustomSeekbar)findViewById(R.id.seekbar_clock);
	// Each key press moves the seekbar by 10000 units.
	m_seekbar.setKeyProgressIncrement(10000);
	
	m_seekbar.setCustomKeyListener(m_controlsListener);
	m_seekbar.setOnSeekBarChangeListener(m_controlsListener);

	m_bannerHolder = (ImageView)findViewById(R.id.banner_holder);
	
	m_isBannerShowing = false;
	
	m_pitchBlack = findViewById(R.id.pitch_black);
	
	m_isPrerolling = false;
	m_hasPrerolled = false;
	
	View oldSurface = m_surface;
	Log.i(TAG, "oldSurface=" + oldSurface);
	m_surface = (SurfaceView)findViewById(R.id.surface);
	Log.w(TAG, "[onResume] newSurface=" + m_surface);
	m_surface.getHolder().addCallback(m_playerListener);
	m_surface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	
	// The restriction handler must exist before GetStreamingDetails, which calls its SetStartTS.
	flags.isRestricted = false;
	m_restrictioner = new RestrictionHandler(this);


	// GetStreamingDetails uses m_widescreenButton and m_controlsListener, both set above, and
	// fills the m_stream fields that everything below reads.
	m_stream = new StreamingDetails();
	GetStreamingDetails();
	
	// The country check is a blocking network call. A mismatch makes the next play show the geo
	// dialog instead of starting.
	if(Common.stringIsNotEmpty(m_stream.geoProtection) && (m_stream.connectionType == CONNECTIONTYPE_DIRECTURL || m_stream.connectionType == CONNECTIONTYPE_PBX))
		CheckGeoProtection();
	
	//subs
	if(m_stream.subtitlesURL == null || m_stream.subtitlesURL.length() <= 0)
	{
		m_hasSubtitles = false;
		m_fontSubLabel.setVisibility(View.INVISIBLE);
		m_fontUpButton.setVisibility(View.INVISIBLE);
		m_fontDownButton.setVisibility(View.INVISIBLE);
	}
	else
	{
		m_hasSubtitles = true;
		m_subtitlesHelper = new SubtitlesHelper(this);
		Log.i(TAG, "sub helper: " + m_subtitlesHelper);
		m_fontUpButton.setOnClickListener(this);
		m_fontDownButton.setOnClickListener(this);
	}
	
	// HD is offered only when a high variant survived the slot shuffle in GetStreamingDetails
	// (streamHigh, or pbxHigh1 for PBX), and on set-top builds only for VOD. A stream with a
	// single variant ends up in the low slot and gets no HD button.
	if(((m_stream.connectionType != CONNECTIONTYPE_PBX && Common.stringIsNotEmpty(m_stream.streamHigh)) || ((m_stream.connectionType == CONNECTIONTYPE_PBX && Common.stringIsNotEmpty(m_stream.pbxHigh1)))) && ((IS_STB_BUILD && m_stream.isVOD) || (!IS_STB_BUILD)))
	{
		m_hasHighDef = true;
		m_isHighDef = readHDPrefs();
		m_highdefButton.setOnClickListener(this);
	}
	else
	{
		m_hasHighDef = false;
		m_isHighDef = false;
		m_highdefButton.setVisibility(View.GONE);
	}
	
	m_clockText.setVisibility(shouldShowSeekBar() ? View.VISIBLE : View.INVISIBLE);
	m_seekbar.setVisibility(shouldShowSeekBar() ? View.VISIBLE : View.INVISIBLE);
	
	
	//hidding the seekbar if it's not vod. For live streams. 
	if(!shouldShowSeekBar())
	{
		// Streams without a seekbar get a shorter bottom bar of 68 dp, for example 136 px at
		// density 2.
		float density = this.getResources().getDisplayMetrics().density;
		m_controllerBottom.getLayoutParams().height = (int) (68 * density);
	}
	
	// Built from the final stream settings, so it has to follow GetStreamingDetails.
	m_adManager = new AdManager(this, this, m_stream.adRoot, m_stream.referrer, m_stream.streamHigh, m_stream.isVOD);
	
	m_currentClockMillis = 0;
	m_isQuitting = false;
}

/**
 * Seeking and position saving apply only to VOD streams not routed through the TS proxy;
 * GetStreamingDetails forces the proxy off, so in practice this is isVOD.
 */
private boolean shouldShowSeekBar()
{
	return ((m_stream.isVOD) && !m_stream.useTSProxy);
}

public boolean streamRequiresPin(){return m_stream.requiresPIN;}

/**
 * Looks for the playing stream in the station lists, matching streamHigh against an item's high
 * stream name or playURL against its playURL. The first match sets both indices and the pending
 * episode. With no match the list type drops to none and no selector is built. Because this runs
 * after the slot shuffle, a non-PBX stream whose only variant moved to streamLow can match only by
 * playURL.
 */
private void getStationUiFromBundle(Bundle b){
	// Without the extra the type is none and no list is parsed.
	m_stationUIType = b.getInt(EXTRA_USE_STATION_LIST, STATION_LIST_NONE);
	Log.i(TAG, "station list type: " + m_stationUIType);
	
	if(m_stationUIType != STATION_LIST_NONE)
	{	
		m_stationLists = Common.jsonArrayWithString(b.getString(EXTRA_STATION_LISTS));
		boolean stationFound = false;
		
		// Declared outside the loops so the indices of the match survive both breaks.
		int sla = 0;
		int s = 0;
		for(;sla < m_stationLists.length(); ++sla)
		{
			JSONObject stationList = JsonEX.getObject(m_stationLists, sla);
			JSONArray stations = JsonEX.getArray(stationList, "items");
			for(s = 0; s < stations.length(); ++s)
			{
				JSONObject station = JsonEX.getObject(stations, s);
				if(
						(Common.stringIsNotEmpty(m_stream.streamHigh) && (m_stream.streamHigh.compareTo(station.optString("high quality stream name")) == 0)) ||
						(Common.stringIsNotEmpty(m_stream.playURL) && (m_stream.playURL.compareTo(station.optString("playURL")) == 0))
						)
				{
					stationFound = true;
					break;
				}
			}
			if(stationFound) break;
		}
		
		if(!stationFound)
		{
			m_stationUIType = STATION_LIST_NONE;
			Log.i(TAG, "station list not found.");
			return;
		}
		
		m_currentStationSetIndex = sla;
		m_currentStationIndex = s;
		m_pendingEpisode = new EpisodeIndex(sla, s);
		
		if(m_stationUIType == STATION_LIST_CHANNELS)
		{
			setupChannelUI();
		}
		else if(m_stationUIType == STATION_LIST_SERIES)
		{
			setupSeriesUI();
		}
		else if(m_stationUIType == STATION_LIST_TRAILERS)
		{
			// Trailer mode always uses the first list, whichever list matched.
			JSONObject listItem = JsonEX.getObject(m_stationLists, 0);
			m_controlsListener.getTrailerManager().resetManager(listItem.optJSONArray("items"), m_currentStationIndex);
		}
	}
}

/**
 * Copies intent extras into m_stream with defaults. A JSON document fetched from playURL then
 * overrides them, the stream slots are normalised, and the station and widescreen UI are set up.
 * The fetch blocks the calling thread.
 */
void GetStreamingDetails()
{
	// Missing keys read as null or 0 unless a default is passed.
	Bundle b = getIntent().getExtras();
	
	//common
	m_stream.playURL = b.getString(EXTRA_PLAY_URL);
	m_stream.indexServerName = b.getString(EXTRA_INDEX_SERVER_NAME);
	// A missing host falls back to a built-in default name; a missing or non-positive port falls
	// back to 80.
	if(Common.stringIsEmpty(m_stream.indexServerName)) m_stream.indexServerName = "index.videohost.example";
	m_stream.indexServerPort = b.getInt(EXTRA_INDEX_SERVER_PORT, -1);
	if(m_stream.indexServerPort <= 0) m_stream.indexServerPort = 80;
	m_stream.publisherID = b.getInt(EXTRA_PUBLISHER);
	m_stream.deviceID = b.getString(EXTRA_DEVICE_ID);
	m_stream.streamType = b.getString(EXTRA_STREAM_TYPE);
	if(Common.stringIsEmpty(m_stream.streamType)) m_stream.streamType = "hls";
	m_stream.connectionType = b.getInt(EXTRA_CONNECTION_TYPE, CONNECTIONTYPE_BALANCER);
	m_stream.isVOD = b.getBoolean(EXTRA_IS_VOD, true);
	m_stream.esnKey = b.getString(EXTRA_ESN_KEY);
	// the TS proxy is always disabled, whatever the extra says
	b.getBoolean(EXTRA_USE_TS_PROXY, false);
	m_stream.useTSProxy = false;
	
	m_stream.serverPort = b.getInt(EXTRA_SERVER_PORT, 0);
	
	m_stream.streamHigh = b.getString(EXTRA_STREAM_HIGH);
	m_stream.streamLow = b.getString(EXTRA_STREAM_LOW);
	
	m_stream.appName = b.getString(EXTRA_APP_NAME);
	m_stream.appInst = b.getString(EXTRA_APP_INST);
	if(Common.stringIsEmpty(m_stream.appInst))	m_stream.appInst = "_definst_";
	m_stream.pbxHigh1 = b.getString(EXTRA_PBX_HIGH_1);
	m_stream.pbxHigh2 = b.getString(EXTRA_PBX_HIGH_2);
	m_stream.pbxLow1 = b.getString(EXTRA_PBX_LOW_1);
	m_stream.pbxLow2 = b.getString(EXTRA_PBX_LOW_2);
	m_stream.pbxFailURL = b.getString(EXTRA_PBX_FAIL_URL);
	m_stream.pbxDelaySec = b.getInt(m_isHighDef ? EXTRA_DELAY_HIGH : EXTRA_DELAY_LOW);
	m_restrictioner.SetStartTS();
	
	m_stream.subtitlesURL = b.getString(EXTRA_SUBTITLES_URL);
	m_stream.geoProtection = b.getString(EXTRA_GEO_PROTECTION);
	m_stream.otherParams = b.getString(EXTRA_OTHER_PARAMS);
	
	m_stream.willStartPlayingURL = b.getString(EXTRA_WILL_START_PLAYING_URL);
	m_stream.shouldResumeURL = b.getString(EXTRA_SHOULD_RESUME_URL);
	m_stream.restrictionURL = b.getString(EXTRA_RESTRICTION_URL);
	m_stream.redirectRestrictionURL = b.getString(EXTRA_REDIRECT_RESTRICTION_URL);
	
	m_stream.adRoot = b.getString(EXTRA_AD_ROOT);
	m_stream.referrer = b.getString(EXTRA_REFERRER);
	m_stream.warning3g = b.getString(EXTRA_WARNING_3G);
	
	m_stream.deviceSignature = b.getString(EXTRA_DEVICE_SIGNATURE);
	m_stream.privateKey = Common.hexStringToByteArray(b.getString(EXTRA_PRIVATE_KEY_HEX));
	
	m_stream.tokenHigh = b.getString(EXTRA_TOKEN_HIGH);
	m_stream.tokenLow = b.getString(EXTRA_TOKEN_LOW);
	m_stream.requiresPIN = b.getBoolean(EXTRA_REQUIRES_PIN, false);
	
	// Zero means no limit, since checkTimeLimited ignores non-positive values; readFromJson may
	// set a real one.
	m_stream.timeLimit = 0.0;
	
	// With a play URL, the stream JSON is fetched synchronously and its fields replace those read
	// from the extras.
	if(Common.stringIsNotEmpty(m_stream.playURL))
	{
		JSONObject json = Common.jsonDictWithContentsOfURL(m_stream.playURL);
		GetJsonStreamingDetails(json);
	}
	
	
	// some hacks
	if(m_stream.connectionType != CONNECTIONTYPE_PBX && Common.stringIsEmpty(m_stream.streamLow))
	{
		// A non-PBX stream with one variant ends up in the low slot together with its token,
		// leaving the high slot empty; position saving keys on streamLow.
		m_stream.streamLow = m_stream.streamHigh;
		m_stream.streamHigh = null;
		
		//sunt necesare in locul de mai jos si valorile pentru token
		m_stream.tokenLow = m_stream.tokenHigh;
		m_stream.tokenHigh = null;
		
	}
	else 
	if(m_stream.connectionType == CONNECTIONTYPE_PBX)
	{
		// Each PBX pair is compacted so that slot 1 is filled from slot 2, and if no low pair
		// exists the high pair becomes the low one. Example: with only pbxHigh2 set, pbxHigh1
		// takes it, then it moves down to pbxLow1, leaving pbxLow2 and both high slots null.
		if(Common.stringIsEmpty(m_stream.pbxLow1))
		{
			m_stream.pbxLow1 = m_stream.pbxLow2;
			m_stream.pbxLow2 = null;
		}
		if(Common.stringIsEmpty(m_stream.pbxHigh1))
		{
			m_stream.pbxHigh1 = m_stream.pbxHigh2;
			m_stream.pbxHigh2 = null;
		}
		if(Common.stringIsEmpty(m_stream.pbxLow1))
		{
			m_stream.pbxLow1 = m_stream.pbxHigh1;
			m_stream.pbxLow2 = m_stream.pbxHigh2;
			m_stream.pbxHigh1 = null;
			m_stream.pbxHigh2 = null;
		}
	}
	//end hacks
	
	getStationUiFromBundle(b);
	
	m_stream.serverOverrideName = b.getString(EXTRA_SERVER_OVERRIDE_NAME);
	
	// The widescreen switch shows only when the extra enables it, and its label follows
	// m_isWideScreen.
	m_enableWideScreenSwitch = b.getBoolean(EXTRA_ENABLE_WIDE_SCREEN_SWITCH);
	m_doShowWideScreenSwitch = m_enableWideScreenSwitch;
	setWidescreenButtonSelected(m_isWideScreen);
	m_widescreenButton.setVisibility(m_enableWideScreenSwitch ? View.VISIBLE : View.INVISIBLE);
	if(m_enableWideScreenSwitch)
		m_widescreenButton.setOnClickListener(this);
	
	// Trailer status also follows the station list type, so it is computed after
	// getStationUiFromBundle.
	m_isTrailer = b.getBoolean(EXTRA_IS_TRAILER) || m_stationUIType == STATION_LIST_TRAILERS;
}

/**
 * Applies one stream JSON to m_stream, restarts the restriction timestamp and reloads the seekbar
 * tooltips from the JSON's prefix; used at startup and on every station change.
 */
public void GetJsonStreamingDetails(JSONObject json)
{	
	//caching this JSON for more data (trailer data can be inserted by outer activity).
	g_playedJson = (getCallingActivity() != null) ? json : null;
	
	m_stream.readFromJson(json);
	m_restrictioner.SetStartTS();
	
	m_controlsListener.getTooltipManager().resetManager(json.optString("prefix"), 800, 400, 5, 80, 40, m_seekbar);
}

@Override
protected void onStart()
{
	super.onStart();
	// If the slot shuffle emptied streamHigh, the analytics key ends in the text null.
	m_gaKey.setKey("MediaPlayer : " + m_stream.streamHigh);
	AnalyticsTracker.getTracker().trackActivityStart(m_gaKey);
	if(g_lifecycleCallback != null) g_lifecycleCallback.ActivityOnStart(this); 
}

@Override
protected void onResume()
{
	super.onResume();
	onResumeInternal();
}
	
/**
 * Clears the quitting flag, restarts ads and marks the activity resumed before calling play, then
 * starts the seekbar and subtitle updaters where they apply.
 */
void onResumeInternal()
{
	if(m_stream.useTSProxy)
	{
		m_tsMiddleMan = new TSMiddleMan(this);
	}
	
	m_isQuitting = false;
	Log.i(TAG, "[resume] q:" + m_isQuitting + "isVOD:" + m_stream.isVOD);
	
	m_adManager.StartManager();
	Log.i(TAG, "[resume]");
	flags.isResumed = true;
	play();
	if(shouldShowSeekBar())
		m_controlsListener.runUpdater();
	if(m_hasSubtitles)
		m_subtitlesHelper.runUpdater();
	
}

@Override
protected void onPause()
{
	super.onPause();
	onPauseInternal();
}

/**
 * The position is saved and announced before stop resets the player, and m_isQuitting is raised
 * before stop. The last clock value is kept so the next resume seeks back to it.
 */
void onPauseInternal()
{
	if(m_stream.useTSProxy && m_tsMiddleMan != null)
		m_tsMiddleMan.Destroy();
	
	m_tsMiddleMan = null;
	m_passMiddleMan = null;
	
	Log.i(TAG, "[pause]");
	saveSeekbarPosition();
	m_isQuitting = true;
	stop();
	m_needsSeekOnResume = true;
	m_seekOnResumeMillis = m_currentClockMillis;
	
	Log.i(TAG, "[pause] q:" + m_isQuitting);
}

@Override
protected void onStop()
{
	super.onStop();
	AnalyticsTracker.getTracker().trackActivityStop(m_gaKey);
	if(g_lifecycleCallback != null) g_lifecycleCallback.ActivityOnStop(this); 
	// Cached tooltip image files are deleted whenever the activity stops.
	m_controlsListener.getTooltipManager().removeCachedFiles(this);
}

@Override
protected void onDestroy()
{	
	super.onDestroy();
	// The player is released only here; pause just stops and resets it.
	m_player.release();
}

@Override
protected void onRestart()
{
	super.onRestart();
	if(g_lifecycleCallback != null) g_lifecycleCallback.ActivityOnRestart(this); 
}

/**
 * Handles only ACTION_DOWN. While the controls show, touches on the top or bottom bar return false
 * so the buttons there receive them. During preroll, a tap elsewhere opens the ad-link dialog if a
 * click URL exists. With a banner showing, a tap outside the shrunken video opens the banner
 * dialog. Any other tap toggles the controls.
 */
@Override
public boolean onTouchEvent(MotionEvent e)
{
	boolean retVal = false;
	
	if(e.getAction() == MotionEvent.ACTION_DOWN)
	{
		Log.i(TAG, "TouchEvent: action=" + e.getAction() + "("+e.getX() +", " + e.getY() + ") | isPrerolling:" +  m_isPrerolling+ " isBannerShowing:" + m_isBannerShowing + " | clickURL:" + m_adManager.m_clickURL);
		
		//don't play on controlsbar touch.
		if(!m_isShowingControls || (!(e.getY() <= (m_controllerTop.getTop() + m_controllerTop.getHeight())) && !(e.getY() >= m_controllerBottom.getTop())))
		{
			if(m_isPrerolling)
			{
				if(m_adManager.m_prerollClickURL == null || m_adManager.m_prerollClickURL.length() <= 0)
				{
					showControls();
				}
				else
				{
					showDialogAsync(DIALOGTYPE_OPEN_PREROLL_URL);
				}
			}
			else if(m_isBannerShowing)
			{
				if((e.getX() > m_screenWidth * BANNER_RESCALE_RATIO || e.getY() > m_screenHeight * BANNER_RESCALE_RATIO) && m_adManager.m_clickURL != null && m_adManager.m_clickURL.length() > 0)
				{
					showDialogAsync(DIALOGTYPE_OPEN_BANNER_URL);
				}
				else
				{
					showControls();
				}
			}
			else
			{
				showControls();
			}
			retVal = true;
		}
		
	}
	
	
	return retVal;
}

public int getStationListUIType()
{
	return m_stationUIType;
}

/**
 * Closes the series selector once the seekbar tooltip image is at least as tall as the selector's
 * bottom margin space.
 */
void tryHideSeriesSelectorIfNeeded()
{
	if( m_controlsListener != null && m_selector != null && (m_selector instanceof SeriesSelector))
	{
		SeriesSelector ss = (SeriesSelector)m_selector;
		if(m_controlsListener.getTooltipImageHeight() >= ss.getBottomMarginSpace())
		{
			ss.tryClose();
		}
	}
}

/**
 * The channel selector is attached before updateView(0); the series selector below shows the
 * current season before being attached.
 */
private void setupChannelUI()
{
	m_selector = new ChannelSelector(this);
	
	m_selector.inflateLayout(getLayoutInflater());
	
	m_selector.setData(m_stationLists);
	m_selector.addToLayout((RelativeLayout)m_controlsHolder, m_controllerTop, m_controllerBottom);
	m_selector.updateView(0);

}

private void setupSeriesUI()
{
	m_selector = new SeriesSelector(this, this);
	
	m_selector.inflateLayout(getLayoutInflater());
	
	m_selector.setData(m_stationLists);
	m_selector.updateView(m_currentStationSetIndex);
	m_selector.addToLayout((RelativeLayout)m_controlsHolder, m_controllerTop, m_controllerBottom);
}

private JSONArray getCurrentStationList()
{
	return JsonEX.getArray(JsonEX.getObject(m_stationLists, m_currentStationSetIndex), "items");
}

private void playChannel(int i)
{
	playChannel(m_currentStationSetIndex, i);
}

/**
 * Switches to item ci of list si and ignores a request for the current item. It disables prev and
 * next until showControls re-enables them, refreshes the selector and loads the item, fetching its
 * JSON when it has a playURL. It then applies the new settings, repeats the slot shuffle of
 * GetStreamingDetails and calls play.
 */
public void playChannel(int si, int ci)
{
	if(m_currentStationSetIndex == si && m_currentStationIndex == ci)
	{
		Log.w(TAG, "cannot play channel #" + ci + " from #" + si + " series. Already playing.");
		return;
	}
	
	
	m_prevButton.setEnabled(false);
	m_nextButton.setEnabled(false);
	m_currentStationSetIndex = si;
	m_currentStationIndex = ci;
	m_pendingEpisode = new EpisodeIndex(si, ci);
	
	if(m_stationUIType == STATION_LIST_CHANNELS)
	{
		m_selector.updateView(0);
	}
	else if(m_stationUIType == STATION_LIST_SERIES)
	{
		m_selector.updateView(m_currentStationSetIndex);
	}
	
	JSONArray episodes = getCurrentStationList();
	JSONObject item = JsonEX.getObject(episodes, ci);
	if(item.has("playURL"))
	{
		String url = item.optString("playURL");
		item = Common.jsonDictWithContentsOfURL(url);
	}
	
	// Must run before GetJsonStreamingDetails overwrites m_stream, so the position is stored under
	// the old stream's name.
	if(m_stream.isVOD)
		saveSeekbarPosition();
	
	GetJsonStreamingDetails(item);
	
	// some hacks
	if(m_stream.connectionType != CONNECTIONTYPE_PBX && Common.stringIsEmpty(m_stream.streamLow))
	{
		m_stream.streamLow = m_stream.streamHigh;
		m_stream.streamHigh = null;

		//sunt necesare in locul de mai jos si valorile pentru token
		m_stream.tokenLow = m_stream.tokenHigh;
		m_stream.tokenHigh = null;
		
	}
	else 
	if(m_stream.connectionType == CONNECTIONTYPE_PBX)
	{
		if(Common.stringIsEmpty(m_stream.pbxLow1))
		{
			m_stream.pbxLow1 = m_stream.pbxLow2;
			m_stream.pbxLow2 = null;
		}
		if(Common.stringIsEmpty(m_stream.pbxHigh1))
		{
			m_stream.pbxHigh1 = m_stream.pbxHigh2;
			m_stream.pbxHigh2 = null;
		}
		if(Common.stringIsEmpty(m_stream.pbxLow1))
		{
			m_stream.pbxLow1 = m_stream.pbxHigh1;
			m_stream.pbxLow2 = m_stream.pbxHigh2;
			m_stream.pbxHigh1 = null;
			m_stream.pbxHigh2 = null;
		}
	}
	//end hacks
	
	play();
}

/**
 * Moves to the next item, or to the first item of the next list when at the end of one, and
 * returns false at the last item of the last list. Example: with lists of 3 and 2 items, (0,2)
 * moves to (1,0) and (1,1) returns false.
 */
boolean tryAdvanceEpisode()
{
	JSONArray episodes = JsonEX.getArray(JsonEX.getObject(m_stationLists, m_currentStationSetIndex), "items");
	
	SeriesSelector ss;
	if(m_selector instanceof SeriesSelector)
		ss = (SeriesSelector)m_selector;
	else
		ss = null;
	
	if(m_currentStationIndex < episodes.length() - 1)
	{
		if(ss != null) ss.setShouldAutoscrollOnUpdate(true);
		
		playChannel(m_currentStationSetIndex, m_currentStationIndex + 1);
		return true;
	}
	else
	{
		if(m_stationLists != null && m_currentStationSetIndex < (m_stationLists.length() - 1))
		{
			if(ss != null) ss.setShouldAutoscrollOnUpdate(true);
			
			playChannel(m_currentStationSetIndex + 1, 0);
			return true;
		}
	}
	
	return false;
}

void updateSeriesUICentering()
{
}

void play()
{
	Log.i(TAG, "### play ### isResumed="+flags.isResumed+" isSurfaceReady="+flags.isSurfaceReady);
	// Returns early unless both the resumed and surface-ready flags are set, so a call made before
	// either holds starts nothing.
	if(!flags.isResumed || !flags.isSurfaceReady)
		return;
	
	Log.i("MPEvent", "mpd play");
	if(m_player.isPlaying())
		stop();

	flags.isPrepared = false;
	flags.isVideoSizeKnown = false;
	
	Log.i(TAG, "hasPrerolled:" + m_hasPrerolled + " | prerollClip:" + m_adManager.m_prerollClip);
	// With no preroll clip, or one already played, the main stream path runs; otherwise the
	// preroll clip plays first with m_isPrerolling set.
	if(m_hasPrerolled || m_adManager.m_prerollClip == null || m_adManager.m_prerollClip.length() == 0)
	{
		m_hasPrerolled = true;
		m_adManager.PrerollEnded();
		//play vod from start or specified position
		if(m_stream.isVOD && !m_isTrailer)
		{
			if(m_isHDChanging)
			{
				Log.i(TAG, "current clock mantained to:" + m_seekOnResumeMillis / 1000 + " sec.");
			}
			else
			{
				if(m_stream.startSec > 0 && Common.stringIsNotEmpty(m_stream.announceSecOnStopURL))
				{
					Log.w(TAG, "the server wants to start from: " + m_stream.startSec);
					m_needsSeekOnResume = true;
					m_seekOnResumeMillis = m_stream.startSec * 1000; 
				}
				else
				{
					loadSeekbarPosition();
					updateBySeekbarPosition();
				}
			}
		}
		
		// After a PBX delay, the URL built earlier is reused instead of a new one being requested.
		if(m_stream.connectionType == CONNECTIONTYPE_PBX && m_playCalledOnPBXDelayEnd)
		{
			m_playCalledOnPBXDelayEnd = false;
			m_playURL = m_lastPBXClipURL;
		}
		else
			m_playURL = URLHelper.getClipURL(GarneRioPlayer.this);
		
		// Checks run in this order and stop at the first that fails: geo block, no clip URL,
		// resume denied, then restriction. A restricted stream shows no dialog here.
		if(m_isGeoProtected)
			showDialogAsync(DIALOGTYPE_GEOPROTECTION);
		else if(m_playURL == null)
		{
			Log.i(TAG, "getClipURL returned null, quitting.");
			showDialogAsync(DIALOGTYPE_CANNOT_START);
		}
		else if(!m_restrictioner.shouldResume())
		{
			showDialogAsync(DIALOGTYPE_RESUMEDENIED);
		}
		else if(!m_restrictioner.isRestricted())
		{
			checkTimeLimited();
			
			// On mobile data with a warning text set, the dialog's Yes button continues to
			// playAfterTests.
			if(!Common.getWifiState(this) && Common.stringIsNotEmpty(m_stream.warning3g))
				showDialogAsync(DIALOGTYPE_WARNING_3G);
			else
				playAfterTests();
		}
	}
	else
	{
		m_isPrerolling = true;
		m_playURL = Uri.parse(m_adManager.m_prerollClip);
		playAfterTests();
	}
	
}



/**
 * Applies only to streams without a seekbar and with a positive limit, and arms at most one Timer
 * per activity; a 2.5 s limit fires after 2500 ms. The task runs on the timer thread, so it posts
 * the finish to the surface's UI thread.
 */
private void checkTimeLimited()
{
	if(!shouldShowSeekBar() && !(m_stream.timeLimit <= 0))
	{
		Log.i(TAG, "checTimeLimited called, isVod=" + m_stream.isVOD + " timeLimit=" + m_stream.timeLimit);
		if(m_timeLimitTimer == null)
		{
			m_timeLimitTimer = new Timer();
			m_timeLimitTimer.schedule(new TimerTask()
			{
			   	@Override
			   	public void run()
			   	{
			   		m_surface.post(new Runnable()
			   		{						
						@Override
						public void run()
						{
							Log.i(TAG, "Going back. time limit exceeded");
							GarneRioPlayer.this.setResult(RESULT_TIME_LIMIT_EXCEEDED);
							GarneRioPlayer.this.finish();
							
						}
					});
			   	}
			}, (long)(m_stream.timeLimit * 1000.0));
		}
	}
}

/**
 * Fires the will-start URL, passes the URI through s_wvUtil, then resets and configures the player
 * and starts asynchronous preparation. Any exception along the way shows the cannot-start dialog.
 */
private void playAfterTests()
{
	// With the proxy, the real URL goes to the TS middle man and the player reads from a local
	// loopback port instead.
	if(m_stream.useTSProxy && m_tsMiddleMan != null)
	{
		m_tsMiddleMan.setURL(m_playURL.toString());
		m_playURL = Uri.parse("http://127.0.0.1:1935/a.ts");
	}
	
	try
	{
		m_loadingBar.post(
				new Runnable()
				{
					
					@Override
					public void run()
					{
						m_loadingBar.setVisibility(View.VISIBLE);
						
					}
				}
				);
	    
		// Blocking request whose response is ignored.
		Common.stringWithContentsOfURL(m_stream.willStartPlayingURL);
        m_playURL = s_wvUtil.getPlayUri(m_playURL);
        
		Log.i(TAG, "setting new player with url: " + m_playURL);
		m_player.reset();
		m_player.setDataSource(GarneRioPlayer.this, m_playURL);
		m_player.setDisplay(m_surface.getHolder());
		m_player.setOnBufferingUpdateListener(m_playerListener);
	
		m_player.setOnCompletionListener(m_playerListener);
		// Prepared events go to the harness itself; all other events go to m_playerListener.
		m_player.setOnPreparedListener(m_player);
		m_player.setOnVideoSizeChangedListener(m_playerListener);
		m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		m_player.setOnInfoListener(m_playerListener);
		m_player.setOnErrorListener(m_playerListener);
		m_player.setOnSeekCompleteListener(m_playerListener);
		m_player.prepareAsync();
		
		// Moved only once prepareAsync returns, so a failed start leaves the pending episode
		// unrecorded.
		m_validatedEpisode = m_pendingEpisode;
		m_pendingEpisode = null;
		Log.i(TAG, "setting new player done");
		m_controlsHolder.post(new Runnable(){

			@Override
			public void run()
			{
				showControls();
				
			}});
		
	}
	catch(Exception e)
	{
		Log.e(TAG, "player exception: " + e.getMessage());
		e.printStackTrace();
		showDialogAsync(DIALOGTYPE_CANNOT_START);
	}
}

/**
 * Stops ads and the player, clears the restriction timer and the ad flags, and records the
 * validated episode as watched. An exception is logged; if StopManager throws, the player stop and
 * reset are skipped.
 */
void stop()
{
	Log.i(TAG, "### stop ###");
	if(m_player != null)
	{
		Log.i(TAG, "### stopping player ###");
		try
		{
			m_adManager.StopManager();
			m_player.stop();
			m_player.reset();
		}
		catch(Exception e)
		{
			Log.i(TAG, "Stop Player Exception: " + e.getMessage());
			e.printStackTrace();
		}
		Log.i(TAG, "### stopped player ###");
	}
	if(m_restrictioner != null)
		m_restrictioner.ClearTimer();
	m_isPrerolling = false;
	m_isBannerShowing = false;
	
	if(m_validatedEpisode != null)
	{
		if(m_watchedEpisodes == null) m_watchedEpisodes = new HashSet<EpisodeIndex>(5);
		
		if(!m_watchedEpisodes.contains(m_validatedEpisode))
			m_watchedEpisodes.add(m_validatedEpisode);
		
		m_validatedEpisode = null;
	}
}

public Set<EpisodeIndex> getWatchedEpisodes()
{
	return m_watchedEpisodes;
}

/**
 * Value key for a list-and-item pair; equals and hashCode compare both fields, so it works as a
 * set element in m_watchedEpisodes.
 */
public static class EpisodeIndex
{
	public int season;
	public int episode;
	
	public EpisodeIndex(int inSeason, int inEpisode)
	{
		season = inSeason;
		episode = inEpisode;
	}
	
	@Override
	public boolean equals (Object anObject)
	{
		return (this == anObject) || ((anObject instanceof EpisodeIndex) && (season == ((EpisodeIndex)anObject).season) && (episode == ((EpisodeIndex)anObject).episode));
	}
	
	/**
	 * Season 1, episode 2 gives (17*31+1)*31+2 = 16370.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;

		int result = 17;
		result = prime * result + season;
		result = prime * result + episode;
		return result;  
	}

}

/**
 * Toggles the overlay. If it is showing, it is hidden. Otherwise it is shown with buttons chosen
 * by station type, preroll and restriction state, and auto-hide is scheduled after 3 s. Callers
 * wanting a fixed outcome set m_isShowingControls first, as HideControlsRunnable and onNavigated
 * do.
 */
void showControls()
{
	if(m_isShowingControls)
	{
		m_controlsHolder.setVisibility(View.INVISIBLE);
		m_isShowingControls = false;
	}
	else
	{
		m_controlsHolder.setVisibility(View.VISIBLE);
		m_closeButton.setVisibility(View.VISIBLE);
		if(m_hasSubtitles)
		{
			m_fontSubLabel.setVisibility(View.VISIBLE);
			m_fontUpButton.setVisibility(View.VISIBLE);
			m_fontDownButton.setVisibility(View.VISIBLE);
		}
		
		
		if(m_stationUIType == STATION_LIST_CHANNELS)
		{
			m_prevButton.setVisibility(View.VISIBLE);
			m_nextButton.setVisibility(View.VISIBLE);
			
			m_prevButton.setEnabled(true);
			m_nextButton.setEnabled(true);
		}
		else
		{
			if(m_stationUIType == STATION_LIST_TRAILERS)
			{
				// m_isShowingControls is still false in this branch, so this passes true.
				m_controlsListener.getTrailerManager().setUIVisibility(!m_isShowingControls);
			}
			
			m_prevButton.setVisibility(View.INVISIBLE);
			m_nextButton.setVisibility(View.INVISIBLE);
		}
			
		// During preroll or restriction, play, HD, widescreen, clock and seekbar are hidden;
		// close, subtitle and navigation controls stay.
		if(m_isPrerolling || flags.isRestricted)
		{
			m_playButton.setVisibility(View.INVISIBLE);
			if(m_hasHighDef)
				m_highdefButton.setVisibility(View.INVISIBLE);
			if(m_enableWideScreenSwitch && m_doShowWideScreenSwitch)
			{
				m_widescreenButton.setVisibility(View.INVISIBLE);
			}

			m_clockText.setVisibility(View.INVISIBLE);
			m_seekbar.setVisibility(View.INVISIBLE);
		}
		else
		{
			m_playButton.setVisibility(View.VISIBLE);
			if(m_hasHighDef)
			{
				m_highdefButton.setVisibility(View.VISIBLE);
				m_highdefButton.setChecked(m_isHighDef);
			}
			if(m_enableWideScreenSwitch && m_doShowWideScreenSwitch)
			{
				m_widescreenButton.setVisibility(View.VISIBLE);
			}
			m_clockText.setVisibility(shouldShowSeekBar() ? View.VISIBLE : View.INVISIBLE);
			m_seekbar.setVisibility(shouldShowSeekBar() ? View.VISIBLE : View.INVISIBLE);
		}
		
		m_isShowingControls = true;
		scheduleHideControls();
	}
	m_controlsHolder.bringToFront();
	m_controlsHolder.requestLayout();
}

void setWidescreenButtonSelected(boolean value)
{
	if(value)
	{
		// The selected ratio is drawn bold in light grey.
		m_widescreenButton.setText(Html.fromHtml("<font color=\"#c0c0c0\"><b>16:9</b></font> / 4:3"));
	}
	else
	{
		m_widescreenButton.setText(Html.fromHtml("16:9 / <font color=\"#c0c0c0\"><b>4:3</b></font>"));
	}
}


/**
 * Sets the flag to true first so that showControls takes its hide branch; without it, the delayed
 * run would show controls that were already hidden.
 */
private class HideControlsRunnable implements Runnable
{
	@Override
	public void run()
	{
		try
		{
			m_isShowingControls = true;
			showControls();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}

/**
 * Removes any pending hide before posting, so only one is queued and each call restarts the 3 s
 * delay.
 */
public void scheduleHideControls()
{
	if(m_hideControlsRunnable == null)
	{
		m_hideControlsRunnable = new HideControlsRunnable();
	}
	clearScheduledHideControls();
	m_controlsHolder.getHandler().postDelayed(m_hideControlsRunnable, 3 * 1000);
}

void clearScheduledHideControls()
{
	m_controlsHolder.getHandler().removeCallbacks(m_hideControlsRunnable);
}

/**
 * Blocking fetch of a country code from the index server. Only a 2-character reply that differs
 * from the expected code marks the stream geo protected; any other reply leaves playback allowed.
 */
private void CheckGeoProtection()
{
	String cc = Common.stringWithContentsOfURL("http://" + m_stream.indexServerName + ":" + m_stream.indexServerPort + "/getCountryCode");
	if(cc.length() == 2)
	{
		if(!cc.equals(m_stream.geoProtection))
		{
			m_isGeoProtected = true;
		}
	}
}

/**
 * Shows the dialog 1 s later on the UI thread; exceptions from showing are swallowed.
 */
void showDialogAsync(final int dialogID)
{	
	Log.i(TAG, "show dialog async: " + dialogID);
	m_controlsHolder.postDelayed(                    
	      new Runnable()
	      {
	         @Override
	         public void run()
	         {
	        	 // removed first, so the dialog is built again with the current texts and links
	        	 try{ removeDialog(dialogID); showDialog(dialogID);} catch(Exception e) {}
	         }
	     }, 1000);
}

/**
 * Cases that break get one OK button that finishes the activity; the ad and 3G dialogs return
 * early with Yes and No buttons instead.
 */
@Override
protected Dialog onCreateDialog(final int id)
{
	Log.i(TAG, "creating dialog with id: " + id);
	
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
	final GarneRioPlayer player = this;
	
	builder.setTitle(Tr.ERROR.get());
	switch(id)
	{
	case DIALOGTYPE_CANNOT_START:
		if(m_errorMessage == null)
			builder.setMessage(Tr.ERROR_CANNOT_START_MOVIE.get());
		else
			builder.setMessage(m_errorMessage);
		break;
	case DIALOGTYPE_ERROR_RECEIVED:
		if(m_errorMessage == null)
			builder.setMessage(Tr.ERROR_STOPPED_MOVIE.get());
		else
			builder.setMessage(m_errorMessage);
		break;
	case DIALOGTYPE_OPEN_PREROLL_URL:
	case DIALOGTYPE_OPEN_BANNER_URL:
		builder.setTitle(Tr.AD.get());
		
		// Captured when the dialog is built; since showDialogAsync removes the dialog first, each
		// show uses the current URL.
		final String clickURL = (id == DIALOGTYPE_OPEN_PREROLL_URL) ? m_adManager.m_prerollClickURL : m_adManager.m_clickURL;
		
		builder.setMessage(Tr.OPEN_URL.get() + " " + clickURL + " " + Tr.IN_BROWSER.get());
		builder.setPositiveButton(Tr.YES.get(), new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt)
			{
				paramDialogInterface.dismiss();
				// Opening the preroll link counts as having seen the preroll, so the next play
				// skips it.
				if(id == DIALOGTYPE_OPEN_PREROLL_URL)
					m_hasPrerolled = true;
				Intent intent =
		                new Intent(Intent.ACTION_VIEW)
		                        .setData(Uri.parse(clickURL));
				startActivity(intent);
			}
		});
		builder.setNegativeButton(Tr.NO.get(), new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt)
			{
				paramDialogInterface.dismiss();
				showControls();
			}
		});
		return builder.create();
	case DIALOGTYPE_GEOPROTECTION:
		builder.setMessage(Tr.ERROR_CONTENT_GEO_RO.get());
		break;
	case DIALOGTYPE_RESUMEDENIED:
		builder.setMessage(m_restrictioner.m_resumeMessage);
		
		break;
	case DIALOGTYPE_WARNING_3G:
		builder.setTitle(Tr.ALERT.get());
		builder.setMessage(m_stream.warning3g);
		builder.setPositiveButton(Tr.YES.get(), new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt)
			{
				playAfterTests();
			}
		});
		builder.setNegativeButton(Tr.NO.get(), new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt)
			{
				paramDialogInterface.dismiss();
				player.finish();
			}
		});
		return builder.create();
	}
	
	
	
	builder.setNeutralButton(Tr.OK.get(), new DialogInterface.OnClickListener()
	{
		
		@Override
		public void onClick(DialogInterface paramDialogInterface, int paramInt)
		{
			paramDialogInterface.dismiss();
			player.finish();
		}
	});
	return builder.create();
}

/**
 * Loads the banner asynchronously; the result comes back through ImageReady with the banner tag.
 */
@Override
public void DisplayBanner()
{
	Log.i(TAG, "### request image ###");
	ImageLoader.Load(m_bannerHolder, m_adManager.m_bannerFile, IC_INDEX_BANNER, true, this);
}

/**
 * Restores full size: the surface is centred with margins of half the gap, for example (800-600)/2
 * = 100 px per side, and the backdrop covers the whole screen.
 */
@Override
public void HideBanner()
{
	m_isBannerShowing = false;
	m_surface.post(new Runnable()
	{
		@Override
		public void run()
		{
			FrameLayout.LayoutParams fls = (FrameLayout.LayoutParams) m_surface.getLayoutParams();
			fls.setMargins(
					(m_screenWidth - m_rescaledWidth) / 2,
					(m_screenHeight - m_rescaledHeight) / 2,
					(m_screenWidth - m_rescaledWidth) / 2,
					(m_screenHeight - m_rescaledHeight) / 2
					);
			m_surface.setLayoutParams(fls);
			
			FrameLayout.LayoutParams flpb = (FrameLayout.LayoutParams) m_pitchBlack.getLayoutParams();
			flpb.width = m_screenWidth;
			flpb.height = m_screenHeight;
			m_pitchBlack.setLayoutParams(flpb);

			m_surface.getHolder().setFixedSize(m_rescaledWidth, m_rescaledHeight);
		}
	});
}

/**
 * Ignores garbage results. Station, trailer, restriction and season images are set directly. The
 * banner shrinks the surface by BANNER_RESCALE_RATIO on the UI thread. Tags of zero or below go to
 * the tooltip manager.
 */
@Override
public void ImageReady(final View view, String path, int loaderTag, final Drawable d, boolean isGarbage)
{
	if(!isGarbage)
	{
		if(loaderTag == IC_INDEX_STATION || loaderTag == IC_INDEX_TRAILER || loaderTag == IC_INDEX_RESTRICTION_BG || loaderTag == IC_INDEX_SEASON)
		{
			if(view instanceof ImageView)
				((ImageView)view).setImageDrawable(d);
		}
		else if(loaderTag == IC_INDEX_BANNER)
		{
			view.post(new Runnable()
			{
				@Override
				public void run()
				{
					((ImageView)view).setImageDrawable(d);
					m_isBannerShowing = true;
					FrameLayout.LayoutParams fls = (FrameLayout.LayoutParams) m_surface.getLayoutParams();
					// With an 800 by 480 screen and 600 by 360 video, the margins become 75 and 45
					// px and the surface 450 by 270.
					fls.setMargins(
							(int)((m_screenWidth - m_rescaledWidth) * BANNER_RESCALE_RATIO / 2),
							(int)((m_screenHeight - m_rescaledHeight) *  BANNER_RESCALE_RATIO/ 2),
							(int)((m_screenWidth - m_rescaledWidth) * BANNER_RESCALE_RATIO / 2),
							(int)((m_screenHeight - m_rescaledHeight) * BANNER_RESCALE_RATIO / 2)
							);
					m_surface.setLayoutParams(fls);
					
					FrameLayout.LayoutParams flpb = (FrameLayout.LayoutParams) m_pitchBlack.getLayoutParams();
					flpb.width = (int)(m_screenWidth * BANNER_RESCALE_RATIO);
					flpb.height = (int)(m_screenHeight * BANNER_RESCALE_RATIO);
					m_pitchBlack.setLayoutParams(flpb);
					
					m_surface.getHolder().setFixedSize((int)(m_rescaledWidth * BANNER_RESCALE_RATIO), (int)(m_rescaledHeight * BANNER_RESCALE_RATIO));
				}
			});
			Log.i(TAG, "### banner image ready ###");
			// Reported right after posting, before the layout change has run.
			m_adManager.BannerShown();
		}
		else if(loaderTag <= 0)//tooltip
		{
			Log.i("Tooltip", " received image from url=" + path);
			m_controlsListener.getTooltipManager().receivedAtlasDrawable(d, loaderTag, this);
		}
		else
		{
			Log.w(TAG, "received unuseful image. Check the code.");
		}
		
	}
}

@Override
public void ImageReady(View imageView, final View background, View reflectionBackground, String path, int loaderTag, final Drawable d, boolean isGarbage)
{
}

@Override
public void ImagePairReady(View v1, View v2, View background, View reflectionBackground, String path1, String path2, int loaderTag, Drawable d1, Drawable d2, boolean isGarbage1, boolean isGarbage2)
{
}

@Override
protected void finalize()
{
	Log.w(TAG, "[finalize] activity");
	
	try{
		super.finalize();
	}catch(Throwable e){
		e.printStackTrace();
	}
}

/**
 * Stores the current HD choice; readHDPrefs returns it on the next launch, defaulting to false.
 */
void WriteHDPrefs()
{
	SharedPreferences settings = getSharedPreferences(MD_PLAYER_PREFERENCES, MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean(PREF_IS_HD, m_isHighDef);

	editor.commit();
}

private boolean readHDPrefs()
{
	SharedPreferences settings = getSharedPreferences(MD_PLAYER_PREFERENCES, MODE_PRIVATE);
	return settings.getBoolean(PREF_IS_HD, false);
}

/**
 * Last known playback position in milliseconds, saved on pause and on station change.
 */
int m_currentClockMillis;
/**
 * When an announce URL exists, reports the position in whole seconds to the server; for example,
 * 125400 ms sends position=125. It then stores the position locally under streamLow. Neither step
 * runs for trailers or for streams without a seekbar.
 */
void saveSeekbarPosition()
{
	if(shouldShowSeekBar() && !m_isTrailer && m_stream.announceSecOnStopURL != null && m_stream.announceSecOnStopURL.length() > 0)
	{
		int sec = m_currentClockMillis / 1000;
		Common.stringWithContentsOfURL(m_stream.announceSecOnStopURL + "?position=" + sec);
	}

	if(shouldShowSeekBar() && !Common.stringIsEmpty(m_stream.streamLow) && m_clocks != null && !m_isTrailer)
	{
		// update clock position
		ClockEntry entry = new ClockEntry(m_currentClockMillis);
		
		// if clock was not set and the number of items is over threshold
		if(!m_clocks.containsKey(m_stream.streamLow) && m_clocks.size() >= 20)
		{
			// loop and find oldest value / key
			long minTime = Long.MAX_VALUE;
			// Evicts the entry with the oldest change time, keeping at most 20 clocks; an existing
			// key is overwritten without eviction.
			String minKey = null;
			for(String key : m_clocks.keySet())
			{
				if(minTime > m_clocks.get(key).getLastChangedTS())
				{
					minTime = m_clocks.get(key).getLastChangedTS(); 
					minKey = key;
				}
			}
			
			// remove item with oldest timestamp
			if(minKey != null)
				m_clocks.remove(minKey);
		}
		// enter new item
		m_clocks.put(m_stream.streamLow, entry);
		
		JSONObject jsonList;
		
		try
		{
			// The whole map is serialised on every save; a JSON error stores an empty object,
			// dropping all saved clocks.
			jsonList = new JSONObject();
			for(String key : m_clocks.keySet())
			{
				jsonList.put(key, m_clocks.get(key).toJSON());
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			// new empty json list in case of failure
			jsonList = new JSONObject();
		}
		
		String writeString = jsonList.toString();
		SharedPreferences settings = getSharedPreferences(MD_PLAYER_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_CLOCKS_JSON, writeString);
		editor.commit();
	}
	
}

/**
 * Replaces m_clocks with the stored JSON; a value of another type or unparsable JSON yields an
 * empty map.
 */
private void loadSeekbarPosition()
{
	if(shouldShowSeekBar() && !Common.stringIsEmpty(m_stream.streamLow) && m_clocks != null)
	{
		SharedPreferences settings = getSharedPreferences(MD_PLAYER_PREFERENCES, MODE_PRIVATE);
		String readString;
		
		try
		{
			// A non-string value stored under this key throws ClassCastException, which is handled
			// below.
			readString = settings.getString(PREF_CLOCKS_JSON, "{}");
		}
		catch(ClassCastException e)
		{
			e.printStackTrace();
			readString = "{}";
			Log.w(TAG, "Different preference data type was set for " + PREF_CLOCKS_JSON + "!");
		}
		
		JSONObject jsonList;
		
		try
		{
			jsonList = new JSONObject(readString.trim());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			jsonList = new JSONObject();
			Log.w(TAG, "Preference JSON data could not be parsed!");
		}
		
		// Cleared before refilling, so clocks no longer in storage do not linger.
		m_clocks.clear();
		
		for(@SuppressWarnings("unchecked")Iterator<String> keys = (Iterator<String>)jsonList.keys(); keys.hasNext();)
		{
			String key = keys.next();
			ClockEntry ce = new ClockEntry(JsonEX.getObject(jsonList, key));
			m_clocks.put(key, ce);
		}
		
	}
}

/**
 * Queues a seek to this stream's saved clock, if one exists; otherwise the current seek settings
 * stay.
 */
private void updateBySeekbarPosition()
{
	if(m_clocks != null && m_clocks.containsKey(m_stream.streamLow))
	{
		ClockEntry ce = m_clocks.get(m_stream.streamLow);
		m_needsSeekOnResume = true;
		m_seekOnResumeMillis = ce.getClockValue();  
	}
}

@Override
public void onClick(View view)
{
	if(view == m_playButton)
	{
		if(m_player != null)
		{
			m_controlsListener.playButtonClicked();
		}
	}
	else if(view == m_closeButton)
	{
		if(m_player != null)
		{
			m_controlsListener.closeButtonClicked();
		}
	}
	else if(view == m_prevButton)
	{
		Log.i(TAG, "prevButton clicked!");
		// Prev wraps from the first item to the last, and next wraps from the last to the first;
		// with 5 items, next from index 4 plays 0.
		if(m_currentStationIndex > 0)
			playChannel(m_currentStationIndex - 1);
		else
		{
			JSONArray currList = getCurrentStationList();
			playChannel(currList.length() - 1);
		}
	}
	else if(view == m_nextButton)
	{
		Log.i(TAG, "nextButton clicked!");
		JSONArray currList = getCurrentStationList();
		playChannel((m_currentStationIndex+1) % currList.length());
	}
	else if(view == m_fontUpButton)
	{
		m_subtitlesHelper.FontUpButtonClicked();
	}
	else if(view == m_fontDownButton)
	{
		m_subtitlesHelper.FontDownButtonClicked();
	}
	else if(view == m_highdefButton)
	{
		m_controlsListener.highdefButtonClicked();
	}
	else if(view == m_widescreenButton)
	{
		m_controlsListener.widescreenClicked();
	}
	else
	{
		Object tag = view.getTag();
		if(tag instanceof Integer)
		{
			int aTag = (Integer)tag;
			if(aTag >= CHANNEL_ITEM_TAG_OFFSET)
				playChannel(aTag - CHANNEL_ITEM_TAG_OFFSET);
		}
	}
}

public void setPlayButtonAspect(boolean doPlay)
{
	if(doPlay)
	{
		m_playButton.setImageResource(m_playButtonResource);
	}
	else
	{
		m_playButton.setImageResource(R.drawable.pause);
	}
}

/**
 * Only set-top builds handle keys here; other builds use default handling. Next and prev are
 * ignored while preparing. Unhandled keys show hidden controls and are consumed, or restart the
 * hide timer and pass through.
 */
@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
	boolean retVal = true;
	if(!IS_STB_BUILD)
		return super.onKeyDown(keyCode, event);
	switch(keyCode)
	{
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		{
			m_controlsListener.playButtonClicked();
			m_playButton.requestFocus();
			break;
		}
		
		case KeyEvent.KEYCODE_MEDIA_NEXT:
		case KeyEvent.KEYCODE_PAGE_DOWN:
		{
			if(m_stationUIType == STATION_LIST_CHANNELS && !flags.isPreparing)
			{
				m_nextButton.requestFocus();
				m_nextButton.performClick();
			}
			break;
		}
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		case KeyEvent.KEYCODE_PAGE_UP:
		{
			if(m_stationUIType == STATION_LIST_CHANNELS && !flags.isPreparing)
			{
				m_prevButton.requestFocus();
				m_prevButton.performClick();
			}
			break;
		}
		case KeyEvent.KEYCODE_VOLUME_UP:
		{
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			break;
		}
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		{
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			break;
		}
		case KeyEvent.KEYCODE_BACK:
		{
			m_controlsListener.closeButtonClicked();
			break;
		}
		default:
			retVal = false;
			break;
	}
	
	if(!retVal)
	{
		Log.w(TAG, "onKeyDown not handled, key=" + keyCode);
		if(!m_isShowingControls)
		{
			showControls();
			retVal = true;
		}
		else
		{
			scheduleHideControls();
		}
	}
	
	return retVal;
}
/**
 * Clears the flag so showControls always shows the overlay and restarts its hide timer.
 */
@Override
public void onNavigated(int direction)
{
	Log.w(TAG, "arrowNavigation direction=" + direction);
	m_isShowingControls = false;
	showControls();
}


/**
 * Maps a clip URI to the one the player opens and ends the related session; s_wvUtil holds the
 * implementation in use.
 */
interface CompatWvUtil
{
	public Uri getPlayUri(Uri htcPlayUri);
	public void stopWV();
}

static CompatWvUtil s_wvUtil = new ActiveWvUtil();

@SuppressWarnings("deprecation")
static class ActiveWvUtil implements CompatWvUtil
{
	@Override
	public Uri getPlayUri(Uri htcPlayUri)
	{
		return WvUtil.getPlayUri(htcPlayUri);
	}
	
	@Override
	public void stopWV()
	{
		WvUtil.stopWV();
	}
}

/**
 * Pass-through variant: getPlayUri returns the URI unchanged and stopWV does nothing.
 */
static class NopWvUtil implements CompatWvUtil
{
	@Override
	public Uri getPlayUri(Uri htcPlayUri)
	{
		return htcPlayUri;
	}

	@Override
	public void stopWV(){}
}
/**
 * Three-way outcome: success, failure, or an error message.
 */
public enum ParsePBXResult 
{
	SUCCESS,
	FAILURE,
	ERROR_MESSAGE
}

/**
 * play checks isResumed and isSurfaceReady, and resets isPrepared and isVideoSizeKnown before each
 * start.
 */
static class Flags
{
	public boolean isVideoSizeKnown;
	public boolean isSurfaceReady;
	public boolean isPrepared;
	public boolean isResumed;
	public boolean isPreparing;
	public boolean isPlaying;
	public boolean isRestricted;
	
	public Flags()
	{
		isVideoSizeKnown = false;
		isSurfaceReady = false;
		isPrepared = false;
		isResumed = false;
		isPreparing = false;
		isPlaying = false;
	}
	
	/**
	 * Ready needs resumed, surface and prepared; the video size flag is logged but not required.
	 */
	public boolean isReadyToPlay()
	{
		Log.i("MPEvent",  "is ready | resumed:" +isResumed + " video:" + isVideoSizeKnown + " surface:" + isSurfaceReady + " prepared:" + isPrepared );
		return isResumed && isSurfaceReady && isPrepared;
	}
	
}

	
}
