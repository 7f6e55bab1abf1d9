package com.ralrivel.drm.internal;

import android.net.Uri;

import com.ralrivel.drmapi.android.WVStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

final class RemoteRelayThread extends Thread {

	private BaseSession callback;
	private HttpProxyDataSource proxy;

	RemoteRelayThread(HttpProxyDataSource proxy, BaseSession callback) {
		super();
		this.proxy = proxy;
		this.callback = callback;
	}

	@Override
	public final void run() {
		int tick , readCount;
		int idlePeriod = 0;
		boolean firstAttempt = false;
		byte[] extractedHeader = null;
		proxy.active = true;
		tick = 0;
		TaskRegistry.getInstance().addTask(callback);

		// execute "start" command
		WVStatus retVal = proxy.runCommand(proxy.assetPath, Command.Play);
		if (retVal != WVStatus.OK)
			proxy.fail(retVal, proxy.getErrorDetail());

		while (proxy.active) {
			proxy.paused = false;
			proxy.finished = false;
			proxy.bytesServed = 0;
			proxy.rangeStart = 0;
			Socket client = null, remote = null;

			// connect to the media server, then wait for the media player
			try {
				// connect to media server
				remote = new Socket();
				int port = proxy.uri.getPort();
				if (port == -1){
					port = 80;
				}
				remote.connect(new InetSocketAddress(proxy.uri.getHost(), port), 5000);

				// first wait for mediaplayer request
				client = proxy.serverSocket.accept();
				InputStream clientIn = client.getInputStream(), remoteIn;
				OutputStream clientOut = client.getOutputStream(), remoteOut;
				remoteIn = remote.getInputStream();
				remoteOut = remote.getOutputStream();

				// media player connection will block indefinitely until request
				// received
				proxy.serverSocket.setSoTimeout(0);

				// initial setup
				boolean redirected = false;
				byte[] mcData = new byte[65536];
				long[] rangeLimits = new long[2];

				proxy.suspended = false;
				firstAttempt = true;
				proxy.pendingBytes = 0;

				int tamperCheckCount = 0;
				boolean active = proxy.isMediaPlayerProcess();
				if (!active) {
					tamperCheckCount = 1;
				}

				// request processing and response
				if (extractedHeader != null) {
					proxy.decrypt(extractedHeader, extractedHeader.length);
				}

				byte[] extractedBlock = null;

				// data relay activity. Loop is terminated when the media player
				// closes the connection, on an invalid redirection or when the
				// session stops
				while (proxy.active) {
					if (!active) {
						active = proxy.isMediaPlayerProcess();
						if (!active) {
							if (tamperCheckCount++ > 5) {
								proxy.fail(WVStatus.TamperDetected, "serror (32)");
							}
						}
					}

					if (clientIn.available() > 0 || redirected) {

						if (clientIn.available() > 0) {
							// available bytes from media player
							readCount = clientIn.read(mcData);
						} else {
							// no available bytes from media player;
							// previously extracted bytes will be sent
							readCount = extractedBlock.length;
							System.arraycopy(extractedBlock, 0, mcData, 0, readCount);
						}


						if (readCount == -1) {
							break;
						} else {
							// At this point, the data has been read from
							// the media player
							String newMessage = new String(mcData, 0, readCount);
							String content = "HTTP media player request:\n" + newMessage;

							if ((newMessage.startsWith("GET") || newMessage.startsWith("HEAD"))
									&& newMessage.contains("/" + proxy.token2) && newMessage.contains("127.0.0.1")) {

								// get the token and first TCP packet from
								// media player
								long calculatedContentLength = proxy.getExpectedSize();
								if (calculatedContentLength == 0) {
									// fall back to the length reported by
									// the media server
									calculatedContentLength = proxy.contentLength;
								}

								long contentLength = Checksum.clampSize(calculatedContentLength);

								rangeLimits[0] = 0;
								if (contentLength > 0) {
									rangeLimits[1] = contentLength - 1;
								} else {
									rangeLimits[1] = 0;
								}
								boolean hasRange = proxy.parseRangeHeader(newMessage, rangeLimits);

								proxy.rangeStart = rangeLimits[0];
								
								long [] ports = new long[2]; 
								ports[0] = rangeLimits[0];
								ports[1] = rangeLimits[1]+1;
								
								proxy.resolvePorts(ports);

								newMessage = proxy.rewriteRequest(newMessage, hasRange, ports);
							}
							else{
								newMessage = null;
							}
							if (newMessage != null) {

								// copy the range and initial data,just in
								// case the server redirects
								extractedBlock = new byte[readCount];
								System.arraycopy(mcData, 0, extractedBlock, 0, readCount);

								// send the request to media server
								remoteOut.write(newMessage.getBytes(), 0, newMessage.length());
								String tmp = "HTTP remote server request:\n" + newMessage;

								redirected = false;

							}

						}

					}

					// relay the media server's reply unless playback is paused
					if (proxy.paused) {
						if (proxy.finished) {
							readCount = proxy.decrypt(mcData, 0);
							String strDecrypt = "decrypt (key received): " + readCount;
							if (readCount > 0) {
								clientOut.write(mcData, 0, readCount);
							}
						}
					} else if (remoteIn.available() > 0) {
						idlePeriod = 0;

						// reply from media server
						readCount = remoteIn.read(mcData);
						if (readCount > 0) {			
							int headerEnd = HttpProxyDataSource.findHeaderEnd(mcData, readCount);

							if (headerEnd > 0) {
								String potentialTcp = new String(mcData, 0, headerEnd);
								String redirectUrl = HttpProxyDataSource.parseTcpEntry(potentialTcp);
								String redir = "HTTP redirection URL: " + redirectUrl;
								
								if (redirectUrl != null) {
									// do re-direction
									remoteIn.close();					
									remoteOut.close();
									try {
										remote.close();
									} catch (IOException ignore) {
									}

									remote = new Socket();
									proxy.uri = Uri.parse(redirectUrl);
									String newHost = proxy.uri.getHost();
									port = proxy.uri.getPort();
									
									if ( newHost == null ){
										String error = "Invalid redirection: "+ redirectUrl;
										proxy.fail(WVStatus.CantConnectToMediaServer, error);
										idlePeriod = 0;
										break;
									}

									if (port == -1){
										port = 80;
									}
										
									remote.connect(new InetSocketAddress(newHost, port), 5000);
									remoteIn = remote.getInputStream();
									remoteOut = remote.getOutputStream();
									
									// the extracted request is sent again to
									// the new server
									redirected = true;
									headerEnd = 0;
									readCount = 0;
								}
							}

							String header = null;
							if (headerEnd > 0) {
								header = new String(mcData, 0, headerEnd);
								readCount -= headerEnd;
								System.arraycopy(mcData, headerEnd, mcData, 0, readCount);
							}

							if (readCount > 0) {
								if (extractedHeader == null) {
									extractedHeader = java.util.Arrays.copyOf(mcData, readCount);
								}
								readCount = proxy.decrypt(mcData, readCount);
								String strDecrypt = "decrypt: " + readCount;
							}


							if (header != null) {
								String content = header;

								String strMsg = "HTTP remote server response:\n" + content;

								final String prop1 = "Content-Length: ";
								int start = content.indexOf(prop1);
								if (start != -1) {
									start += prop1.length();
									int end = content.indexOf('\r', start);
									if (end != -1) {
										if (proxy.contentLength == 0) {
											String strContentLength = content.substring(start, end);
											try {
												proxy.contentLength = Long.parseLong(strContentLength.trim());
											} catch (NumberFormatException ignore) {
												// unreadable length, keep the expected size
											}
										}
										long len = rangeLimits[1] - rangeLimits[0] + 1;
										// if byte range was
										// inaccurate set it to total
										// file size
										if (len <= 1) {
											len = proxy.getExpectedSize();
										}
										if (len != 0) {
											content = content.substring(0, start) + len
													+ content.substring(end, content.length());
										}
									}
								}

								final String prop2 = "Content-Range: bytes ";
								start = content.indexOf(prop2);
								if (start != -1) {
									start += prop2.length();
									int end = content.indexOf('\r', start);
									if (end != -1) {
										if (proxy.getExpectedSize() != 0) {
											content = content.substring(0, start) + rangeLimits[0] + "-"
													+ rangeLimits[1] + "/" + proxy.getExpectedSize()
													+ content.substring(end, content.length());
										}

									}
								}

								if (content != null) {
									clientOut.write(content.getBytes(), 0, content.length());

									// store the number of bytes sent to
									// player
									proxy.bytesServed = proxy.rangeStart;
									String strResult = "HTTP media player response:\n" + content;
								}
							}
							if (readCount > 0) {
								clientOut.write(mcData, 0, readCount);
								proxy.bytesServed += readCount;
							}
						}
					} else {

						// available bytes zero (not in paused mode); check
						// elapsed time since last packet
						long contentLength = proxy.getExpectedSize();
						if (contentLength == 0) {
							contentLength = proxy.contentLength;
						}
						if (contentLength > 0 && proxy.bytesServed >= contentLength) {
							clientIn.close();
							clientOut.close();
							remoteIn.close();
							remoteOut.close();
							proxy.suspended = true;
						}

						idlePeriod += 10;
						if (idlePeriod > 20000) {
							// idle counter passed its limit without a reply
							// from media server
							proxy.fail(WVStatus.LostConnection, "Media server connection timeout");
						}
					}
					try {
						if (proxy.finished || ++tick >= 200) {
							sleep(10);
						} else {
							sleep(200);
						}
					} catch (InterruptedException ignored) {
					}
				}
				// close streams
				clientIn.close();
				clientOut.close();
				remoteIn.close();
				remoteOut.close();

			} catch (SocketTimeoutException ignore) {

				// socket timed out, add predefined read bytes to pending bytes
				proxy.pendingBytes += 5000;

				// failed to establish initial connection
				if (!firstAttempt)
					proxy.fail(WVStatus.LostConnection, "Mediaplayer initial connection timeout");
			} catch (IOException ex) {
				// a media server that can't be reached ends the session; other errors wait for
				// the media player's next request
				if (client == null)
					proxy.fail(WVStatus.CantConnectToMediaServer, "Media server connection failed: " + ex.getMessage());
			}

			// close all connections
			if (client != null) {
				try {
					client.close();
				} catch (IOException ignore) {
				}
			}
			if (remote != null) {
				try {
					remote.close();
				} catch (IOException ignore) {
				}
			}
		}
		// process termination
		if (proxy.succeeded)
			proxy.sendSimpleCommand(proxy.assetPath, Command.Play);

		if (proxy.failed) {
			proxy.failed = false;
			proxy.stop(proxy.status, proxy.errorMessage);
		}
		TaskRegistry.getInstance().removeTask(callback);
	}
}
