package com.ralrivel.drm.internal;

import android.net.Uri;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * The class implements the steps specific to the obtaining a license from a 
 * server, including sending HTTP requests and downloading simply encrypted 
 * media and decrypting it.
 */
public abstract class MediaLicenseRequest extends NativeTask {

	/**
	 * Indicates whether a license has been requested before
	 */
	private boolean licensed = false;

	/**
	 * Constructs a request for a license
	 * @param p_context the DRM context
	 */
	public MediaLicenseRequest(DrmContext p_context) {
		
		super(p_context);
	}

	/**
	 * Requests a license and reports the license times to the native layer.
	 */
	protected final void refreshLicense(String p_url, long dataLen, long refTime, long dataICT) {
		
		if ( !isNetworkAvailable() ) {

			postEvent(WVEvent.LicenseRequestFailed, WVStatus.CantConnectToDrmServer, 
					"Network inaccessible", getEventParams());
			
		} else {

			WVStatus status = runCommand(p_url, Command.RequestLicense);

			if (status != WVStatus.OK) {
				
	            postEvent(WVEvent.LicenseRequestFailed, status, getErrorDetail(), getEventParams());
	            
			} else {
				
				licensed = true;
				
				int result = JNI.getInstance().reportLicenseTimes(getHandle(), hashCode(), dataLen, refTime, dataICT);
				
			    if (WVStatus.fromCode(result) != WVStatus.OK) {
		            postEvent(WVEvent.LicenseRequestFailed, WVStatus.fromCode(result), "License refresh failed (rlt:rl)", getEventParams());
		        }
			}
		}
	}
	
