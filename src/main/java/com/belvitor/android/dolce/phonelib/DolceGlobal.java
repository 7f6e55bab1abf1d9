/*
 * Holds the app's process-wide configuration and login state in one lazily created instance, with
 * most of the values in static fields. Initialize reads the base URL from the manifest, loads
 * saved preferences and fetches a device id if none is stored. It then asks ReadBaseURL for the
 * JSON configuration, which fills the endpoint, update and branding fields, runs ResGen.Init, logs
 * in when required and saves the preferences. The constructor registers the instance as the
 * player's lifecycle callback, so activity start and stop events keep a count of open activities.
 * When that count is zero at a start, stats hits are posted on background tasks.
 */
package com.belvitor.android.dolce.phonelib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

import ro.garnerio.android.commonlibrary.AlphaTouchListener;
import ro.garnerio.android.commonlibrary.AnalyticsTracker;
import ro.garnerio.android.commonlibrary.Base64;
import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.player.GarneRioPlayer;

public class DolceGlobal implements GarneRioPlayer.ActivityLifecycleCallback
{
	public static final int VIEWTYPE_MOVIES = 1;		
	public static final int VIEWTYPE_CATEGORIES = 2;		
	public static final int VIEWTYPE_SHOWLIST = 3;
	public static final int VIEWTYPE_EPISODES = 4;		
	public static final int VIEWTYPE_PAGED_EPISODES = 5;
	public static final int VIEWTYPE_MOVIE_DETAILS = 6;
	public static final int VIEWTYPE_LIVETV = 7;		
	public static final int VIEWTYPE_FOOTBALL = 18;
	public static final int VIEWTYPE_STANDINGS = 13;
	
	public static final int VIEWTYPE_HOME = 316;
	public static final int VIEWTYPE_ACCOUNT = 317;
	public static final int VIEWTYPE_RENTEDMOVIES = 319;
	public static final int VIEWTYPE_RENTEDPACKAGES = 320;
	public static final int VIEWTYPE_SEARCH = 318;
	public static final int VIEWTYPE_MOVIE_DESCRIPTION = 321;
	
	
	public static final int VIEWTYPE_UPDATE = 400;
	

	/**
	 * The derived indexes are the base indexes plus 3, so HOME 0 pairs with DERIVED_HOME 3.
	 */
	public final static int VIEWINDEX_HOME = 0;
	public final static int VIEWINDEX_ACCOUNT = 1;
	public final static int VIEWINDEX_SEARCH = 2;
	public final static int VIEWINDEX_DERIVED_HOME = 3;
	public final static int VIEWINDEX_DERIVED_ACCOUNT = 4;
	public final static int VIEWINDEX_DERIVED_SEARCH = 5;

	
	// read from the app manifest meta-data in Initialize
	private static String DOLCE_BASE_URL = null;
	/**
	 * Starts false, and ReadPreferences replaces it with the stored value using the current value
	 * as the default. WritePreferences saves it back, so once a true value is stored it stays
	 * true.
	 */
	public static boolean IS_PREINSTALL_BUILD = false;
	
	private static DolceGlobal instance = null;
	/**
	 * Counts activities started but not yet stopped; a zero at start time means the app is coming
	 * to the foreground.
	 */
	public int m_openActivities = 0;
	public int m_userID;
	public String m_email;
	public String m_password;
	public String m_loginMessage;
	/**
	 * Stays true until doLogin succeeds or the configuration sets skipLogin. It also decides
	 * whether WritePreferences keeps the password.
	 */
	public boolean m_needsLogin;
	public String m_standingsBackground;
	public String m_standingsColor;
	public int m_screenWidth, m_screenHeight;
	/**
	 * Ratios of the screen size to a 480 x 800 reference, computed in setScreenSize.
	 */
	public double m_widthMultiplier, m_heightMultiplier;
	public static String s_homeURL;
	public static String s_loginURL;
	public static String s_logoutURL;
	public static String s_searchURL;
	public static String s_rentedMoviesURL;
	public static String s_rentedPackagesURL;
	
