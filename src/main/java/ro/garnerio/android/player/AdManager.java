/*
 * Fetches preroll and timed banner ads from a remote ad server and drives their display through a
 * delegate. Construction loads a saved instance ID and next-preroll timestamp, requesting a new ID
 * from the server when none is stored, and builds a query string of device details. StartManager
 * runs first: it reads the ad interval and, once the saved timestamp has passed, the preroll clip
 * and link. After the client reports the preroll ended, a timer cycle begins. A banner check
 * fetches banner data and calls DisplayBanner, BannerShown reports the view and schedules removal,
 * and removal calls HideBanner and schedules the next check.
 */
package ro.garnerio.android.player;

import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ro.garnerio.android.commonlibrary.Base64;
import ro.garnerio.android.commonlibrary.common.Common;

public class AdManager
{
    /**
     * Both callbacks are invoked from inside TimerTask.run, so they arrive on a Timer thread, not
     * the caller's thread.
     */
    public interface AdManagerDelegate
    {
        public void DisplayBanner();
        public void HideBanner();
    }
    
    private AdManagerDelegate m_delegate;
    /**
     * Public so the delegate can read the banner file and link after DisplayBanner; each banner
     * check overwrites both.
     */
    public String m_bannerFile;
    public String m_clickURL;
    /**
     * Ad id from the last banner reply, or 0 when absent; BannerShown sends it back.
     */
    private int m_bannerID;
    
    /**
     * Stays null when no preroll is due or the reply has no filename, so the client can test it
     * after StartManager.
     */
    String m_prerollClip;
    String m_prerollClickURL;
    
    /**
     * Seconds, taken from the server; zero means PrerollEnded starts no banner cycle.
     */
    private int m_timeBetweenAds;
    private int m_bannerDisplayTime;
    
    private Timer m_bannerCheckTimer;
    private Timer m_bannerRemovalTimer;
    
    /**
     * Wall-clock milliseconds before which no preroll is offered; it is saved to preferences, so
     * the gap holds across restarts.
     */
    private long m_nextPrerollTS;
    private int m_instanceID;
    private String m_systemParams;
    
    private String m_adRoot;
    private String m_referrer;
    private String m_stream;
    private boolean m_isVOD;
    
	/**
	 * Held weakly so this manager does not keep the player alive; the player supplies the display
	 * metrics and the shared preferences.
	 */
	private WeakReference<GarneRioPlayer> mdplayer;
	
    
    /*
     *  helper functions 
     */

    // ---------------------------------------------------------------------------------------------------------------------
    // base64-decodes the string and un-xors it with a repeating key
	private String DecodeString(String encodedStr)
	{
		if(encodedStr != null)
		{
			byte[] array = Base64.decode(encodedStr);
			byte[] key = "KEY_PLACEHOLDER".getBytes();
			
			// Byte i is XORed with key byte i mod key length, so with a 4-byte key, byte 5 uses
			// key byte 1.
			for(int i = 0; i < array.length; i++)
			{
				array[i] = (byte) (array[i]^key[i % key.length]);
			}
			
			String str = "";
			try 
			{
				// A charset failure leaves the empty string as the result; null comes back only
				// for null input.
				str = new String(array,"ASCII");
			} catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
			return str;
		}
		return null;
	}
	// ---------------------------------------------------------------------------------------------------------------------
     
    
	private JSONObject DecodeJson(String jsonEnc) throws JSONException
	{
			String str = DecodeString(jsonEnc);
			// The decoded text must be a JSON array; anything else throws, and callers catch it as
			// a general Exception.
			JSONArray obj = (JSONArray)new JSONTokener(str).nextValue();
			return obj.getJSONObject(0);
	}


	
	
	
	
	
    /**
     * The player's window must be ready, since display size is read here. LoadConfig runs before
     * m_systemParams is built because that string embeds m_instanceID.
     */
    @SuppressWarnings("deprecation")
	public AdManager(GarneRioPlayer mdp, AdManagerDelegate rootPlayer,String adRoot,String referrer,String stream,boolean isVOD)
    {
    	mdplayer = new WeakReference<GarneRioPlayer>(mdp);
        m_delegate = rootPlayer;
       
        m_adRoot = adRoot;
        m_referrer = referrer;
        m_stream = stream;
        m_isVOD = isVOD;
        m_prerollClip = null;
        m_prerollClickURL = null;
        m_timeBetweenAds = 0;
        m_nextPrerollTS = 0;
        m_bannerDisplayTime = 10;
        
        // Load local/persistent config (generate instance ID and save if necesary)
        LoadConfig();

        //find out some system params to report to server
        int width = mdplayer.get().getWindow().getWindowManager().getDefaultDisplay().getWidth();
        int height = mdplayer.get().getWindow().getWindowManager().getDefaultDisplay().getHeight();
        PixelFormat pixelFormat = new PixelFormat();
        PixelFormat.getPixelFormatInfo(mdplayer.get().getWindow().getWindowManager().getDefaultDisplay().getPixelFormat(), pixelFormat);
        int bpp = 24;
        String apiDevice = android.os.Build.DEVICE;             //The name of the industrial design. 
        String apiModel = android.os.Build.MODEL;                //The end-user-visible name for the end product.
        String apiProduct = android.os.Build.PRODUCT;           //The name of the overall product.
        String apiDisplay = android.os.Build.DISPLAY;         //A build ID string meant for displaying to the user
        String apiRelease = android.os.Build.VERSION.RELEASE; //The user-visible version string
        String apiBrand = android.os.Build.BRAND;             //The consumer-visible brand with which the product/hardware will be associated, if any.
        String apiManufacturer = android.os.Build.MANUFACTURER;//The manufacturer of the product/hardware.
        
        Log.i("AdManager", "System params | size:"+width+"x"+height+" | bpp:"+bpp+" | " +
        		"device:"+apiDevice+" | model:"+apiModel+" | product:"+apiProduct+" | "+
        		"display:"+apiDisplay+" | release:"+apiRelease+" | brand:"+apiBrand+" | "+
        		"manufacturer:"+apiManufacturer);
          
        // The doubled percent signs emit a literal %20, so brand "Acme", model "X1" and release
        // "9" give os=Acme%20X1%20(android%209).
        m_systemParams = String.format("rezolutie=%dx%d&id_unic=%d&color_depth=%d&os=%s%%20%s%%20(android%%20%s)", width,height,m_instanceID,bpp,apiBrand,apiModel,apiRelease);
    }    

