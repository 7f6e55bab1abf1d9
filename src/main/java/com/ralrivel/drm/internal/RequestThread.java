package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Thread of execution that implements  the HTTP request functionality.
 */
final class RequestThread extends Thread {
            
    private LicenseRequest owner;
    
    /**
     * Constructor.
     * @param p_owner The request who owns this thread.
     * @see java.lang.Thread#start()
     */
    RequestThread(LicenseRequest p_owner) {
    	super();
    	owner = p_owner;
    }
    

    /**
     *  Thread starts here:
     *  posts the request to the DRM server and passes the last line of
     *  the response to the native layer
     */
    @Override
    public final void run() {
					    	
    	// get port number, in case of URL with no port number specified
        // the port will be taken from the URL using default port,
        // for example 80 for HTTP and 443 for HTTPS:
        int port = owner.serverUrl.getPort();
        if (port == -1) {
        	port = owner.serverUrl.getDefaultPort();
        }
        
        // create a socket, will be based on TLS/SSL if https specified:
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		Socket socket = new Socket();
        
        // connect to the socket and catch connection error:
	    try {
	        if (owner.serverUrl.getProtocol().equalsIgnoreCase("https")) {
	        	socket = factory.createSocket(owner.serverUrl.getHost(), port);
	        	// SSLSocket checks no host name: the certificate must be the host's.
	        	if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(owner.serverUrl.getHost(), ((SSLSocket) socket).getSession())) {
	        		socket.close();
	        		throw new SSLPeerUnverifiedException("Certificate is not for " + owner.serverUrl.getHost());
	        	}
	        } else {
	        	socket.connect(new InetSocketAddress(owner.serverUrl.getHost(), port), 5000);
	        }
	    } catch (IOException ex) {
	    	
	    	String errorMsg;
	    	
	        if (owner.serverUrl.getProtocol().equalsIgnoreCase("https")) {
	            errorMsg = "HTTPS setup failed: " + ex.toString() + " (hr:r)";
	        } else {
	            errorMsg = "HTTP setup failed: " + ex.toString() + " (hr:r)";
	        }
	        
			JNI.getInstance().handleHttpError(WVStatus.CantConnectToDrmServer.ordinal(), owner.sessionId, errorMsg);	    	        
	        return;
	    }
	    
        // write the request:
        BufferedWriter bufferedWriter = null;
        BufferedReader bufferedReader = null;
        String response = null;
        try {

        	// setup writer:
        	OutputStreamWriter os = new OutputStreamWriter(socket.getOutputStream(), "UTF8");
            bufferedWriter = new BufferedWriter(os, 2048);
  
        	// send the request:
            String s  = 
                "POST " + owner.serverUrl.getFile() + " HTTP/1.0\r\n" +
                "Content-Length: " + owner.requestBody.length() + "\r\n" +
                "Content-Type: application/x-www-form-urlencoded\r\n" +
                "Host: " + owner.serverUrl.getHost() + "\r\n\r\n";
            bufferedWriter.write(s);
            bufferedWriter.flush();
            bufferedWriter.write(owner.requestBody);
            bufferedWriter.flush();
            
            String s_logHeader = "HTTPRequester (HTTP header):\n" + s; 
            String s_logDetails = "HTTPRequester (HTTP postdata): " + owner.requestBody;
            
            // read the response:
            InputStreamReader is = new InputStreamReader(socket.getInputStream());
            bufferedReader = new BufferedReader(is, 2048);

            String statusLine = bufferedReader.readLine();
            if (statusLine == null) {
            	// do nothing, the response string stays null
            } else if (statusLine.matches("HTTP/1.[0-9][ \t]*20[0-9].*")) {
            	response = statusLine;

            	String responseLine;
            	while ((responseLine = bufferedReader.readLine()) != null) {
            		response = responseLine;
            	}
            } else {
            	// a status other than 20x was returned
            	String errorMsg = "HTTP Error response from DRM server: " + statusLine + " (hr:r)";
            	
            	JNI.getInstance().handleHttpError(WVStatus.LicenseDenied.ordinal(), owner.sessionId, 
            			errorMsg);

                bufferedReader.close();
                bufferedWriter.close();

                return;            	
            }
            
            bufferedReader.close();
            bufferedWriter.close();
	    
        } catch (IOException ex) {

            String errorMsg = "HTTPS server request/response failed: (" + ex.getMessage() + "), (hr:r)";
			JNI.getInstance().handleHttpError(WVStatus.CantConnectToDrmServer.ordinal(), owner.sessionId, 
					errorMsg);
	        return;
		} 

        String s_responseLog = "HTTPRequester: resp: " + response;
        
        // close connection:
        try {
            socket.close();
		} catch (IOException ex) {}
		
		
		if ( response == null || response.compareTo("") == 0 ) {

			JNI.getInstance().handleHttpError(WVStatus.LicenseDenied.ordinal(), owner.sessionId, 
							"Empty response from DRM server (hr:r)");
			
		} else {
			
			JNI.getInstance().handleHttpResponse(owner.sessionId, response);
		}

    }
    
}
