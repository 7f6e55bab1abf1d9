package ro.garnerio.android.player;

import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVEventListener;
import com.ralrivel.drmapi.android.WVPlayback;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

/**
 * WvUtil handles Widevine (WV) related work for both old and new type android devices.
 * On Honeycomb+ devices with a Widevine DRM engine the DrmManagerClient API is used,
 * otherwise the standard WVPlayback API is used.
 */
public class WvUtil {

	// DRM server and portal keys, set through setWVServer
	private static String mWVDRMServerKey;
	private static String mWVPortalKey;

	// true while running on a real device; switched to false when an emulator is detected
	//     or when a WV call throws
	private static Boolean mIsDevice = true;
	
	// set internally: true when the standard (WVPlayback) API is used, either on pre-Honeycomb devices
	//     or when no Widevine DRM engine is available
	private static Boolean mIsWVOld = false;
	
	// set through setWVParam; true if the streams are WV encoded
	private static Boolean mIsWVEncoded = false;

	// on Honeycomb+ devices, mWVMimeType is used as a flag for distinguishing if we're dealing with an "old" WV version
	private static String mWVMimeType;                      

	// variables below are set internally only
	private static DrmManagerClient mDrmManager = null;    // DRM manager used on Honeycomb+ devices
	private static String mDevID = null;                   // device id passed to the WV handlers
	private static String mUri = null;                     // URI of the current stream
	private static WVPlayback mPlayback = null;            // used for all playback methods on WV standard

	
	/**
	 * WvUtil initiator.
	 * @param context context used for creating the DRM manager and reading the device id
	 * Detects the available WV version and initializes the matching WV handler
	 */	
    public static void initializeWV(Context context){
    	// if only an emulator is detected, then don't do anything else
    	if(mIsDevice){
    		// Any exception during DRM setup clears mIsDevice. This class never sets it back to
    		// true, so every later WV call becomes a no-op.
    		try {
	            // check Honeycomb+ existence
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    			mDrmManager = new DrmManagerClient(context);
	    			String[] engines =
	    			mDrmManager.getAvailableDrmEngines();
	    		    // mWVMimeType is set only if an engine name contains "Widevine". The break
	    		    // stops later engines from clearing it. With an empty engine list the field
	    		    // keeps its previous value, which is null on a first call.
	    		    for (String s : engines) {
	    		        if (s.contains("Widevine")) {
	    		            mWVMimeType = "video/wvm";
	    		            break;
	    		        }
	    		        else
	    		            mWVMimeType = null;
	    		    }
	    		}	    		
				// if Android < 3.0 or WV is old
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || mWVMimeType == null) {
					// The WVPlayback path is taken both below Honeycomb and when no Widevine
					// engine was found, because the DrmManagerClient requests need mWVMimeType.
					mIsWVOld = true;
					initializeWVOld(context);
				}
				else{
					// Android 3.0+ and new WV
					mIsWVOld = false;
					initializeWVNew(context);
				}
    		}
            catch (Exception e) {
            	Log.e("WvUtil:","caught exception in initializeWV, might be due to running on emulator and having passed the test for device: "+e.getMessage());
            	// since an exception did occur, it is treated as an emulator
            	mIsDevice = false;
            }    		
    	}
    }
    
    
    /**
     * WvUtil setWVParam
     * @param encVal boolean regarding existence of WV encoded streams
     * @param devID device id used when the Android id is empty
	 * @param context context used for reading the Android id
     */
    public static void setWVParam(Boolean encVal, String devID, Context context){
    	// This does nothing once mIsDevice is false. mIsWVEncoded then stays false, and getPlayUri
    	// returns URIs unchanged.
    	if(mIsDevice){
    		// set encoded value
    		mIsWVEncoded = encVal;
    		
    		// get device id
    		mDevID = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    		
    		// fall back to the given device id
    		if(TextUtils.isEmpty(mDevID)){
    			mDevID =  devID;
    		}
    	}
    }


    /**
     * WvUtil setWVServer
     * @param drmServer string regarding the DrmServer
     * @param portal string regarding the WV Portal
     * Stores the keys on a device; on an emulator it disables WV handling
     */    
    public static void setWVServer(String drmServer, String portal){
    	// Call this before initializeWV. Both init paths read the stored keys, and a detected
    	// emulator makes initializeWV and every other public method skip all work.
    	if(Build.MODEL.contains("sdk")					|| 
    	   Build.DEVICE.contains("generic")				|| 
    	   Build.BRAND.contains("generic")				|| 
    	   Build.MANUFACTURER.contains("unknown")		|| 
    	   Build.PRODUCT.contains("sdk")				|| 
    	   Build.HOST.contains("test")){
    		// it must be an emulator
			mIsDevice = false;
    	}
    	else{
    		mWVDRMServerKey = drmServer;
    		mWVPortalKey = portal;
    	}
    }
	
    
    /**
     * getPlayUri
     * @param inputUri URI of the stream
     * @return Uri to be played (the input one, or the one returned by the WV handler)
     * It is a simple wrapper, depending if source is WV encoded or not, and on the WV architecture in use
     */
    public static Uri getPlayUri(Uri inputUri){
    	// inputUri comes back unchanged when WV is disabled, when the stream isn't encoded, or
    	// after a failure. A failure also disables later WV calls.
    	if(mIsDevice){
    		if(mIsWVEncoded){
    			try {
		    		if(!mIsWVOld){
		    			// The DrmManagerClient path returns the same URI; it only acquires rights
		    			// for it.
		    			inputUri = getPlayUriNewWV(inputUri);
		    		}
		    		else{
		    			// The WVPlayback path returns a different URI, the one produced by play().
		    			inputUri = getPlayUriOldWV(inputUri);
		    		}
    			}
    			catch (Exception e) {
	            	Log.e("WvUtil:"," caught exception in getPlayUri: "+e.getMessage());
		    		mIsDevice = false;
    			}
    		}
    	}
		return inputUri;
    }
    

    /**
     * WvUtil stopWV
     * Stops WV playback
     */        
	public static void stopWV(){
		if(mIsDevice){
    		if(mIsWVEncoded){
    			try {
		    		if(!mIsWVOld){
		    			stopWVNew();
		    		}
		    		else{
		    			stopWVOld();
		    		}
    			}
    			catch (Exception e) {
	            	Log.e("WvUtil:"," caught exception in stopWV: "+e.getMessage());
		    		mIsDevice = false;
    			}
    		}
		}
	}
	
	/**
	 * WvUtil terminateWV
	 * Terminates the WV handler in use
	 */        
	public static void terminateWV(){
		// Unlike stopWV, this does not check mIsWVEncoded, so the handler in use is released even
		// for unencoded streams.
		if(mIsDevice){
			try {
				if(!mIsWVOld){
					terminateNewWV();
				}
				else{
					terminateOldWV();
				}
			}
			catch (Exception e) {
				Log.e("WvUtil:"," caught exception in stopWV: "+e.getMessage());
				mIsDevice = false;
			}
		}
	}
	
	
	// private methods applying to new type of WV player, at DrmManagerClient usage
	
    /**
     * WvUtil initializeWVNew
     * Sends the registration request, then switches on the listeners created by setListeners
     * It is called during initializeWV
     */    
	private static void initializeWVNew(Context context){
		// Registration sends mWVPortalKey, so setWVServer must already have stored it.
		DrmInfoRequest request = new DrmInfoRequest(DrmInfoRequest.TYPE_REGISTRATION_INFO, mWVMimeType);
		request.put("WVPortalKey", mWVPortalKey);
		mDrmManager.acquireDrmInfo(request);

		setListeners();
	}

    /**
     * WvUtil setListeners
     * Create listeners for the DRM manager
     * There is no usage of this method, except signaling, using logs
     */    
	private static void setListeners(){
		mDrmManager.setOnInfoListener(new DrmManagerClient.OnInfoListener() {
			@Override
			public void onInfo(DrmManagerClient client, DrmInfoEvent event) {
				int ev = event.getType();
				switch (ev) {
				case DrmInfoEvent.TYPE_ALREADY_REGISTERED_BY_ANOTHER_ACCOUNT:
					Log.i("WvUtil:","already registered by another account");
					break;
				case DrmInfoEvent.TYPE_ALL_RIGHTS_REMOVED:
					Log.i("WvUtil:","all rights removed");
					break;
				case DrmInfoEvent.TYPE_REMOVE_RIGHTS:
					Log.i("WvUtil:","remove rights");
					break;
				case DrmInfoEvent.TYPE_RIGHTS_INSTALLED:
					Log.i("WvUtil:","rights installed");
					break;
				case DrmInfoEvent.TYPE_RIGHTS_REMOVED:
					Log.i("WvUtil:","rights removed");
					break;					
				case DrmInfoEvent.TYPE_WAIT_FOR_RIGHTS:
					Log.i("WvUtil:","wait for rights");
					break;
				case DrmInfoEvent.TYPE_ACCOUNT_ALREADY_REGISTERED:
					Log.i("WvUtil:","account already registered");
					break;
				}
			}
		});
		mDrmManager.setOnEventListener(new DrmManagerClient.OnEventListener() {
			@Override
			public void onEvent(DrmManagerClient client, DrmEvent event) {
			    switch (event.getType()) {
			       case DrmEvent.TYPE_ALL_RIGHTS_REMOVED:
			           Log.i("WvUtil:","All rights removed\n");
			           break;
			       case DrmEvent.TYPE_DRM_INFO_PROCESSED:
			    	   Log.i("WvUtil:","Info Processed\n");
			           break;
			    }
			}
		});
		mDrmManager.setOnErrorListener(new DrmManagerClient.OnErrorListener() {
			@Override
			public void onError(DrmManagerClient client, DrmErrorEvent event) {
				int err = event.getType();
				switch (err) {
				case DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED:
					Log.e("WvUtil:","Acquire drm info failed");
					break;
				case DrmErrorEvent.TYPE_NOT_SUPPORTED:
					Log.e("WvUtil:","Not Supported");
					break;
				case DrmErrorEvent.TYPE_NO_INTERNET_CONNECTION:
					Log.e("WvUtil:","No Internet Connection");
					break;
				case DrmErrorEvent.TYPE_OUT_OF_MEMORY:
					Log.e("WvUtil:","Out of Memory");
					break;
				case DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED:
					Log.e("WvUtil:","Process DRM Info failed");
					break;
				case DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED:
					Log.e("WvUtil:","Rights not installed");
					break;
				case DrmErrorEvent.TYPE_RIGHTS_RENEWAL_NOT_ALLOWED:
					Log.e("WvUtil:","Rights renewal not allowed");
					break;
				}
			}
		});
	}

    /**
     * WvUtil getDrmInfoRequest
     * Creates a rights acquisition DrmInfoRequest for the current mUri
     * It is used by the acquireRights and acquireDrmInfo calls
     */    
	private static DrmInfoRequest getDrmInfoRequest(String uri) {
		final DrmInfoRequest rightsAcquisitionInfo =
		new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, mWVMimeType);
		
		// All values come from static fields. The asset key is taken from mUri, so callers must
		// store the URI before building the request.
		rightsAcquisitionInfo.put("WVDRMServerKey", mWVDRMServerKey);
		rightsAcquisitionInfo.put("WVAssetURIKey", mUri);
		rightsAcquisitionInfo.put("WVPortalKey", mWVPortalKey);
		rightsAcquisitionInfo.put("WVDeviceIDKey", mDevID);
		return rightsAcquisitionInfo;
	}

    /**
     * WvUtil getPlayUriNewWV
     * Stores the current URI and acquires rights for it
     * It is called from getPlayUri if mIsWVEncoded is true AND mIsWVOld is false
     */    
	private static Uri getPlayUriNewWV(Uri inputUri){
		if(mDrmManager == null){
			Log.w("WVUtil:"," mDrmManager is null in getPlayUriNewWV! ");
		}
		else{
			// mUri must be set before getDrmInfoRequest runs because the request reads it.
			// stopWVNew later removes rights for this same URI.
			mUri = inputUri.toString();
			int result = mDrmManager.acquireRights(
					getDrmInfoRequest(mUri));
			Log.i("WVUtil:"," mDrmManager.acquireRights() returned "+result);
		}
		return inputUri;
	}

    /**
     * WvUtil stopWVNew
     * Removes the rights of the current mUri
     * It is called from stopWV() if mIsWVEncoded is true and mIsWVOld is false
     */    
	private static void stopWVNew(){
		// There is nothing to remove until getPlayUriNewWV has stored a URI.
		if(mUri != null){
			if(mDrmManager == null){
				Log.w("WVUtil:"," mDrmManager is null in stopWVNew! ");
			}
			else{
				int status;
				mDrmManager.acquireDrmInfo(
						getDrmInfoRequest(mUri));
				status = mDrmManager.removeRights(mUri);
				Log.i("WVUtil:"," mDrmManager.removeRights() returned "+status);
			}
		}
	}

    /**
     * WvUtil terminateNewWV
     * Removes all rights
     * It is called from terminateWV() if mIsWVOld is false
     */
	private static void terminateNewWV(){
		if(mDrmManager == null){
			Log.w("WVUtil:"," mDrmManager is null in terminateNewWV! ");
		}
		else{
			// This removes every right held by this client, not only those for mUri.
			int status = mDrmManager.removeAllRights();
			if (status != DrmManagerClient.ERROR_NONE) {
				Log.e("WvUtil","removeAllRights() failed");
			}
		}
	}


	
	// private methods applying to standard type of WV player, at WVPlayback usage

    /**
     * WvUtil initializeWVOld
     * Standard playback manager, used on pre-Honeycomb devices or when no Widevine DRM engine is available
     * It is called during initializeWV
     */
	private static void initializeWVOld(Context context){
		// The rooted result is only logged; initialization goes ahead either way.
		mPlayback = new WVPlayback();
		// log whether the device is rooted
		Boolean rooted = mPlayback.isRooted();
		Log.i("WVUtil:","WVPlayback.isRooted: "+rooted);
		
		// get device id
		mDevID=android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		// set a "dummy" device id when the Android id is missing or empty
		if(TextUtils.isEmpty(mDevID)){
			// This fixed fallback applies only when the Android id is empty. It overwrites any id
			// stored by setWVParam, whose fallback differs, so whichever method runs last decides
			// mDevID.
			mDevID ="dev12345654321";
		}
			
		HashMap<String, Object> settings = new HashMap<String, Object>();
		
		//  Initialize settings
		settings.put("WVDRMServer", mWVDRMServerKey);    //  Drm service
		settings.put("WVPortalKey", mWVPortalKey);       //  Portal name
		settings.put("WVDeviceIDKey", mDevID);			 //  device id
		settings.put("WVLicenseTypeKey", 1);
		
		// A non-OK status is only logged. mPlayback stays set, and later calls still use it.
		WVStatus stat = mPlayback.initialize(context, settings, new WVUtilEventListener());
		if (stat != WVStatus.OK) {
			Log.i("WVUtil:","WVPlayback.initialize() returned "+stat.ordinal());
		}
	}

    /**
     * WvUtil getPlayUriOldWV
     * Stops the current playback and returns the play URI for the given URI
     * It is called from getPlayUri if mIsWVEncoded is true AND mIsWVOld is true
     */    
	private static Uri getPlayUriOldWV(Uri inputUri){
		if(mPlayback == null){
			Log.w("WVUtil:"," mPlayback is null in getPlayUriOldWV! ");
		}
		else{
			String workStr = inputUri.toString();
			// The previous stream is stopped before play(). NotPlaying is expected when nothing
			// was playing, so it is not logged.
			WVStatus stat = mPlayback.stop();
			if ((stat != WVStatus.OK) && (stat != WVStatus.NotPlaying)) 
				Log.i("WvUtil:","WVPlayback.stop() failed with status: "+stat.ordinal());

			// The player gets the URI returned by play(), not the input URI.
			inputUri = Uri.parse(mPlayback.play(workStr));
		}
		return inputUri;
	}

    /**
     * WvUtil stopWVOld
     * Stops playback for standard WV
     * It is called from stopWV() if mIsWVEncoded is true and mIsWVOld is true
     */    
	private static void stopWVOld(){
		if(mPlayback == null){
			Log.w("WVUtil:"," mPlayback is null in stopWVOld! ");
		}
		else{
			WVStatus stat = mPlayback.stop();
			// NotPlaying is treated as success, so stopping twice is not logged.
			if ((stat != WVStatus.OK) && (stat != WVStatus.NotPlaying)) 
				Log.i("WvUtil:","WVPlayback.stop() failed with status: "+stat.ordinal());
		}
	}

    /**
     * WvUtil terminateOldWV
     * Terminates the playback manager for standard type of playback
     * It is called from terminateWV() if mIsWVOld is true
     */    
	private static void terminateOldWV(){
		if(mPlayback == null){
			Log.w("WVUtil:"," mPlayback is null in terminateOldWV! ");
		}
		else{
			WVStatus stat = mPlayback.terminate();
			if(stat != WVStatus.OK){
				Log.i("WvUtil:","WVPlayback.terminate() failed with status: "+stat.ordinal());
			}
		}
	}

	
    /**
     * WVUtilEventListener
     * Listener for standard WV playback events, passed to WVPlayback.initialize in initializeWVOld
     */    
	private static class WVUtilEventListener implements WVEventListener {
		/**
		 * Every event gets OK back, including InitializeFailed, which is only logged.
		 */
		@Override
		public WVStatus onEvent(WVEvent eventType, HashMap<String, Object> attributes) {
			if (eventType == WVEvent.InitializeFailed)
				Log.e("WvUtil", "InitializeFailed");	
			else {
				String msg = "WVEvent " + eventType.ordinal();
				Log.i("WvUtil", msg);
			}
			return WVStatus.OK;
		}
	}

	
}