    // fetches preroll info and ad timing from the ad server; sets m_prerollClip to the retrieved clip
    // unless the previous preroll was shown too recently
    public boolean StartManager()
    {
        // Stays true when no preroll is due yet, so true means no failure, not that a clip was
        // found.
        boolean retValue = true;

        try
        {
            String url = String.format("http://ads.videoads.example/preroll/%s/index/get-ads/id_unic/%d/type/video/stream/%s/live/true/referral/%s%s", m_adRoot, m_instanceID, m_stream, m_referrer, m_isVOD?"/vod/true":"");
            Log.i("AdManager", "ad server preroll request: " + url);
            
            String reply = Common.stringWithContentsOfURL(url);
            
            JSONObject json = DecodeJson(reply);
            Log.i("AdManager", "ad server preroll reply: " + json.toString(1));

            // This key is required; if it is missing, the method throws into the catch and returns
            // false.
            m_timeBetweenAds = json.getInt("time_between_ads");
            
            Log.i("AdManager", String.format("First banner in %d seconds (after preroll, if any).", m_timeBetweenAds));
            Log.i("AdManager", "cts: "+System.currentTimeMillis() + " | nextTS: " + m_nextPrerollTS);
            // With time_between_ads 300, a preroll that ended at time T blocks the next one until
            // T+300000 ms.
            if(System.currentTimeMillis() < m_nextPrerollTS)
            {
                Log.i("AdManager", String.format("Not showing preroll. Next preroll in %f seconds (minimum).", (float)(m_nextPrerollTS - System.currentTimeMillis()) / 1000));
            }
            else
            {
            	// A missing filename yields null, which DecodeString passes through, giving the
            	// false result below.
            	m_prerollClip = DecodeString(json.optString("filename",null));
            	
                if(null==m_prerollClip)
                {
                    retValue = false;
                }
                else
                {
                	// Once a clip exists the link is required; a missing link returns false while
                	// m_prerollClip stays set.
                	m_prerollClickURL = json.getString("link");
                    
                    retValue = true;
                }
            }
            
        }
        catch (Exception e)
        {
            Log.i("AdManager", "StartManager Exception: " + e.getMessage());
            e.printStackTrace();
            retValue = false;
        }
        return retValue;
    }
    
    public void StopManager()
    {
    	if(null!=m_bannerCheckTimer)
    	{
            m_bannerCheckTimer.cancel();
        }
    	if(null!=m_bannerRemovalTimer)
        {
            m_bannerRemovalTimer.cancel();
        }
    }
    
    
    public void PrerollEnded()    // should be called by client after a preroll played
    {
        // This timestamp is saved at once, so a later session's StartManager still respects it.
        m_nextPrerollTS = System.currentTimeMillis() + m_timeBetweenAds * 1000; // when to show again if ad server requests (not more than one per this period)
        SaveConfig();

        if (m_timeBetweenAds != 0)
        {
            Log.i("AdManager", "Will schedule banner check from preroll ended");
            ScheduleBannerCheck(m_timeBetweenAds); // schedule first banner to show after preroll
        }
    }

