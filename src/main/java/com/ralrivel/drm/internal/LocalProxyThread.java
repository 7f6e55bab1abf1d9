package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

final class LocalProxyThread extends Thread {

	private BaseSession callback;
	private LocalMediaServer proxy;

	LocalProxyThread(LocalMediaServer proxy, BaseSession callback) {
		super();
		this.proxy = proxy;
		this.callback = callback;
	}

	@Override
	public final void run() {
		int tick=0;
		boolean once = false;
		proxy.active = true;
		proxy.finished = false;
		TaskRegistry.getInstance().addTask(callback);

		// execute "start" command
		WVStatus retVal = proxy.runCommand(proxy.assetPath, Command.Play);
		if (retVal != WVStatus.OK)
			proxy.fail(retVal, proxy.getErrorDetail());

		while (proxy.active) {
			String envelope = null;
			Socket socket = null;

			try {
				// accept new request or return exception
				socket = proxy.serverSocket.accept();
				InputStream serverIn = socket.getInputStream();
				OutputStream serverOut = socket.getOutputStream();

				// the next accept times out after 5 seconds
				proxy.serverSocket.setSoTimeout(5000);

				// new connection, reset status
				int offset;
				int base;
				int readCount;
				byte[] mcData = new byte[65536];

				proxy.suspended = false;
				once = true;
				proxy.pendingBytes = 0;

				int tamperCheckCount = 0;
				boolean active = proxy.isMediaPlayerProcess();
				if (!active)
					tamperCheckCount = 1;

				// prepare the local stream and decrypt its first block
				LocalMediaServer.prepareTransfer(proxy);
				readCount = LocalMediaServer.fillBuffer(proxy, mcData);
				if (readCount > 0)
					proxy.decrypt(mcData, readCount);

				boolean localHost = false;

				// relay mediaplayer requests and decrypted data until the
				// stream ends or the session stops
				while (proxy.active) {
					if (!active) {
						active = proxy.isMediaPlayerProcess();
						if (!active) {
							if (tamperCheckCount++ > 5)
								proxy.fail(WVStatus.TamperDetected, "serror (42)");
						}
					}
					if (serverIn.available() > 0) {
						// fill the local buffer with the next block from the
						// MediaPlayer
						readCount = serverIn.read(mcData);
						if (readCount == -1)
							break;
						else if (readCount > 0) {
							envelope = LocalMediaServer.processChunk(proxy, mcData, readCount);
							if (envelope != null) {
								localHost = true;
								serverOut.write(envelope.getBytes(), 0, envelope.length());
								String asap = "HTTP media player response:\n" + envelope;
							}
						}
					}

					// retrieve a block from local file
					if (localHost) {

						// retrieve a block from local file if not in paused
						// mode
						if (!proxy.paused) {
							readCount = LocalMediaServer.fillBuffer(proxy, mcData);
							if (readCount < 0) {
								long contentLength = proxy.getExpectedSize();
								if (contentLength > 0 && proxy.getLength() > contentLength
										|| contentLength <= 0 && proxy.getLength() >= proxy.fileSize) {
									localHost = false;
									proxy.suspended = true;
									serverOut.close();
								}
								base = readCount = 0;
							} else {
								base = proxy.decrypt(mcData, readCount);
								String msg = "decrypt1: " + Integer.toString(base);
							}
						} else {
							if (proxy.finished) {
								// get the remaining partial block
								base = proxy.decrypt(mcData, 0);
								String msg = "decrypt2: " + Integer.toString(base);
							} else {
								base = readCount = 0;
							}
						}

						// send response to MediaPlayer
						if (base > 0) {
							serverOut.write(mcData, offset = 0, base);
						}
					}

					try {
						if (proxy.finished || ++tick >= 200) {
							sleep(10);
						} else {
							sleep(200);
							continue;
						}
					} catch (InterruptedException ignored) {
					}
				}

				// close streams
				serverIn.close();
				serverOut.close();

			} catch (SocketTimeoutException ignored) {

				// socket timed out, add predefined read bytes to pending bytes
				proxy.pendingBytes += 5000;

				// failed to establish initial connection
				if (!once)
					proxy.fail(WVStatus.LostConnection, "Mediaplayer initial connection timeout");
			} catch (IOException ignore) {
				// ignore unexpected exceptions
			}

			// Close active socket connections
			try {
				if (socket != null)
					socket.close();
			} catch (IOException ignore) {
				Logger.error(getClass().getName() + ": " + ignore.getMessage());
			}
		}

		// clean open streams
		if (proxy.succeeded)
			// execute "stop" command
			proxy.sendSimpleCommand(proxy.assetPath, Command.Play);

		if (proxy.failed) {
			proxy.failed = false;
			proxy.stop(proxy.status, proxy.errorMessage);
		}
		TaskRegistry.getInstance().removeTask(callback);
	}
}
