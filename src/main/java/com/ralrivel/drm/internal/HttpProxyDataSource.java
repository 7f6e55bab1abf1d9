/*
 * Relays a remote HTTP media URL through a local proxy and rewrites the player's requests so they
 * go to that server. The constructor validates connectivity and the host, then starts a
 * RemoteRelayThread. That thread uses findHeaderEnd to split reply headers, parseTcpEntry to
 * follow 30x redirects, and rewriteRequest to retarget each request. uri, contentLength,
 * bytesServed and rangeStart are package-visible and are updated by the relay thread, which
 * replaces uri on a redirect.
 */
package com.ralrivel.drm.internal;

import android.net.Uri;

import com.ralrivel.drmapi.android.WVStatus;

public final class HttpProxyDataSource extends LocalHostProxy {
	Uri uri;
	/**
	 * The relay thread takes contentLength from the first Content-Length header seen, and resets
	 * bytesServed to rangeStart when each reply header is forwarded.
	 */
	long contentLength = 0, bytesServed = 0, rangeStart = 0;
	private Thread relayThread;

	public HttpProxyDataSource(DrmContext context, String url) throws DrmException {
		super(context, url);

		uri = Uri.parse(url);

		// Both checks throw before the relay thread exists, so a failed constructor leaves no
		// thread running.
		if (!isOnline()) {
			Logger.warn("Unable to connect to remote server. Device is offline");
			throw new DrmException(WVStatus.CantConnectToMediaServer, "Network inaccessible (hrp:hrp)");
		}

		if (uri.getHost() == null) {
			String error = "Invalid host in content url: " + url;
			Logger.warn(error);
			throw new DrmException(WVStatus.CantConnectToMediaServer, error + " (hrp:hrp)");
		}

		// The thread starts last because it reads uri right away to connect.
		relayThread = new RemoteRelayThread(this, this);
		relayThread.start();

	}

	/**
	 * Returns the offset just past the first CRLFCRLF, and only when the buffer starts with
	 * "HTTP". For "HTTP/1.1 200 OK\r\n\r\n" it returns 19; it returns 0 for any other input.
	 */
	public static int findHeaderEnd(byte[] incomingTcp, int length) {
		if (incomingTcp[0] == 'H' && incomingTcp[1] == 'T' && incomingTcp[2] == 'T' && incomingTcp[3] == 'P') {
			for (int i = 4; i < length - 3; ++i) {
				if (incomingTcp[i] == '\r' && incomingTcp[i + 1] == '\n' && incomingTcp[i + 2] == '\r' && incomingTcp[i + 3] == '\n') {
					// \r\n\r\n
					return i + 4;
				}
			}
		}

		return 0;
	}

	/**
	 * Returns the Location value of a 30x status line, or null for any other status.
	 */
	public static String parseTcpEntry(String tcp) {
		final String locationIndicator = "Location:";
		String retVal = null;

		int responseEnd = tcp.indexOf("\r\n");
		if (responseEnd != -1) {
			String statusLine = tcp.substring(0, responseEnd);

			// handle temporary 3xx redirection
			if (statusLine.matches(".*HTTP/\\d.\\d\\s30\\d.*")) {
				int start, end, fragEnd;

				if ((end = tcp.indexOf(locationIndicator)) != -1) {
					for (start = end + locationIndicator.length(); tcp.charAt(start) == ' '; ++start)
						;

					fragEnd = tcp.indexOf(" ", start);
					if ((end = tcp.indexOf('\r', start)) != -1) {
						// The URL ends at the first space or CR after the value, whichever comes
						// first.
						if (fragEnd == -1 || end < fragEnd) {
							fragEnd = end;
						}
					}

					retVal = tcp.substring(start, (fragEnd != -1) ? fragEnd : tcp.length());
				}
			}
		}
		return retVal;
	}

	final String rewriteRequest(String incomingTcp, boolean hasRange, long[] range) {
		String hostPort = "127.0.0.1";
		int hostInx = incomingTcp.indexOf(hostPort);
		if ( hostInx >= 0 ){
			int len = hostPort.length();
			hostInx += len;
			
			if (incomingTcp.length() > hostInx && incomingTcp.charAt(hostInx)==':'){			
				// include up to five port digits
				int k = hostInx + 1;
				boolean valid = true;
				for (int digits = 0; digits < 5 && valid; digits++){
					if (incomingTcp.length() > k && Character.isDigit(incomingTcp.charAt(k))){
						k++;
					} else {
						valid = false;
					}
				}			
				hostPort = incomingTcp.substring(hostInx-len, k);
			}			
		}

		String tcpTunnerModified = incomingTcp.replaceFirst("HEAD", "GET").replace("/" + token2, uri.getEncodedPath() + (uri.getEncodedQuery() != null ? "?" + uri.getEncodedQuery() : ""))
				.replace(hostPort, uri.getHost());

		// set point to Range parameter
		if (hasRange) {
			String rangeIdentifier = "Range: bytes=";
			int start = tcpTunnerModified.indexOf(rangeIdentifier);
			if (start != -1) {
				start += rangeIdentifier.length();
			} else {
				Logger.warn("HTTP server header malformed - missing termination");
				return tcpTunnerModified;
			}
			int end = tcpTunnerModified.indexOf('\r', start);
			if (end != -1) {
				String partialRangeLength = "";
				// A range end of 1 or less leaves the range open, as in "500-".
				if (range[1] > 1) {
					partialRangeLength = String.valueOf(range[1]);
				}
				tcpTunnerModified = tcpTunnerModified.substring(0, start) + range[0] + "-" + partialRangeLength
						+ tcpTunnerModified.substring(end, tcpTunnerModified.length());
			}
		} else {
			// add incoming range parameter just before last two CRLF
			int insertPoint;
			// The header is inserted just before the last CRLF, after the final header line.
			if (range[0] != 0 && (insertPoint = tcpTunnerModified.lastIndexOf("\r\n")) >= 0) {
				tcpTunnerModified = tcpTunnerModified.substring(0, insertPoint) + "Range: bytes=" + range[0] + "-"
						+ range[1] + "\r\n" + tcpTunnerModified.substring(insertPoint);
			}
		}
		return tcpTunnerModified;
	}

	@Override
	public final void fail(WVStatus status, String errorMsg){
		super.fail(status, errorMsg);
	}
}
