package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * LicenseRequest object used to carry out a HTTP request for a DRM server
 * communications.
 */
public final class LicenseRequest {

	int   sessionId;
	String requestBody;
	URL serverUrl;
	
	private Thread worker;
	
	/**
	 * Constructs a request for a DRM server and starts sending it.
	 * 
	 * @param p_sessionId the session the response is reported for
	 * @param p_server the URL of the DRM server
	 * @param p_requestBody the data to post to the server
	 */
	public LicenseRequest(int p_sessionId, String p_server, String p_requestBody) {
		
		sessionId   = p_sessionId;
		requestBody = p_requestBody;
		
		try {
			serverUrl = new URL(p_server);
			
			worker = new RequestThread(this);
			worker.start();
			
		} catch (MalformedURLException ex) {
			JNI.getInstance().handleHttpError(WVStatus.CantConnectToDrmServer.ordinal(), sessionId, "Malformed URL (hr:hr)");
		}
	}

	public LicenseRequest() {
		
	}

	/**
	 * Generates a random alphanumeric string of specified length.
	 * @param length the number of characters to generate
	 * @return a random alphanumeric string of specified length.
	 */
	public static String randomString(int length) {
		
	    byte[] c = new byte[length];
	    for (int i = 0;  i < length;  i++) {
			byte b = (byte)(Math.random() * 62.0);
	    	if ( b < 26 ) {
				b = (byte)('a' + b);
	        } else if ( b < 52 ) {
				b = (byte)('A' + (b-26));
	        } else {
				b = (byte)('0' + (b-52));
	        }
	        c[i] = b;
	    }
	    return new String(c);
	}

}
