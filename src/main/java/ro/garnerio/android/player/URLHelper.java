/*
 * Turns a player's stream settings into the media URI to play, choosing one of four ways by the
 * stream's connection type. A load balancer is asked over HTTP for a server, country and provider,
 * and the URI is built from those and the stream fields. An auth mode does the same over a raw
 * socket after answering a SHA-1 challenge, inside an AsyncTask whose result the caller waits for.
 * A direct mode uses the stored URL as is, and a PBX mode fetches up to four redirect pages
 * through ParsePBX, which writes the URL, delay and any error message back into the player and
 * stream. A null result means no playable URI was found; geo blocking is also reported through
 * setGeoProtected.
 */
package ro.garnerio.android.player;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Locale;

import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.player.proxy.HTTPMessage;

/**
 * Holds no state of its own; everything read or written lives in the player and its
 * StreamingDetails.
 */
class URLHelper {
	static final String TAG = "URLHelper";

	/**
	 * getClipURL - builds the media url for the player's stream, depending on
	 * the stream's connection type.
	 * 
	 * @param player
	 *            - player instance whose stream and settings (such as isHD) are used
	 */
	static Uri getClipURL(final GarneRioPlayer player) {
		// Stays null for a connection type none of the branches match, so the caller then gets
		// null.
		Uri url_ret = null;
		final StreamingDetails stream = player.getStream();
		// Filled only from the balancer's provider= field; stays empty in the other modes.
		String ml_versioning_module = "";
		
		if (stream.connectionType == GarneRioPlayer.CONNECTIONTYPE_BALANCER) {
			String authURL;
			
			// Live streams are looked up by instance and publisher only; other streams also send
			// the file name (always streamHigh) and the app.
			if ("live".equals(stream.appName)) {
				authURL = String.format(Locale.US,
						"http://%s:%d/getUrl?inst=%s&publisher=%d", 
						stream.indexServerName, stream.indexServerPort,
						stream.appInst,
						stream.publisherID);
			} else {
				authURL = String.format(Locale.US,
						"http://%s:%d/getUrl?file=%s&app=%s&inst=%s&publisher=%d", 
						stream.indexServerName, stream.indexServerPort,
						stream.streamHigh, stream.appName,
						stream.appInst,
						stream.publisherID);
			}

			Log.i(TAG, "balancer request: " + authURL);

			// Blocking fetch with a 16000 timeout value; a null reply falls through to the
			// invalid-response log and a null result.
			String response = Common.stringWithContentsOfURL(authURL,
					16000);

			if (response != null) {
				String server = null;
				String country = null;
				// The reply is a &-separated key=value list, e.g. server=s1&country=RO&provider=p
				// gives server s1, country RO, provider p; unknown keys are ignored and a repeated
				// key keeps its last value.
				String strings[] = response.split("&");
				for (int i = 0; i < strings.length; i++) {
					// The balancer's server is skipped when an override is set, since the override
					// replaces it just below.
					if (strings[i].startsWith("server=")
							&& Common.stringIsEmpty(stream.serverOverrideName)) {
						server = strings[i].substring("server=".length());
					} else if (strings[i].startsWith("country=")) {
						country = strings[i].substring("country=".length());
					} else if (strings[i].startsWith("provider=")) {
						ml_versioning_module = strings[i]
								.substring("provider=".length());
					}
				}
				
				if (!Common.stringIsEmpty(stream.serverOverrideName)) {
					server = stream.serverOverrideName;
				}
				
				if (server == null) {
					Log.i(TAG, "Invalid balancer response (no server)");
					return null;
				}
				// The geo check runs only when both the stream's allowed country and the reply's
				// country are non-empty; any difference, compared exactly, blocks playback.
				if (Common.stringIsNotEmpty(stream.geoProtection) && country != null
						&& country.length() > 0
						&& country.compareTo(stream.geoProtection) != 0) {
					if (null != player) {
						player.setGeoProtected(true);
					}
					return null;
				}
				
				StringBuilder sb = new StringBuilder();

				// Only "rtsp" gets its own scheme; every other type, including "hls" and
				// "progressive", uses http.
				if (stream.streamType.equals("rtsp")) {
					sb.append("rtsp://");
				} else {
					sb.append("http://");
				}
				sb.append(server);
				// A port of 0 leaves the port out, so the scheme's default applies.
				if (stream.serverPort != 0) {
					sb.append(":").append(stream.serverPort);
				}
				if (stream.streamType.equals("progressive")) {
					sb.append(String.format("/%s/%s", 
							stream.appName, (player.m_isHighDef ? stream.streamHigh : stream.streamLow)));
				} else {
					sb.append(String.format("/%s/%s/%s", 
							stream.appName, stream.appInst, (player.m_isHighDef ? stream.streamHigh : stream.streamLow)));
				}
				if (stream.streamType.equals("hls") || stream.streamType.equals("http")) {
					sb.append("/playlist.m3u8");
				}
				sb.append("?publisher=")
						.append(stream.publisherID);
				
				// The token follows the same HD flag as the stream name, so streamHigh pairs with
				// tokenHigh; no token parameter is added when the matching one is empty.
				if (player.m_isHighDef && Common.stringIsNotEmpty(stream.tokenHigh)) {
					sb.append("&token=").append(stream.tokenHigh);
				} else if (!player.m_isHighDef && Common.stringIsNotEmpty(stream.tokenLow)) {
					sb.append("&token=").append(stream.tokenLow);
				}
				
				if (Common.stringIsNotEmpty(stream.deviceID)) {
					sb.append("&id=").append(stream.deviceID);
				}
				if (Common.stringIsNotEmpty(ml_versioning_module)) {
					sb.append("&provider=").append(ml_versioning_module);
				}
				if (Common.stringIsNotEmpty(stream.esnKey)) {
					sb.append("&esn=").append(stream.esnKey);
				}
				// otherParams is appended as is after an &, so it has to be in query form already.
				if (Common.stringIsNotEmpty(stream.otherParams)) {
					sb.append("&").append(stream.otherParams);
				}
				
				String clip = sb.toString();
				Log.i(TAG, "balancer clip url: " + clip);
				url_ret = Uri.parse(clip);
			} else {
				Log.i(TAG, "Invalid balancer response");
			}

		} else if (stream.connectionType == GarneRioPlayer.CONNECTIONTYPE_MP4AUTH) {
			// The background task reaches the player only through this weak reference.
			final WeakReference<GarneRioPlayer> wPlayer = new WeakReference<GarneRioPlayer>(player);
			try {
				// execute().get() blocks the calling thread until doInBackground returns, so this
				// mode is synchronous for the caller despite the AsyncTask.
				url_ret = new AsyncTask<Void, Void, Uri>() {
					@Override
					protected Uri doInBackground(Void... arg) {
						Socket sock = new Socket();
						try {
							// a stalled index server ends in a timeout instead of a hang
							sock.connect(new InetSocketAddress(stream.indexServerName,
									stream.indexServerPort), Common.getDefaultTimeout());
							// Reads time out with the same default, so a silent server surfaces as
							// an exception and a null result.
							sock.setSoTimeout(Common.getDefaultTimeout());
							OutputStream os_req = sock.getOutputStream();
							InputStream is_resp = sock.getInputStream();

							// keep-alive lets the second request below go over this same socket,
							// on the connection that received the challenge.
							String req = "GET /auth?deviceSign="
									+ stream.deviceSignature + " HTTP/1.1"
									+ "\r\n" + "Host: "
									+ stream.indexServerName + ":"
									+ stream.indexServerPort + "\r\n"
									+ "Connection: keep-alive" + "\r\n\r\n";

							os_req.write(req.getBytes());
							
							String authResponse = "";
							HTTPMessage msg = new HTTPMessage(is_resp, false,
									false);

							// challenge followed by the private key is hashed to answer the server
							String strChallenge = new String(msg.data, 0);
							// The challenge body is read as hex, e.g. "a1b2" becomes two bytes,
							// which come first in the hash input ahead of the private key bytes.
							byte[] bChallenge = Common
									.hexStringToByteArray(strChallenge);
							byte[] hash_in = new byte[bChallenge.length + stream.privateKey.length];
							int index;

							for (index = 0; index < bChallenge.length; index++) {
								hash_in[index] = bChallenge[index];
							}

							// index carries on from the challenge length, so b1 walks the private
							// key from its start while index fills the tail of hash_in.
							for (int b1 = 0; index < bChallenge.length
									+ stream.privateKey.length; b1++) {
								hash_in[index] = stream.privateKey[b1];
								index++;
							}

							MessageDigest md = MessageDigest.getInstance("SHA-1");
							md.update(hash_in);
							byte[] hash_out = md.digest();
							// The 20-byte SHA-1 digest is sent back as hex in authResponse.
							authResponse = Common
									.hexStringFromByteArray(hash_out);

							// The second request asks for the clip server by file (always
							// streamHigh) and uses Connection: close since nothing more is sent.
							req = "GET /getUrl?file=" + stream.streamHigh
									+ "&app=" + stream.appName + "&inst="
									+ stream.appInst + "&publisher="
									+ stream.publisherID
									+ "&authResponse=" + authResponse
									+ " HTTP/1.1" + "\r\n"
									+ "Host: " + stream.indexServerName + ":"
									+ stream.indexServerPort + "\r\n"
									+ "Connection: close" + "\r\n\r\n";

							os_req.write(req.getBytes());

							msg = new HTTPMessage(is_resp, false, false);

							String response = new String(msg.data, 0);

							// response format: server=<host>&country=<code>&provider=<name>&token=<number>

							String server = null;
							String country = null;
							String provider = null;
							
							// Reset before parsing so a token from an earlier call cannot pass the
							// zero check; a reply without token= leaves 0 and ends with null.
							wPlayer.get().setAuthToken(0);
							
							String[] strings = response.split("&");
							for (int i = 0; i < strings.length; i++) {
								if (strings[i].startsWith("server=")
										&& Common
												.stringIsEmpty(stream.serverOverrideName)) {
									server = strings[i]
											.substring("server=".length());
								} else if (strings[i].startsWith("country=")) {
									country = strings[i]
											.substring("country=".length());
								} else if (strings[i].startsWith("provider=")) {
									provider = strings[i]
											.substring("provider=".length());
								} else if (strings[i].startsWith("token=")) {
									// A non-numeric token throws, which the catch below turns into
									// a null result.
									wPlayer.get().setAuthToken(Long.parseLong(strings[i]
											.substring("token=".length())));
								}
							}
							if (!Common.stringIsEmpty(stream.serverOverrideName))
								server = stream.serverOverrideName;
							
							if (wPlayer.get().getAuthToken() == 0) {
								Log.i(TAG, "Invalid balancer response (no token)");
								return null;
							}
							if (server == null) {
								Log.i(TAG, "Invalid balancer response (no server)");
								return null;
							}
							if (stream.geoProtection != null
									&& stream.geoProtection.length() > 0 
									&& country != null
									&& country.length() > 0
									&& country
											.compareTo(stream.geoProtection) != 0) {
								wPlayer.get().setGeoProtected(true);
								return null;
							}
							
							StringBuilder sb = new StringBuilder();
							if (stream.streamType.equals("rtsp")) {
								sb.append("rtsp://");
							} else {
								sb.append("http://");
							}
							
							sb.append(server);
							
							if (stream.serverPort != 0) {
								sb.append(":").append(stream.serverPort);
							}
							if (stream.streamType.equals("progressive")) {
								sb.append(String.format("/%s/%s", 
										stream.appName, (wPlayer.get().m_isHighDef ? stream.streamHigh : stream.streamLow)));
							} else {
								sb.append(String.format("/%s/%s/%s", 
										stream.appName, stream.appInst, (wPlayer.get().m_isHighDef ? stream.streamHigh : stream.streamLow)));
							}
							if (stream.streamType.equals("hls") || stream.streamType.equals("http")) {
								sb.append("/playlist.m3u8");
							}
							sb.append("?publisher=")
									.append(stream.publisherID);
							// Unlike the balancer mode, the token here is always the one the auth
							// server just issued, not tokenHigh or tokenLow.
							sb.append("&token=").append(wPlayer.get().getAuthToken());
							if (Common.stringIsNotEmpty(stream.deviceID)) {
								sb.append("&id=").append(stream.deviceID);
							}
							if (Common.stringIsNotEmpty(provider)) {
								sb.append("&provider=").append(provider);
							}
							if (Common.stringIsNotEmpty(stream.esnKey)) {
								sb.append("&esn=").append(stream.esnKey);
							}
							if (Common.stringIsNotEmpty(stream.otherParams)) {
								sb.append("&").append(stream.otherParams);
							}
							
							String clip = sb.toString();
							Log.i(TAG, "balancer clip url: " + clip);
							
							return Uri.parse(clip);
						} catch (Exception e) {
							// Any failure from connect to URI building yields null; the finally
							// closes the socket on every path.
							Log.i(TAG, "[mp4auth] getClipURL exception: "
											+ e.getMessage());
							e.printStackTrace();

							return null;
						} finally {
							try {
								sock.close();
							} catch (IOException e) {
							}
						}
					}
				}.execute().get();
			} catch (Exception e) {
				// Covers interruption of, or failure inside, the wait in get().
				Log.i(TAG, "[mp4auth] getClipURL exception: "
								+ e.getMessage());
				e.printStackTrace();
				url_ret = null;
			}
		} else if (stream.connectionType == GarneRioPlayer.CONNECTIONTYPE_DIRECTURL) {
			String value;
			if (player.m_isHighDef) {
				value = stream.streamHigh;
			} else {
				value = stream.streamLow;
			}

			// Direct mode uses the stored string as the whole URI; no lookup or query parameters
			// are added.
			url_ret = Uri.parse(value);
		} else if (stream.connectionType == GarneRioPlayer.CONNECTIONTYPE_PBX) {
			String pbxURL1, pbxURL2;

			if (player.m_isHighDef) {
				pbxURL1 = stream.pbxHigh1;
			} else {
				pbxURL1 = stream.pbxLow1;
			}

			if (player.m_isHighDef) {
				pbxURL2 = stream.pbxHigh2;
			} else {
				pbxURL2 = stream.pbxLow2;
			}

			//pbx
			String[] parsePBXURLs = new String[4];
			// Attempts alternate between the two PBX addresses, each tried twice in the order 1,
			// 2, 1, 2.
			parsePBXURLs[0] = pbxURL1;
			parsePBXURLs[1] = pbxURL2;
			parsePBXURLs[2] = pbxURL1;
			parsePBXURLs[3] = pbxURL2;
			//pbx fail path
			String pbxFailURL = "";
			//send the hd information to the pbx fail server
			if (Common.stringIsNotEmpty(stream.pbxFailURL)) {
	        	// Adds hd=true or hd=false, joined with & when the fail URL already has a query
	        	// and with ? otherwise.
	        	pbxFailURL = stream.pbxFailURL 
	                	+ (stream.pbxFailURL.contains("?") ? "&" : "?")
	                	+ "hd=" + 
	                	(player.m_isHighDef ? true : false);
			}
			//array to hold all the pbx fail URLs with individual try & mgmt params
			String [] parsePBXFailURLs = new String[4];
			// try counts the attempt and mgmt matches which PBX address that attempt used,
			// following the order of parsePBXURLs.
			parsePBXFailURLs[0] = pbxFailURL + "&try=1&mgmt=1";
			parsePBXFailURLs[1] = pbxFailURL + "&try=2&mgmt=2";
			parsePBXFailURLs[2] = pbxFailURL + "&try=3&mgmt=1";
			parsePBXFailURLs[3] = pbxFailURL + "&try=4&mgmt=2";
			
			// SUCCESS takes the URL ParsePBX stored in the player; FAILURE reports to the fail URL
			// and moves on; ERROR_MESSAGE stops at once with null. If all four attempts fail, the
			// result stays null.
			for (int y = 0; y < 4; y++) {
				GarneRioPlayer.ParsePBXResult result = ParsePBX(parsePBXURLs[y], true, stream, player); 
				if (result == GarneRioPlayer.ParsePBXResult.SUCCESS) {
                    url_ret = player.getPlayURL();
                    break;
                } else if (result == GarneRioPlayer.ParsePBXResult.FAILURE) {
                	Log.i("MDP", "pbx fail url: " + parsePBXFailURLs[y]);
                	if (Common.stringIsNotEmpty(stream.pbxFailURL)) {
                    	// Called without the timeout argument, unlike the PBX page fetches.
                    	Common.stringWithContentsOfURL(parsePBXFailURLs[y]);// no timeout on this request
                	}
                } else if (result == GarneRioPlayer.ParsePBXResult.ERROR_MESSAGE) {
                	url_ret = null;
                	break;
                }
			}
		}

		return url_ret;
	}