	public static String s_shouldResumeURL;
	public static String s_statusURL;

	public static int s_publisherID;

	public static boolean s_skipLogin = false;
	public static boolean s_needsUpdate, s_isBranded;
	public static String s_updateMessage, s_updateURL, s_brandingCode;
	public static boolean s_mstatsEnabled;
	public static String s_splashURL, s_headerURL, s_logoURL;
	/**
	 * Branding URLs saved by the previous run. ResGen compares them with the new URLs to decide
	 * whether the cached image file can be reused.
	 */
	public static String s_splashURLStored, s_headerURLStored, s_logoURLStored;

	public static String s_deviceID;
	public static String s_esnKey;
	public static String s_mstatsUUID;
	public static String s_mstatsAppName;
	public static String s_mstatsAppID;
	public static String s_preinstallStatsURL;

	/**
	 * The first call creates the instance, and the constructor then registers it for player
	 * lifecycle events.
	 */
	public static DolceGlobal getInstance()
	{
		if (instance == null) instance = new DolceGlobal();
		return instance;
	}

	private DolceGlobal()
	{
		GarneRioPlayer.g_lifecycleCallback = this;
	}

	/** Read base_url, load preferences, read base json and set up everything. Return true on success.
	 */
	public boolean Initialize(Activity self)
	{
		// A missing key or missing meta-data is only logged here; Initialize still goes on to read
		// preferences and the base configuration.
		try
        {
			ApplicationInfo ai = self.getPackageManager().getApplicationInfo(self.getPackageName(), PackageManager.GET_META_DATA);
			DOLCE_BASE_URL = ai.metaData.getString("DOLCE_BASE_URL");
			// verify
			if (DOLCE_BASE_URL == null)
				throw new Exception("Base url not specified in app Manifest");
        }
		catch (Exception e)
        {
			Log.i("SeeNowGlobal", "=================================================================");
	        e.printStackTrace();
			Log.i("SeeNowGlobal", "=================================================================");
        }

		AlphaTouchListener.SetApiLevel(Build.VERSION_CODES.FROYO);
		
		// Must run before the device-id check, because it loads any stored deviceID.
		ReadPreferences(self);
		// A new id is fetched only when none is stored. The response must start with "id=": for
		// "id=abc" the id becomes "abc", and any other response leaves it empty.
		if (Common.stringIsEmpty(s_deviceID))
		{
			String id = Common.stringWithContentsOfURL("http://userid.example/load-balancing/userid?new");
			if (id.startsWith("id="))
				s_deviceID = id.substring("id=".length());
		}
		
		// Initialize reports success only when the base configuration was read.
		return ReadBaseURL(self);
	}

	private void ReadPreferences(Activity self)
	{
		SharedPreferences settings = self.getSharedPreferences("DolcePreferences", Activity.MODE_PRIVATE);
		s_splashURLStored = settings.getString("splashURL", "");
		s_headerURLStored = settings.getString("headerURL", "");
		s_logoURLStored = settings.getString("logoURL", "");
		
		m_email = settings.getString("email", "");
		m_password = settings.getString("password", "");
		s_esnKey = settings.getString("esn", "");
		s_deviceID = settings.getString("deviceID", "");
		s_mstatsUUID = settings.getString("mstatsUUID", "");
		IS_PREINSTALL_BUILD = settings.getBoolean("isPreInstallBuild", IS_PREINSTALL_BUILD);
		
		int w = settings.getInt("screenWidth", 0);
		int h = settings.getInt("screenHeight", 0);
		// If no size was stored, this sets 0 x 0 and the multipliers stay 0 until a real size is
		// given.
		setScreenSize(w, h, self);
	}

