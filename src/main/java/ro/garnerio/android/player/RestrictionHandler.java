/*
 * Decides whether the current live stream may play or must be held behind a full-screen
 * restriction overlay, and runs that overlay until it ends. isRestricted picks one of four states
 * from the stream settings, fetches any restriction JSON and either shows the overlay at once or
 * schedules it. setupRestrictionView pauses playback and starts a once-per-second timer that
 * updates the countdown label. When the time runs out, the timer either ends the restriction and
 * resumes play, or opens a redirect app. The player is held weakly, so each entry point first
 * checks that it still exists.
 */
package ro.garnerio.android.player;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.commonlibrary.images.ImageLoader;
import ro.garnerio.android.commonlibrary.translations.Tr;

public class RestrictionHandler implements View.OnClickListener {
	private final static String TAG = "Restriction";
	private static final int STATE_NO_RESTRICTION = 0;
	private static final int STATE_RESTRICTED = 1;
	private static final int STATE_REDIRECT = 2;
	private static final int STATE_PBX = 3;
	/**
	 * Weak, so this handler does not keep a finished player activity alive; every use must handle
	 * get() returning null.
	 */
	private WeakReference<GarneRioPlayer> mdplayer;
	/**
	 * At most one timer is kept: the delayed start from isRestricted, or the countdown from
	 * setupRestrictionView; ClearTimer cancels it before a new one is made.
	 */
	private Timer m_restrictTimer;
	private int m_restrictLengthSec;
	private String m_restrictBGURL;
	private boolean m_showRestrictCD;
	private String m_restrictMessagePrefix;
	private String m_restrictMessageSuffix;
	/**
	 * Divisor that turns remaining milliseconds into the displayed countdown unit: 1000 for
	 * seconds, 60000 for minutes.
	 */
	private int m_millisFactor = 1000;
	private Button m_okButton;
	private Button m_cancelButton;
	private String m_appURL;
	private String m_marketURL;
	// 0-no restriction, 1-static restriction, 2-redirect restriction, 3-PBX delay
	private int m_state;
	/**
	 * Set by SetStartTS; PBX remaining time and the PBX countdown are measured from this moment,
	 * not from when the overlay appears.
	 */
	private long m_delayStartTS;
	protected String m_resumeMessage;
	
	public RestrictionHandler(GarneRioPlayer mdPlayer){
		mdplayer = new WeakReference<GarneRioPlayer>(mdPlayer);
		m_resumeMessage = null;
		m_restrictLengthSec = 0;
	}
	