	/**
	 * Fetches one PBX page and pulls out either an error message or a delay and clip URL. On
	 * success the URL goes into the player as play URL and last PBX clip URL, and the delay into
	 * stream.pbxDelaySec; every other outcome, exceptions included, is FAILURE.
	 */
	private static GarneRioPlayer.ParsePBXResult ParsePBX(String pbxURL, boolean useTimeout, final StreamingDetails stream, final GarneRioPlayer player) {
        String pbxData;
        GarneRioPlayer.ParsePBXResult returnValue = GarneRioPlayer.ParsePBXResult.FAILURE;
        try {
	        // esn adding
	        String newPbxURL = pbxURL;
	        if (Common.stringIsNotEmpty(stream.esnKey)) {
			    // The esn parameter is joined with &, so pbxURL is expected to carry a query
			    // already.
			    newPbxURL += "&esn=" + stream.esnKey;
			}
			// esn adding - end
	        
	        if (useTimeout) {
	        	pbxData = Common.stringWithContentsOfURL(newPbxURL, 5000);
	        } else {
	        	pbxData = Common.stringWithContentsOfURL(newPbxURL);
	        }
	        Log.i("MDP", "parse pbx data: " + pbxData + " | useTimeout ? " + useTimeout + " | pbx url: " + newPbxURL);
	        
	        // the response may carry an errormessage="..." attribute
	        String errormessage = "errormessage=\"";
	        // An error message wins over any content in the same page; a null page throws here and
	        // is caught as FAILURE.
	        int pos = pbxData.indexOf(errormessage);
	        if (pos != -1) {
	        	int pos1 = pos + errormessage.length();
	        	// The offset is relative to pos1 and converted back; with no closing quote the
	        	// message runs to the end of the page.
	        	int pos2 = pbxData.substring(pos1).indexOf("\"");
	        	if (pos2 == -1) {
	        		pos2 = pbxData.length();
	        	} else {
	        		pos2 += pos1;
	        	}
	        	player.m_errorMessage = pbxData.substring(pos1, pos2);
	        	Log.i("MDP", "pbx error message: " + player.m_errorMessage);
	        	returnValue = GarneRioPlayer.ParsePBXResult.ERROR_MESSAGE;
	        	return returnValue;
	        }
	        
	        // content="<delay>;url=<clip url>"
	        String url;
	        String content = "content=\"";
	        pos = pbxData.indexOf(content);
	        if (pos == -1) {
	        	Log.i("MDP", "parse pbx error, no content given");
	        	returnValue = GarneRioPlayer.ParsePBXResult.FAILURE;
	        	return returnValue;
	        }
	        pos += content.length();
	        String subData = pbxData.substring(pos);
	        int pos_end = subData.indexOf(";");
	        if (pos_end == -1) {
	        	Log.i("MDP", "parse pbx error, no delay given");
	        	returnValue = GarneRioPlayer.ParsePBXResult.FAILURE;
	        	return returnValue;
	        }
	        pos_end += pos;
	        Log.i("MDP", "p,q: " + pos + "," + pos_end + " | sub(p): " + pbxData.substring(pos));
	        stream.pbxDelaySec = Integer.parseInt(pbxData.substring(pos, pos_end));
	        // Delay and start time are recorded before the URL is found, so they stay set even
	        // when the url= check below fails.
	        player.getRestrictioner().SetStartTS();
	        
	        subData = pbxData.substring(pos_end);
	        // The search starts at the ; that ends the delay; the found offset is shifted back
	        // into pbxData positions before skipping url=.
	        pos = subData.indexOf("url=");
	        if (pos == -1) {
	        	Log.i("MDP", "parse pbx error, no url given");
	        	returnValue = GarneRioPlayer.ParsePBXResult.FAILURE;
	        	return returnValue;
	        }
	        pos += pos_end;
	        pos += "url=".length();
	                
	        subData = pbxData.substring(pos);
	        int pos_url_end = subData.indexOf(";");
	        int pos_url_end2 = subData.indexOf("\"");
	        if (pos_url_end == -1 && pos_url_end2 == -1) {
	        	url = pbxData.substring(pos);
	        } else if (pos_url_end == -1) {
	                	url = pbxData.substring(pos, pos + pos_url_end2);
	        } else if (pos_url_end2== -1) {
	                	url = pbxData.substring(pos, pos + pos_url_end);
	        } else {
	                	url = pbxData.substring(pos, Math.min(pos_url_end, pos_url_end2) + pos);
	        }
	        
	        // getClipURL reads this back through getPlayURL after SUCCESS.
	        player.setPlayURL(Uri.parse(url));
	        player.setLastPBXClipURL(player.getPlayURL());
	        
	        returnValue = GarneRioPlayer.ParsePBXResult.SUCCESS;
        } catch (Exception e) {
        	Log.i("MDP", "parse pbx exception: " + e.getMessage());
        	e.printStackTrace();
        	returnValue = GarneRioPlayer.ParsePBXResult.FAILURE;
        }

        return returnValue;
	}
}