	/**
	 * The current branding URLs are saved under the keys that ReadPreferences loads into the
	 * *Stored fields, so the next launch compares against them.
	 */
	public void WritePreferences(Activity activity)
	{
		SharedPreferences.Editor editor = activity.getSharedPreferences("DolcePreferences", Activity.MODE_PRIVATE).edit();
		editor.putString("splashURL", s_splashURL);
		editor.putString("headerURL", s_headerURL);
		editor.putString("logoURL", s_logoURL);
		
		editor.putString("email", m_email);
		// The password is blanked whenever a login is still needed, so a failed doLogin clears the
		// saved password.
		editor.putString("password", m_needsLogin ? "" : m_password);
		editor.putString("esn", s_esnKey);
		editor.putString("deviceID", s_deviceID);
		editor.putString("mstatsUUID", s_mstatsUUID);
		editor.putBoolean("isPreInstallBuild", IS_PREINSTALL_BUILD);

		editor.putInt("screenWidth", m_screenWidth);
		editor.putInt("screenHeight", m_screenHeight);
		editor.commit();
	}

	private boolean ReadBaseURL(Activity self)
	{
		boolean success = false;
		try
		{
			// Sends the literal "new" when no key has been stored yet.
			String esnKey = Common.stringIsNotEmpty(s_esnKey) ? s_esnKey : "new";
			// Only the model field is URL-encoded, because it joins manufacturer, model, product
			// and device with '|'. The other values go into the query as they are.
			String baseURL = String.format("%s?imsi=%s&mac=%s&wifi=%s&model=%s&api=%d&a=%s&vname=%s&vcode=%d&esn=%s&device_id=%s&pre=%s",
											DOLCE_BASE_URL,
											Common.getIMSI(self, "NULL"),
											Common.getMAC(self, "NULL"),
											String.valueOf(Common.getWifiState(self)),
											URLEncoder.encode(String.format("%s|%s|%s|%s", Common.safeString(android.os.Build.MANUFACTURER), Common.safeString(android.os.Build.MODEL), Common.safeString(android.os.Build.PRODUCT), Common.safeString(android.os.Build.DEVICE))),
											android.os.Build.VERSION.SDK_INT,
											android.os.Build.VERSION.RELEASE,
											Common.getAppVersionName(self, "NULL"),
											Common.getAppVersionCode(self),
											esnKey,
											s_deviceID,
											IS_PREINSTALL_BUILD ? "1" : "0"
										);
			Log.i("Dolce", "base url: " + baseURL);
			
			// A missing required key (getInt, getString, getBoolean) throws, and the whole method
			// then returns false. Optional keys fall back to their opt* defaults.
			JSONObject json = Common.jsonDictWithContentsOfURL(baseURL);
			Log.i("Dolce", "base json: " + json.toString(1));
			
			s_publisherID = json.getInt("publisherId");
			
			s_homeURL = json.getString("homeUrl");
			s_loginURL = json.getString("login");
			s_logoutURL = json.getString("logout");
			s_rentedMoviesURL = json.getString("rented-movies");
			s_rentedPackagesURL = json.getString("rented-packages");
			s_searchURL = json.getString("search");
			
			s_shouldResumeURL = json.getString("playerShouldResumeURL");
			s_statusURL = json.getString("statusURL");
			
			s_skipLogin = json.getBoolean("skipLogin");

			s_preinstallStatsURL = json.optString("preinstallStatsUrl");
			
			// Replaces the stored key only when the response has one; the new value is saved by
			// WritePreferences below.
			if (json.has("esnKey"))
				s_esnKey = json.getString("esnKey");

			s_needsUpdate = json.optBoolean("needsUpdate", false);
			s_updateMessage = json.optString("updateMessage", "");
			s_updateURL = json.optString("updateURL", "");
			

			AnalyticsTracker.setUAandRoot(json.getString("gaUA"), json.optString("gaUAPre"), json.getString("gaRoot"));


			// mstats and branding
			s_isBranded = false;
			// These fields are reset first, so a response without "branding" clears the values
			// from an earlier read.
			s_brandingCode = "";
			s_mstatsEnabled = false;
			s_mstatsAppName = "";
			s_mstatsAppID = "";
			s_splashURL = "";
			s_headerURL = "";
			s_logoURL = "";
			JSONObject branding = json.optJSONObject("branding");
			s_isBranded = branding != null;
			if (s_isBranded)
			{
				s_brandingCode = branding.optString("code", "");
				s_mstatsAppName = branding.optString("mstatsAppName", "");
				s_mstatsAppID = branding.optString("mstatsAppID", "");
				// Stats are enabled only when both the app name and the app id are non-empty.
				s_mstatsEnabled = Common.stringIsNotEmpty(s_mstatsAppName) && Common.stringIsNotEmpty(s_mstatsAppID);
				s_splashURL = branding.optString("splashURL", "");
				s_headerURL = branding.optString("headerURL", "");
				s_logoURL = branding.optString("logoURL", "");
			}
			
			// initialize ResGen
			ResGen.Init(self);
			
			m_userID = 0;
			m_needsLogin = !s_skipLogin;
			if (m_needsLogin)
				doLogin(self);
			
			
			// Preferences are saved whether or not a login ran or succeeded.
			WritePreferences(self);
			
			
			
			Log.i("Dolce", "Finished reading base url");
			success = true;
		}
		catch (Exception e)
		{
			Log.i("Dolce", "Failed to read base url");
			e.printStackTrace();
		}
		return success;
	}

