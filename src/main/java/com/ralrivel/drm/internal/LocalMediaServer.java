package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVChunkedRandomAccessFile;
import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class LocalMediaServer extends LocalHostProxy {

	private Thread q;
	/**
	 * Set only by the path constructor.
	 */
	RandomAccessFile o;
	/**
	 * Set only by the chunked constructor.
	 */
	WVChunkedRandomAccessFile p;
	/**
	 * Size given at construction; the chunked constructor stores 0, which processChunk treats as
	 * unknown.
	 */
	long fileSize;

	public LocalMediaServer(DrmContext drm, String path, long size) throws DrmException {
		super(drm, path);
		String filePath;
		try {
			if(path.startsWith("file://")) {
				filePath = path.substring("file://".length());
			}
			else {
				filePath = path;
			}

			this.o = new RandomAccessFile(filePath, "r");
		}
		catch(FileNotFoundException e) {
			// A missing file becomes a FileNotPresent error and no thread is started.
			throw new DrmException(WVStatus.FileNotPresent, e.getMessage());
		}

		this.fileSize = size;
		this.q = new LocalProxyThread(this, this);
		// Started last, after the source is open and the size is stored.
		this.q.start();
	}

	public LocalMediaServer(DrmContext drm, WVChunkedRandomAccessFile file) throws DrmException {
		super(drm, "ChunkedRandomAccessFile");
		this.p = file;
		this.fileSize = 0;
		this.q = new LocalProxyThread(this, this);
		this.q.start();
	}

	static int fillBuffer(LocalMediaServer server, byte[] buffer) throws IOException {
		if(server.o != null) {
			return server.o.read(buffer);
		}
		else if(server.p != null) {
			return server.p.read(buffer);
		}
		// Returns 0 when neither source is set.
		return 0;
	}

	// Builds the response header for a local media player request, or null if the request is not for this asset
	static String processChunk(LocalMediaServer server, byte[] buffer, int length) throws IOException {
		String request = new String(buffer, 0, length);
		String logText = "HTTP media player request:\n" + request;
		String response;
		if(!request.startsWith("GET") && !request.startsWith("HEAD") || !request.contains("/" + server.token2) || !request.contains("127.0.0.1")) {
			response = null;
		}
		else {
			// Case-sensitive match anywhere in the request text.
			boolean closeConnection = request.contains("Close");
			// The length comes from getExpectedSize(), then the size given at construction, then the actual
			// source length.
			long assetLength = server.getExpectedSize();
			if(assetLength == 0L) {
				assetLength = server.fileSize;
			}
			long totalLength = Checksum.clampSize(assetLength == 0L ? server.getLength() : assetLength);
			// Defaults to the whole asset; a total of 1000 gives bytes 0 to 999.
			long[] range = {0L, totalLength - 1L};
			// The returned flag chooses between 206 and 200 below.
			boolean partial = parseRangeHeader(request, range);
			// A start past the source length skips the seek and posts OutOfRange, but a header is
			// still built and returned.
			if(range[0] <= server.getLength()) {
				// The end is made exclusive: range 100 to 199 becomes {100, 200}.
				long[] requested = {range[0], range[1] + 1L};
				server.resolvePorts(requested);
				server.seek(requested[0]);
			}
			else {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("WVAssetPathKey", server.assetPath);
				map.put("WVIsEncryptedKey", server.encrypted);
				server.postEvent(WVEvent.Playing, WVStatus.OutOfRange, null, map);
			}
			String statusLine;
			if(partial) {
				statusLine = "HTTP/1.1 206 Partial Content\r\n";
			}
			else {
				statusLine = "HTTP/1.1 200 OK\r\n";
			}
			Date date = new Date();
			// The Date header appears only when the default locale's language is "en".
			String header = (Locale.getDefault().getLanguage().equals("en") ? statusLine + "Date: " + date.toString() + "\r\n" : statusLine)
					+ "Server: Localhost/1.0 (Android)\r\n";
			header = header + "Accept-Ranges: bytes\r\n";
			// The range is inclusive, so 0 to 999 gives a Content-Length of 1000.
			header = header + "Content-Length: " + (range[1] - range[0] + 1L) + "\r\n";
			if(partial) {
				header = header + "Content-Range: bytes " + range[0] + "-" + range[1] + "/" + totalLength + "\r\n";
			}
			// The blank line ends the header; the body is read separately through fillBuffer.
			response = (closeConnection ? header + "Connection: close\r\n" : header) + "Content-Type: video/mp4\r\n\r\n";
		}
		return response;
	}

	private void seek(long value) throws IOException {
		if(this.o != null) {
			this.o.seek(value);
		}
		else if(this.p != null) {
			this.p.seek(value);
		}
	}

	static void prepareTransfer(LocalMediaServer server) throws IOException {
		server.seek(0L);
	}

	final long getLength() throws IOException {
		if(this.o != null) {
			return this.o.length();
		}
		else if(this.p != null) {
			return this.p.length();
		}
		return 0;
	}

	@Override
	public final void fail(WVStatus err, String msg) {
		super.fail(err, msg);
		// Only the plain file is closed; a chunked source stays open.
		try{
			if(this.o != null) {
				this.o.close();
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

}