	/**
	 * Reads the start of the content, requests a license for it and decrypts it.
	 */
	protected final void fetchAndDecrypt(String p_url, String p_basePath) {
		
		// The first 5K of data is passed to decrypt
		// NOTE: Both buffer and byteBuffer MUST be of same size
		
		byte[] buffer = new byte[5 * 1024];
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(buffer.length);
		
		if ( !isNetworkAvailable() ) {
			
			postEvent(WVEvent.LicenseRequestFailed, WVStatus.CantConnectToDrmServer, 
					"Network inaccessible (rt:rl)", getEventParams());
			
		} else {
		
			// The content url is either an http url, which is read from the
			// media server, or a local file given as a file:// url or as a
			// path relative to the base path.
			
			int nLen;
	
			if (p_url.startsWith("http://") ) {

				Socket msgSocket = null;
				OutputStream out = null;
				InputStream in = null;
				int dataRead = 0;
				
				while (true) {
					
					// It is an http url
					//
					// we connect to the destination and write the HTTP header 
					// using GET, and then read the response header.
					// We loop again if the response is a redirect.
		            
					// retrieve the host and port part, (leaving out path and query portions)
					Uri uri = Uri.parse(p_url);
	
					int port = uri.getPort();
					if ( port == -1 ) {
						port = 80;
					}
					
					try {
						msgSocket = new Socket(uri.getHost(), port);
					} catch (UnknownHostException ex) {
						String error = "Unknown host: " + ex.getMessage() + ", " + p_url + " (rt:rl)";
						postEvent(WVEvent.LicenseRequestFailed, WVStatus.CantConnectToMediaServer, error, getEventParams());
						return;
					} catch (IOException ex) {
						String error = "new socket IOException: " + ex.getMessage() + ", " + p_url + " (rt:rl)";
						postEvent(WVEvent.LicenseRequestFailed, WVStatus.CantConnectToMediaServer, error, getEventParams());
						return;
					}
	
					String httpRequestString = "GET " + uri.getEncodedPath();
					if (uri.getEncodedQuery() != null) {
						httpRequestString += "?" + uri.getEncodedQuery();
					}
					httpRequestString += " HTTP/1.1\r\n" +
					                     "Host: " + uri.getHost() + 
					                     "\r\n" +
					                     "Range: bytes=0-4096\r\n\r\n";

					try {
						out = msgSocket.getOutputStream();
						byte[] bWrite = httpRequestString.getBytes();
						out.write(bWrite, 0, bWrite.length);
					} catch (IOException ex) {
						String error = "IOException while writing to media server: " + ex.getMessage() + ", " + p_url + " (rt:rl)";
						try {
							msgSocket.close();
						} catch (IOException exx) {}
						
						postEvent(WVEvent.LicenseRequestFailed, WVStatus.LostConnection, error, getEventParams());
						return;
					}
	
					try {
						in = msgSocket.getInputStream();
					} catch (IOException ex) {
						try {
							out.close();
						} catch (IOException exx) {}
						String error = "IOException while retrieving input stream: " + ex.getMessage() + ", " + p_url + " (rt:rl)";
						postEvent(WVEvent.LicenseRequestFailed, WVStatus.LostConnection, error, getEventParams());
						return;
					}
	
					int waitTime = 0;
					
					// We'll allow up to 3k buffer for this header info.
					int maxBufferSize = 3 * 1024;
					
					boolean redirect = false;
					
					while (dataRead < maxBufferSize) {
						
						try {
							if (in.available() > 0) {
								dataRead += in.read(buffer, dataRead, buffer.length - dataRead);
							}
						} catch (IOException ex) {
							try {
								out.close();
								in.close();
							} catch (IOException exx) {}
							String error = "IOException while retrieving data: " + ex.getMessage() + ", " + p_url + " (rt:rl)";
							
							postEvent(WVEvent.LicenseRequestFailed, WVStatus.LostConnection, error, getEventParams());
							return;
						}
						
						if ( dataRead > 0 ) {
							
							int headerEnd = HttpProxyDataSource.findHeaderEnd(buffer, dataRead);
							
							if ( headerEnd > 0 ) {
								
								// a redirect location in the header restarts the request
								String redirectURL = HttpProxyDataSource.parseTcpEntry( new String(buffer, 0, headerEnd));
								if ( redirectURL != null ) {
									p_url = redirectURL;
									redirect = true;
									dataRead = 0;
									
									break;
								}
							}
						}
						
						int timeout = 10;
						
						try {
							sleep(timeout);
							waitTime += timeout; 
						} catch (InterruptedException ex){}
						
						
						if (waitTime > 10 * 1000) {
							try {
								out.close();
								in.close();
							} catch (IOException ex){}
							
							String error = "Media server taking too long to respond: " + p_url + " (rt:rl)";

							postEvent(WVEvent.LicenseRequestFailed, WVStatus.LostConnection, error, getEventParams());
							return;
						}
					} // while (dataRead < maxBufferSize)
					
					try {
						out.close();
						in.close();
					} catch (IOException ex) {}
					
					if ( redirect ) {
						continue;
					}

					break;
				}

				// First we parse out the HttpHeader
				int headerEnd = HttpProxyDataSource.findHeaderEnd(buffer, dataRead);
				nLen = dataRead - headerEnd;
				
				if (headerEnd <= 0) {
					String error = "No content " + headerEnd + "-" + nLen + " (rt:rl1)";
					postEvent(WVEvent.LicenseRequestFailed, WVStatus.BadMedia, error, getEventParams());
					return;
				}
				
				if (nLen <= 0) {
					String error = "No content " + nLen + " (rt:rl1)";
					postEvent(WVEvent.LicenseRequestFailed, WVStatus.BadMedia, error, getEventParams());
					return;
				}
				
				if ( nLen > (buffer.length - headerEnd) ) {
					nLen = (buffer.length - headerEnd);
				}
				
				if ( nLen > byteBuffer.remaining() ) {
					nLen = byteBuffer.remaining();
				}
				
				try {
					byteBuffer.put(buffer, headerEnd, nLen);
				} catch (IndexOutOfBoundsException ex) {
					String error = "Index out of bounds " + headerEnd + "-" + nLen + " (rt:rl1)";
					postEvent(WVEvent.LicenseRequestFailed, WVStatus.BadMedia, error, getEventParams());
					return;
				}
				
			} else { // end if (url.startsWith("http://"))
				
				if ( !p_url.startsWith("file://") ) {
					
					if ( p_basePath.length() == 0 || p_basePath.charAt(p_basePath.length() - 1) != '/' ) {
						
						if ( p_url.charAt(0) != '/' ) {
							
							p_url = p_basePath + "/" + p_url;
							
						} else {
							
							p_url = p_basePath + p_url;
						}
						
					} else {

						p_url = p_basePath + p_url;
					}
				}
				
				try {
					// For file urls, we strip out the file:// scheme
					if ( p_url.startsWith("file://") ) {
						p_url = p_url.substring("file://".length());
					}
					
					RandomAccessFile file = new RandomAccessFile(p_url, "r");
					try {
						nLen = file.read(buffer);
					} finally {
						file.close();
					}
					
				} catch (FileNotFoundException ex) {
					String error = "File " + p_url + " not found, " + ex.getMessage() + " (rt:rl)";
					postEvent(WVEvent.LicenseRequestFailed, WVStatus.FileNotPresent, error, getEventParams());
					return;
				} catch (IOException ex) {
					String error = "IOException (" + ex.getMessage() + ") during file " + p_url + " read (rt:rl)";
					postEvent(WVEvent.LicenseRequestFailed, WVStatus.FileNotPresent, error, getEventParams());
					return;
				}
				
				if (nLen <= 0) {
					String error = "No data present in file " + p_url + ", " + nLen + " (rt:rl)";
					postEvent(WVEvent.LicenseRequestFailed, WVStatus.BadMedia, error, getEventParams());
					return;
				}
				
				if ( nLen > buffer.length ) {
					nLen = buffer.length;
				}
				
				if ( nLen > byteBuffer.remaining() ) {
					nLen = byteBuffer.remaining();
				}
				
				try {
					byteBuffer.put(buffer, 0, nLen);
				} catch (IndexOutOfBoundsException ex) {
					String error = "Index ouf of bounds in file " + p_url + ", " + nLen + " (rt:rl)";
					postEvent(WVEvent.LicenseRequestFailed, WVStatus.BadMedia, error, getEventParams());
					return;
				}
			}

			WVStatus status = runCommand(p_url, Command.RequestLicense);
			
			if (status != WVStatus.OK) {
				postEvent(WVEvent.LicenseRequestFailed, status, getErrorDetail(), getEventParams());
			} else {
				
				licensed = true;
				
				// decrypt the data
				String[] res = decryptBuffer(byteBuffer, nLen);

				if (res.length < 3)
				{
			    	String error = "Decrypt call Error (rt:rl)";
		            postEvent(WVEvent.LicenseRequestFailed, WVStatus.BadMedia, error, getEventParams());
				} else {
					
		            int nEncrypted = Integer.parseInt(res[0]);
		            int contentLength = Integer.parseInt(res[1]);
			    	String message = res[2];

			    	switch ( nEncrypted ) {
			    	
		            case 0:
		            	if ( contentLength < 0 ) {
		            		String error = "Decryption Error: " + nEncrypted + ": " + message + " (rt:rl)";
		            		postEvent(WVEvent.LicenseRequestFailed, WVStatus.BadMedia, error, getEventParams());
		            	}
		            	break;
		            	
		            case 1:
			        	String error = "Content is not encrypted";
		            	postEvent(WVEvent.LicenseRequestFailed, WVStatus.BadMedia, error, getEventParams());
		            	break;
		            	
		            default:
		            	error = "Decryption Error: " + nEncrypted + ": " + message + " (rt:rl)";
		            	postEvent(WVEvent.LicenseRequestFailed, WVStatus.BadMedia, error, getEventParams());
		            	break;
				
		            }
		        }
			}
		}
	}
	
	
	/**
	 * @return indicates whether a license has been requested before
	 */
	protected final boolean getLicensed() {
		return licensed;
	}

	/**
	 * @return dictionary of parameters, applicable to event-generating 
	 *         operations in derived objects 
	 */
	protected abstract HashMap<String, Object> getEventParams();

}