	public void setScreenSize(int w, int h, Activity self)
	{
		m_screenWidth = w;
		m_screenHeight = h;
		
		// Example: a 720 x 1280 screen gives 720/480 = 1.5 and 1280/800 = 1.6.
		m_widthMultiplier = m_screenWidth / 480d;
		m_heightMultiplier = m_screenHeight / 800d;
		
		// Only the size is saved: the size can arrive before the other preferences are read.
		self.getSharedPreferences("DolcePreferences", Activity.MODE_PRIVATE).edit().putInt("screenWidth", w).putInt("screenHeight", h).commit();
		Log.i("Dolce", "factors: " + m_widthMultiplier + "x" + m_heightMultiplier);
	}
	
	/**
	 * Clears the login state, then posts the lowercased email and the Base64-encoded password to
	 * s_loginURL and parses the JSON reply. Only "success": true clears m_needsLogin and sets
	 * m_userID. Otherwise the server's message is kept, and preferences are saved in every case.
	 * The return value is true exactly when m_needsLogin ends up false.
	 */
	public boolean doLogin(Activity self)
	{
		boolean success = false;
		
		Log.i("Dolce", String.format("doLogin called | ts: %.3f", (System.currentTimeMillis() / 1000.0)));
		m_needsLogin = true;
		m_userID = 0;
		m_loginMessage = "";
		Log.i("Dolce", "email: " + m_email);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("email", m_email.toLowerCase()));
		nameValuePairs.add(new BasicNameValuePair("password", Base64.encodeToString(m_password.getBytes(), false)));
		String data = Common.stringWithContentsOfURL(s_loginURL, nameValuePairs);

		try
		{
			// A reply that is not a JSON object fails the cast or the parse and lands in the catch
			// below.
			JSONObject json = (JSONObject) new JSONTokener(data).nextValue();
			Log.i("Dolce", "login response: " + json.toString(1));
			if (json.optBoolean("success"))
			{
				m_needsLogin = false;
				m_userID = json.optInt("userId");
			}
			else
			{
				m_loginMessage = json.optString("message");
				Log.i("Dolce", "login message: " + m_loginMessage + " | " + json.optString("message"));
			}
		}
		catch (Exception e)
		{
			// A fixed message replaces the server message when the reply cannot be parsed.
			m_loginMessage = "Comunicarea cu serverul a esuat.";
		}
		