	public void SetStartTS(){
		m_delayStartTS = System.currentTimeMillis();
	}
	/**
	 * Checks if the stream should continue.
	 */
	public boolean shouldResume(){
		// Returns true when there is no resume URL or the server answers with "success": true; on
		// a false or missing flag, the server's "message" is kept in m_resumeMessage for the
		// caller.
		if(mdplayer.get() == null) return false;
		/**
		 * if there is a resume URL
		 */
		if(Common.stringIsNotEmpty(mdplayer.get().getStream().shouldResumeURL)){
			/**
			 * build full url
			 */
			String url = String.format(Locale.US, "%s?imsi=%s&mac=%s&wifi=%s&vod=%s&vname=%s&vcode=%d", mdplayer.get().getStream().shouldResumeURL, 
					Common.getIMSI(mdplayer.get(), "NULL"), 
					Common.getMAC(mdplayer.get(), "NULL"), 
					String.valueOf(Common.getWifiState(mdplayer.get())),
					String.valueOf(mdplayer.get().getStream().isVOD),
					Common.getAppVersionName(mdplayer.get(), "NULL"),
					Common.getAppVersionCode(mdplayer.get())
					);
			
			/**
			 * parse response
			 */
			JSONObject resumeJson = Common.jsonDictWithContentsOfURL(url);
			if(resumeJson.optBoolean("success") == false){
				m_resumeMessage = resumeJson.optString("message");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns true only when the overlay is shown right away; a delayed restriction returns false
	 * and shows later from a timer.
	 */
	public boolean isRestricted(){
		boolean result = false;
		final GarneRioPlayer player = mdplayer.get();
		if(player != null){
			// Resets overlay and flag first, so a stream that turns out to be unrestricted is left
			// playable.
			player.m_restrictView.setVisibility(View.GONE);
			player.flags.isRestricted = false;
			m_state = STATE_NO_RESTRICTION;
			
			// check if it's a PBX connection
			if(player.getStream().pbxDelaySec > 0) m_state = STATE_PBX;
			
			if(Common.stringIsNotEmpty(player.getStream().restrictionURL)) m_state = STATE_RESTRICTED;
			
			if(Common.stringIsNotEmpty(player.getStream().redirectRestrictionURL) && !player.m_skipNextRedirect) 
				m_state = STATE_REDIRECT;
			
			// The skip flag covers exactly one call; it is cleared whether or not a redirect URL
			// was present.
			player.m_skipNextRedirect = false;
			
			Log.i(TAG, "restrictionType:"+m_state);
			
			// VOD streams are never restricted, but the state above is still computed and the skip
			// flag still consumed.
			if(player.getStream().isVOD) return result;
			
			int restrictStartSec;

			JSONObject json;
			switch(m_state){
			case STATE_NO_RESTRICTION:
				// nothing to do
				return result;
			case STATE_RESTRICTED:
				json = Common.jsonDictWithContentsOfURL(player.getStream().restrictionURL);
				// A static restriction JSON without "start" means no restriction.
				if(json.has("start")){
					restrictStartSec = json.optInt("start");
					readRestrictionDetails(json);
				}
				else return result;
				break;
			case STATE_REDIRECT:
				json = Common.jsonDictWithContentsOfURL(player.getStream().redirectRestrictionURL);
				restrictStartSec = json.optInt("start");
				readRestrictionDetails(json);
				m_appURL = json.optString("redirectUrl");
				m_marketURL = json.optString("marketUrl");
				
				// Both URLs are needed because redirect falls back from the app URL to the market
				// URL.
				if(m_appURL.length() == 0 || m_marketURL.length() == 0){
					Log.e(TAG, "Invalid restriction: app or market url is empty, continue streaming...");
					return result;
				}
				break;
			case STATE_PBX:
				// Example: pbxDelaySec 30 and SetStartTS called 12 s ago give remainingMillis
				// 18000, so the countdown length becomes 18 s.
				long remainingMillis = player.getStream().pbxDelaySec * 1000 - (System.currentTimeMillis() - m_delayStartTS); 
				if(remainingMillis > 0){
					m_restrictLengthSec = (int)remainingMillis / 1000;
					m_showRestrictCD = true;
					restrictStartSec = 0;
				}
				else return result;
				break;
			default:
				Log.w(TAG, "unknown state.");
				return result;
			}

			// "start" 0 shows the overlay now; a positive value delays it by that many seconds; a
			// negative value does nothing.
			if(restrictStartSec == 0)
			{
				setupRestrictionView();
				result = true;
			}
			else if(restrictStartSec > 0){
				ClearTimer();
				m_restrictTimer = new Timer();
				// Set a time to call setupRestrictionView(..)
				m_restrictTimer.schedule(new TimerTask() {
					public void run() {
						// The Timer runs on its own thread, so the view change is posted to the UI
						// thread.
						player.m_restrictView.post(new Runnable() {
							public void run() {
								setupRestrictionView();
							}
						});
					}
				}, restrictStartSec * 1000L);
			}
		}
		return result;
	}
	/**
	 * Fills the countdown length, message pieces, background and countdown unit; m_state must
	 * already be set, since it selects the unit and message format.
	 */
	private void readRestrictionDetails(JSONObject json){
		if(json == null){
			Log.e(TAG, "cannot read from null json.");
			return; 
		}
		m_restrictLengthSec = json.optInt("length");
		String restrictMessage = json.optString("text");
		m_restrictBGURL = json.optString("background");
		// Countdown defaults to on for redirects and off otherwise, unless the JSON says.
		m_showRestrictCD = json.optBoolean("show-countdown", m_state == STATE_REDIRECT);

		if(m_state == STATE_REDIRECT){
			//redirect restriction, countdown in seconds
			m_millisFactor = 1000;
			//the message is split by '#'
			int splitPos = restrictMessage.indexOf("#");
			// Example: "Redirecting in #s" gives prefix "Redirecting in " and suffix "s"; a '#'
			// always forces the countdown on.
			if(splitPos != -1){
				m_restrictMessagePrefix = restrictMessage.substring(0, splitPos);
				m_restrictMessageSuffix = restrictMessage.substring(splitPos + 1);
				m_showRestrictCD = true;
			}
			else{
				m_restrictMessagePrefix = restrictMessage;
				m_restrictMessageSuffix = Tr.SECONDS.get();
			}
		}
		else{
			// restriction case
			m_millisFactor = 60 * 1000;
			m_restrictMessagePrefix = restrictMessage;
			m_restrictMessageSuffix = Tr.MINUTES.get();
		}
	}
	/**
	 * Must run on the UI thread; callers either run there or post to it.
	 */
	private void setupRestrictionView(){
		ClearTimer();
		final GarneRioPlayer player = mdplayer.get();
		if(player == null) return;
		Log.i(TAG, "setupRestrictionView called");
		player.flags.isRestricted = true;

		// Toggles the visible controls off before pausing.
		if(player.m_isShowingControls) player.showControls();

		player.m_player.pause();

		player.m_restrictView.setVisibility(View.VISIBLE);
		player.m_restrictView.bringToFront();
		player.m_restrictImage.setImageDrawable(null);
		if(m_restrictBGURL != null && m_restrictBGURL.length() > 0) 
			ImageLoader.Load(player.m_restrictImage, m_restrictBGURL, 4, true, player);

		// PBX counts from the recorded delay start; other restrictions count from the moment the
		// overlay appears.
		final long startTS = m_state == STATE_PBX ? (m_delayStartTS) : System.currentTimeMillis(); 

		if(m_state == STATE_REDIRECT){
			m_okButton = (Button)player.m_restrictView.findViewById(R.id.restriction_redirect_ok);
			m_okButton.setText(Tr.ACCEPT.get());
			m_okButton.setOnClickListener(this);
			m_okButton.setTextColor(Color.WHITE);
			m_okButton.setVisibility(View.VISIBLE);

			m_cancelButton = (Button)player.m_restrictView.findViewById(R.id.restriction_redirect_cancel);
			m_cancelButton.setText(Tr.CANCEL.get());
			m_cancelButton.setOnClickListener(this);
			m_cancelButton.setTextColor(Color.WHITE);
			m_cancelButton.setVisibility(View.VISIBLE);
		}

		m_restrictTimer = new Timer();
		m_restrictTimer.schedule(new TimerTask() { 
			public void run() {
				final GarneRioPlayer player = mdplayer.get();
				if(player == null) return;
				final long tsdiff = System.currentTimeMillis() - startTS;
				// Length is in seconds for every state; only the displayed unit differs.
				if(tsdiff >= m_restrictLengthSec * 1000){
					ClearTimer();
					if(m_state == STATE_REDIRECT) redirect(player); else endRestriction(player);
				} 
				else {
					if(m_showRestrictCD){
						player.m_restrictLabel.post(new Runnable() {
							public void run() {
								String text;
								if(m_state == STATE_PBX){
									text = Tr.STREAM_WILL_START_IN.get() + " " + (m_restrictLengthSec * 1000L - tsdiff) / 1000 + " " + Tr.SECONDS.get();
								}
								else
									text = m_restrictMessagePrefix + " " + ((m_restrictLengthSec * 1000L - tsdiff) / m_millisFactor) + " " + m_restrictMessageSuffix;
								player.m_restrictLabel.setText(text);
							} 
						});
					}
				}
			} 
		}, 1, 1000);
	}

	/**
	 * Tries the app URL, then the market URL as a new task, and if both throw, gives up and
	 * resumes the stream; a successful launch closes the player.
	 */
	private void redirect(GarneRioPlayer player){
		try{
			Uri app = Uri.parse(m_appURL);
			Intent appIntent = new Intent(Intent.ACTION_VIEW, app);
			player.startActivity(appIntent);
			player.finish();
		}
		catch(Throwable t){
			Log.e(TAG, "cannot redirect to the app, reson = " + t.getMessage() + ", trying to open the market..");
			try{
				Uri market = Uri.parse(m_marketURL);
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, market);
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				player.startActivity(marketIntent);
				player.finish();
			}
			catch(Throwable t2){
				Log.e(TAG, "cannot redirect to the market: " + t2.getMessage());
				endRestriction(player);
			}
		}
	}
	/**
	 * Posts to the UI thread because it is also called from the countdown timer thread.
	 */
	private void endRestriction(final GarneRioPlayer player){
		if(player == null){
			Log.e(TAG, "cannot end the restriction because the player went away..");
		}
		else player.m_restrictView.post(new Runnable() {
			public void run() {
				player.m_restrictView.setVisibility(View.GONE);
				if(m_okButton != null) m_okButton.setVisibility(View.GONE);
				if(m_cancelButton != null) m_cancelButton.setVisibility(View.GONE);
				player.flags.isRestricted = false;
				// Tells the player that this play call ends a PBX delay.
				if(m_state == STATE_PBX) player.m_playCalledOnPBXDelayEnd = true;
				player.play();
			}
		});
	}
	public void onClick(View v) {
		final GarneRioPlayer player = mdplayer.get();
		if(player == null) {
			Log.e(TAG, "the player went away.. before click event was processed");
			return;
		}
		// Stops the countdown so it cannot also redirect or end the restriction after the click.
		ClearTimer();
		if(v.getId() == R.id.restriction_redirect_ok){
			redirect(mdplayer.get());
		}
		else if(v.getId() == R.id.restriction_redirect_cancel){
			// skip the next redirect restriction
			mdplayer.get().m_skipNextRedirect = true;
			endRestriction(mdplayer.get());
		}
		else
			Log.e(TAG, "unexpected click event received.");
	}
	/**
	 * Stops timer if running
	 */
	public void ClearTimer(){
		// Safe to call repeatedly; a null timer means nothing is pending.
		if(m_restrictTimer != null){
			m_restrictTimer.cancel();
			m_restrictTimer = null;
		}
	}
}