    public void BannerShown()    // should be called after the banner was actually shown (visible) to user
    {
        // The request runs on the calling thread and its reply is ignored; removal follows after
        // m_bannerDisplayTime seconds.
        String url = String.format("http://ads.videoads.example/preroll/%s/index/viewed/stream/%s%s?id_ad=%d&%s", m_adRoot, m_stream, m_isVOD?"/vod/true":"", m_bannerID, m_systemParams);
        Log.i("AdManager", "Announcing banner shown at url: " + url);
        Common.stringWithContentsOfURL(url);
        ScheduleBannerRemoval(m_bannerDisplayTime);
    }

    /*
     * internals 
     */
    void ScheduleBannerCheck(int interval)
    {
        Log.i("AdManager", "scheduling banner with interval: " + interval);
        // Cancelling first leaves at most one check pending. The task runs once after the given
        // number of seconds and reschedules itself with the same interval after an empty file or
        // any failure.
        if(m_bannerCheckTimer != null)
        {
        	m_bannerCheckTimer.cancel();
        }
        m_bannerCheckTimer = new Timer();
        
           
        m_bannerCheckTimer.schedule(new TimerTask()
        {
			@Override
			public void run() 
			{
				try
		        {
					// This is the preroll request without the video type segment.
					String url = String.format("http://ads.videoads.example/preroll/%s/index/get-ads/id_unic/%d/stream/%s/live/true/referral/%s%s", m_adRoot, m_instanceID, m_stream, m_referrer, m_isVOD?"/vod/true":"");
					Log.i("AdManager", "ad server banner request: " + url);
		                      
					String reply = Common.stringWithContentsOfURL(url);
					JSONObject json = DecodeJson(reply);
					Log.i("AdManager", "ad server banner reply: " + json.toString(1));
		              
					// time_on_screen is optional, but file and link are required; a missing one
					// throws into the catch, which retries.
					m_bannerDisplayTime = json.optInt("time_on_screen", 10);
		              
					m_bannerFile = json.getString("file");
					m_clickURL = json.getString("link");
					m_bannerID = json.optInt("id_ad",0);
		              
					if(null == m_bannerFile || 0==m_bannerFile.length())
					{
						Log.i("AdManager", "No banner file specified, rescheduling.");
						ScheduleBannerCheck(interval);
					}
					else
					{
						// Nothing reschedules from here; the cycle waits for the client to call
						// BannerShown.
						m_delegate.DisplayBanner();
					}
		        }
		        catch(Exception e)
		        {
		        	Log.i("AdManager", "BannerCheckTimer Exception: " + e.getMessage());
		        	e.printStackTrace();
		        	ScheduleBannerCheck(interval);
		        }
			}
        }, interval*1000);
    }

    void ScheduleBannerRemoval(int interval)
    {
    	// After the given seconds this hides the banner and starts the next check, closing the
    	// display loop.
    	if (null != m_bannerRemovalTimer)
    	{
            m_bannerRemovalTimer.cancel();
        }
        m_bannerRemovalTimer = new Timer();
        m_bannerRemovalTimer.schedule(new TimerTask()
        {

			@Override
			public void run() 
			{
				m_delegate.HideBanner();
				Log.i("AdManager", "Will schedule banner check from removal");
				ScheduleBannerCheck(m_timeBetweenAds); // schedule new banner check
			}
        	
        }, interval*1000);
        
        
    }
    
    // config 
    private int GenerateNewInstanceID()
    {
        int newID;
        String reply = Common.stringWithContentsOfURL("http://www.videoads.example/load-balancing/userid.php?new=true");
        Log.i("AdManager", "ad manager id reply: " + reply);
        String safeStr = Common.safeString(reply);
          
        try
        {
            // The ID is the integer after the first three characters of the cleaned reply, so
            // "abc42" gives 42. Any parse failure gives 0.
            newID = Integer.parseInt(safeStr.substring(3));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            newID = 0;
        }
        return newID;
    }
	private void LoadConfig() 
	{
		// Restore preferences
		SharedPreferences settings = mdplayer.get().getSharedPreferences("AdManagerPreferences", GarneRioPlayer.MODE_PRIVATE);
		m_instanceID = settings.getInt("instanceID", 0);
		m_nextPrerollTS = settings.getLong("nextPrerollTS", 0);

		// A zero ID, whether never stored or generated after a failed parse, is saved and triggers
		// a new request on the next load.
		if(0 == m_instanceID)
		{
			m_instanceID = GenerateNewInstanceID();
			SaveConfig();
		} 
	}
	private void SaveConfig() 
	{
		Log.i("AdManager", "Saving config with id:"+m_instanceID+" nextTS:"+m_nextPrerollTS);
		// Mode 0 is MODE_PRIVATE, so this opens the same file that LoadConfig reads.
		SharedPreferences settings = mdplayer.get().getSharedPreferences("AdManagerPreferences", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("instanceID", m_instanceID);
		editor.putLong("nextPrerollTS", m_nextPrerollTS);
	
		// Commit the edits!
		editor.commit();
	}

	
}