		WritePreferences(self);				
		success = !m_needsLogin;
		return success;
	}
	
	//----------------------------------------------------------------------------------------------------
	// implement GarneRioPlayer.ActivityLifecycleCallback
	//----------------------------------------------------------------------------------------------------
	@Override
	public void ActivityOnStart(final Activity self)
	{
		Log.i("MStats", "OnStart | open acts: " + m_openActivities + " | stats enabled: " + s_mstatsEnabled);
		Common.PrintStack();
		// The check runs before the counter is incremented, so only the start that brings the
		// count up from zero posts stats. At least one channel must be active: stats enabled, or a
		// preinstall build with a stats URL.
		if (m_openActivities == 0 && (s_mstatsEnabled || (IS_PREINSTALL_BUILD && Common.stringIsNotEmpty(s_preinstallStatsURL))))
		{
			Log.i("MStats", "App waking up");
			
			String appVer = "N/A";
			String version = android.os.Build.VERSION.RELEASE;
			String model = android.os.Build.MANUFACTURER + " - " + android.os.Build.MODEL;
			// The id is chosen through a chain of fallbacks: stored UUID, MAC, IMEI, Build.SERIAL
			// on API 9 and later, ANDROID_ID, and finally random letters. Each step runs only if
			// the previous one left it empty.
			String id = s_mstatsUUID;
			if (Common.stringIsEmpty(id))
				id = Common.getMAC(self, "");
			if (Common.stringIsEmpty(id))
				id = Common.getIMEI(self, "");
			if (Common.stringIsEmpty(id) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				try
            	{
	                // Read by reflection; any failure is ignored, which leaves id empty for the
	                // next fallback.
	                id = (String) android.os.Build.class.getDeclaredField("SERIAL").get(null);
            	}
            	catch (Exception e) {}
			if (Common.stringIsEmpty(id))
				id = android.provider.Settings.Secure.getString(self.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			if (Common.stringIsEmpty(id))
			{
				StringBuilder sb = new StringBuilder();
				Random random = new Random();
				for (int i = 0; i < 20; i++)
				{
					// nextInt(26) + 'a' gives a letter from 'a' to 'z', and 20 of them form the
					// id.
					char c = (char) (random.nextInt(26) + 'a');
					sb.append(c);
				}
				id = sb.toString();
			}
			// The chosen id is reused at later starts. It reaches the preferences only at the next
			// WritePreferences call.
			s_mstatsUUID = id;
			
			try
			{
				PackageInfo pInfo;
				pInfo = self.getPackageManager().getPackageInfo(self.getPackageName(), 0);
				appVer = pInfo.versionName;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			Log.i("MStats", "appVer:" + appVer + "|version:" + version + "|model:" + model + "|id:" + id);
			// Declared final so both anonymous tasks can capture it; the same parameters go to
			// both endpoints.
			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("app_name", s_mstatsAppName));
			nameValuePairs.add(new BasicNameValuePair("app_ver", appVer));
			nameValuePairs.add(new BasicNameValuePair("app_id", s_mstatsAppID));		
			nameValuePairs.add(new BasicNameValuePair("platform", "Android tablet"));
			nameValuePairs.add(new BasicNameValuePair("version", version));
			nameValuePairs.add(new BasicNameValuePair("model", model));
			nameValuePairs.add(new BasicNameValuePair("id", id));
			nameValuePairs.add(new BasicNameValuePair("section", IS_PREINSTALL_BUILD ? "Preinstalled" : "OTA"));
			
			if (s_mstatsEnabled)
			{
				(new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						Log.i("Dolce", "calling mstats");
						Common.stringWithContentsOfURL("http://www.mstats.ro/hits_app.php", nameValuePairs);
						Log.i("Dolce", "called mstats");
						return null;
					}
				}).execute();
			}
			
			
			if (IS_PREINSTALL_BUILD && Common.stringIsNotEmpty(s_preinstallStatsURL))
			{
				(new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						Common.stringWithContentsOfURL(s_preinstallStatsURL, nameValuePairs);
						return null;
					}
				}).execute();
			}
		}
		m_openActivities++;
	}

	@Override
	public void ActivityOnRestart(Activity self)
	{
		// do nothing in here
	}

	@Override
	public void ActivityOnStop(Activity self)
	{
		// When this brings the count back to zero, the next ActivityOnStart counts as the app
		// waking up.
		m_openActivities--;
	}
}
