/*
 * Holds one stream's settings as package-visible fields and fills them from a JSON description.
 * readFromJson picks the connection type from whichever stream key is present, fills the matching
 * URL or name fields, and applies defaults for stream type, index server and ping delay. Other
 * classes in the package read these fields directly, for example the restriction, resume and
 * subtitle URLs.
 */
package ro.garnerio.android.player;

import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.common.Common;

class StreamingDetails {
	
	static final String DEFAULT_INDEX_SERVER_NAME = "index.streamhost.example";
	static final int DEFAULT_INDEX_SERVER_PORT = 80;
			
	String appInst;
	String appName;
	String indexServerName;
	int connectionType;
	int indexServerPort;
	String pbxHigh1;
	String pbxLow1;
	String pbxHigh2;
	String pbxLow2;
	int pbxDelaySec;
	String pbxFailURL;
	String streamHigh;
	String streamLow;
	String geoProtection;
	String otherParams;
	String willStartPlayingURL;
	String restrictionURL;
	String redirectRestrictionURL;
	String adRoot;
	String referrer;
	String warning3g;
	String serverOverrideName;
	String pingURL;
	String playURL;
	String announceSecOnStopURL;
	String shouldResumeURL;
	int pingDelaySec;
	double timeLimit;
	int startSec;
	int serverPort;
	int publisherID;
	String streamType;
	
	String deviceSignature;
	String deviceID;
	byte[] privateKey;
	String tokenHigh, tokenLow;
	String esnKey;
	boolean isVOD;
	String subtitlesURL;
	boolean useTSProxy;
	boolean requiresPIN;
	
	void readFromJson(JSONObject json)
	{
		// A missing key keeps the previous stream type; an empty result falls back to "hls".
		streamType = json.optString("stream type", streamType);
		if(Common.stringIsEmpty(streamType)) streamType = "hls";
		isVOD = json.optBoolean("isVOD", false);
		indexServerName = json.optString("index name");
		if(Common.stringIsEmpty(indexServerName)){
			indexServerName = DEFAULT_INDEX_SERVER_NAME;
		}
		
		// A missing, zero or negative port becomes the default 80.
		indexServerPort = json.optInt("index port", -1);
		if(indexServerPort <= 0) indexServerPort = DEFAULT_INDEX_SERVER_PORT;
		
	    serverPort = json.optInt("server port",0);
	    /**
         * read stream details
         */ 
    	if(json.has("pbx high url")) {
    		connectionType = GarneRioPlayer.CONNECTIONTYPE_PBX;
    		pbxHigh1 = json.optString("pbx high url", "");
    		pbxHigh2 = json.optString("pbx high url 2", "");
    		pbxLow1 = json.optString("pbx low url", "");
    		pbxLow2 = json.optString("pbx low url 2", "");
    		pbxFailURL = json.optString("pbx fail url", "");
    	}
    	else if(json.has("high quality stream name")){
    		connectionType = GarneRioPlayer.CONNECTIONTYPE_BALANCER;
	    	streamHigh = json.optString("high quality stream name", "");
	    	streamLow = json.optString("low quality stream name", "");
	    	appName = json.optString("application name", "");
	    	appInst = json.optString("application instance", "");
	    	tokenHigh = json.optString("token-high", "");
	    	tokenLow = json.optString("token-low", "");
	    	
	    	// needsAuth turns a balancer stream into the MP4 authenticated type, keeping the same
	    	// stream names and tokens.
	    	if(json.optBoolean("needsAuth", false)) 
	    		connectionType = GarneRioPlayer.CONNECTIONTYPE_MP4AUTH;
	    	
    	} else if(json.has("stream high url")){
    		connectionType = GarneRioPlayer.CONNECTIONTYPE_DIRECTURL;
    		// use default streamng from plain HTTP url
	    	streamHigh = json.optString("stream high url", "");
	    	streamLow = json.optString("stream low url", "");
	    }  	    
    	// An absent key yields an empty string here, which is how later code such as the
    	// restriction checks reads "not set".
    	subtitlesURL = json.optString("subtitles", "");
    	geoProtection = json.optString("geoProtection", "");
    	otherParams = json.optString("other params", "");
    	willStartPlayingURL = json.optString("willStartPlayingUrl", "");
    	restrictionURL = json.optString("restrictionUrl", "");
    	redirectRestrictionURL = json.optString("redirectRestrictionUrl", "");
    	adRoot = json.optString("adroot", "");
    	referrer = json.optString("referrer", "");
    	warning3g = json.optString("warning3g", "");
    	// 0.0 when absent.
    	timeLimit = json.optDouble("time limit", 0.0);
    	announceSecOnStopURL = json.optString("announceSecOnStopUrl");
    	startSec = json.optInt("startSec");
    	pingURL = json.optString("ping url");
    	// Ping interval defaults to 30 seconds.
    	pingDelaySec = json.optInt("ping delay", 30); 
	}

}
