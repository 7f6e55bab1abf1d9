/*
 * Runs a local HTTP proxy on port 1935 that forwards each client request to a content server on
 * the same port and relays the reply, rewriting HLS playlists and segment requests on the way. The
 * constructor starts a listener thread that spawns one handler thread per accepted connection.
 * Each handler reads a request, passes it through RewriteRequest (which replaces the Host header
 * and may shift the segment name to serve a pending seek), then streams the server's reply back.
 * Playlist replies are buffered whole and parsed into Playlist objects kept in m_variants, which
 * PlaylistLocation, the seek logic and GetTotalDuration later read. SetContentServer must be
 * called before clients connect, and Destroy sets m_isDestroyed, which the read and rewrite loops
 * check.
 */
package ro.garnerio.android.player.proxy;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;

import ro.garnerio.android.player.GarneRioPlayer;

@Deprecated
public class HLSMiddleMan
{	
	/**
	 * Size of each socket read; the read loops treat a read shorter than this as the end of the
	 * current burst of data.
	 */
	private static int BUFFER_SIZE = 4096;
	
	private ServerSocket m_middlemanServer;
	private String m_contentServer;
	
	/**
	 * Held weakly so this proxy does not by itself keep the player reachable.
	 */
	private WeakReference<GarneRioPlayer> mdplayer;
	/**
	 * Set true when a request is answered with 410 Gone because a shifted seek index left the
	 * playlist, and set false again on the next forwarded request.
	 */
	public boolean m_hlsEOSReached;
	
	/**
	 * Finds a requested URL in the stored playlists: variant indexes the m_variants entry whose
	 * root URL prefixes the request path, and fileIndex is the remainder's position in its file
	 * list. Both are -1 when no playlist lists the file; e.g. root "/live/" and "GET /live/seg3.ts
	 * HTTP/1.1" look up "seg3.ts".
	 */
	private class PlaylistLocation
	{
		public int variant;
		public int fileIndex;
		
		public PlaylistLocation(String request)
		{
			String requestURL = getRequestURL(request);
			Log.v("HLSMM","playlist request: " + requestURL);
			// A matching root whose file list lacks the name does not stop the search, so a later
			// variant with the same prefix can still match.
			for(variant = 0; variant < m_variants.size(); variant++)
			{
				Playlist p = m_variants.get(variant);
				Log.v("HLSMM","playlist " + requestURL + ".startsWith(" + p.m_rootURL + ") = " + requestURL.startsWith(p.m_rootURL));
				if(requestURL.startsWith(p.m_rootURL))
				{
					String requestFile = requestURL.substring(p.m_rootURL.length());
					Log.v("HLSMM","playlist req. file: " + requestFile + " | fileIndex: " + p.m_files.indexOf(requestFile));
					fileIndex = p.m_files.indexOf(requestFile);
					if(fileIndex != -1)
						return;
				}
			}
			variant = -1;
			fileIndex = -1;
		}
	}
	
	private class Playlist
	{
		public String m_rootURL;
		public ArrayList<String> m_files;
		public ArrayList<Integer> m_sizes;
		public int m_totalDuration;
		public String m_reResponse;
		
		/**
		 * Takes m_rootURL from the request path up to and including its last slash, stores each
		 * URI after an #EXTINF tag in m_files with its whole-second duration in m_sizes, and
		 * builds m_reResponse, the full response including headers with URIs rewritten and
		 * Content-Length recomputed. An exception is logged and leaves whatever was collected so
		 * far.
		 */
		public Playlist(String request, String response)
		{
			m_files = new ArrayList<String>();
			m_sizes = new ArrayList<Integer>();
			m_totalDuration = 0;
			m_reResponse = "";
			
			try
			{
				m_rootURL = getRequestURL(request);
				int slash = m_rootURL.lastIndexOf('/');
				if(slash >= 0)
					m_rootURL = m_rootURL.substring(0, slash + 1);

				StringBuilder responseBuilder = new StringBuilder();

				BufferedReader br = new BufferedReader(new StringReader(response));			
				// Each flag means the next non-empty line is the URI for the tag just seen; only
				// #EXTINF URIs are stored as segments, while variant-stream URIs are rewritten but
				// not stored.
				boolean gotEXTINF = false, gotSTREAMINF = false;
				
				while(!m_isDestroyed)
				{				
					String line = br.readLine();
					if(line == null)
						break;					
					if(line.length() == 0)
					{
						responseBuilder.append("\r\n");
						continue;
					}
					
					if(gotEXTINF || gotSTREAMINF)
					{
						if(line.startsWith("/"))
							line = line.substring(1);
						else if(line.startsWith("http://"))
						{
							int slashPos = line.indexOf('/', "http://".length());
							String file = "";
							if(slashPos != -1 && slashPos < line.length())
								file = line.substring(slashPos);
							line = "http://127.0.0.1:1935" + file;
						}
						
						if(gotEXTINF)
							m_files.add(line);
						
						gotEXTINF = false;
						gotSTREAMINF = false;
					}
					else
					{					
						if(line.startsWith("#EXTINF:"))
						{
							int size = 0;
							
							// Only the leading digits count, so "#EXTINF:9.97," is 9 seconds and a
							// non-numeric duration is 0.
							for(int i = "#EXTINF:".length(); i < line.length(); i++)
							{
								char digit = line.charAt(i);
								if(digit >= '0' && digit <= '9')
									size = (size * 10) + (digit - '0');
								else
									break;
							}
							
							m_totalDuration += size;
							m_sizes.add(size);

							gotEXTINF = true;
						}
						else if(line.startsWith("#EXT-X-STREAM-INF:"))
						{
							gotSTREAMINF = true;
						}
					}

					responseBuilder.append(line + "\r\n");
				}
				m_reResponse = responseBuilder.toString();

				// Recalculate content-length header
				int length, clstart, clend;
				// The body is everything after the first blank line, and its length replaces the
				// old value between "Content-Length:" and the next CRLF, since rewriting URIs
				// changes the body size; e.g. a 200-char string whose header block ends at index
				// 80 gets 200 - 84 = 116.
				length = m_reResponse.length() - (m_reResponse.indexOf("\r\n\r\n") + "\r\n\r\n".length());
				clstart = m_reResponse.indexOf("Content-Length:") + "Content-Length:".length();
				clend = m_reResponse.indexOf("\r\n", clstart);
				Log.v("HLSMM","length: " + length + " | clstart: " + clstart + " | clend: " + clend);
				m_reResponse = m_reResponse.substring(0, clstart) + " " + length + m_reResponse.substring(clend);

				Log.i("HLSMM","playlist url: " + m_rootURL + " | count: " + m_files.size() + "/" + m_sizes.size());
			}
			catch(Exception e)
			{
				Log.e("HLSMM","Exception in creating playlist: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	/**
	 * Only playlists with at least one segment, in arrival order; shared by all handler threads.
	 */
	private ArrayList<Playlist> m_variants;
	
	/**
	 * Added to every requested segment index after a seek, so the player's own request sequence is
	 * shifted to the segment holding m_seekTS; it stays until the next seek recomputes it.
	 */
	private int m_indexDiff;
	private Object m_seekLock;
	/**
	 * Seek target in milliseconds; guarded by m_seekLock together with m_needsReSeek.
	 */
	private int m_seekTS;
	private boolean m_needsReSeek;
	private boolean m_isDestroyed;
	/**
	 * Variant last matched by a segment request; -1 until a playlist with segments is stored.
	 */
	private int m_currentVariant;
	public HLSMiddleMan(GarneRioPlayer player)
	{
		mdplayer = new WeakReference<GarneRioPlayer>(player);

		m_variants = new ArrayList<Playlist>();
		m_indexDiff = 0;
		m_seekLock = new Object();
		m_seekTS = 0;
		m_needsReSeek = false;
		m_isDestroyed = false;
		m_currentVariant = -1;
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					Log.i("HLSMM","starting listener");
					// Uses the same port as the upstream server and the rewritten playlist URLs.
					// Destroy closes this socket, which makes accept throw and ends the loop
					// through the catch.
					m_middlemanServer = new ServerSocket(1935);
					while(!m_isDestroyed)
					{
						final Socket clientSocket = m_middlemanServer.accept();
						Log.i("HLSMM","accepted client connection");
						
						Thread t = new Thread(new Runnable() {
							@Override
							public void run()
							{						
								try
								{
									Log.i("HLSMM","created client handler thread");

									InputStream clientRequestStream = clientSocket.getInputStream();
									OutputStream clientResponseStream = clientSocket.getOutputStream();
									// A fresh upstream connection per client connection; one
									// request and one reply are relayed, then both sockets close
									// in the finally block.
									Socket serverSocket = new Socket(m_contentServer,1935,true);
									try
									{
										OutputStream serverRequestStream = serverSocket.getOutputStream();
										InputStream serverResponseStream = serverSocket.getInputStream();
										Log.i("HLSMM","created server connection");									
										
										Log.i("HLSMM","keep alive | client: " + clientSocket.getKeepAlive() + " | server: " + serverSocket.getKeepAlive());
										
										byte[] buffer = new byte[BUFFER_SIZE];
										int read = 0;
										StringBuilder requestBuilder = new StringBuilder();
										// A read shorter than the buffer is taken as the end of
										// the request.
										while(!m_isDestroyed && read == 0)
										{
											while(!m_isDestroyed)
											{
												read = clientRequestStream.read(buffer);
												if(read == -1)
													break;
												
												Log.v("HLSMM","client read " + read + " bytes");

												// The deprecated constructor with high byte 0 maps
												// each byte to one char, so the text maps back to
												// the same bytes through ISO-8859-1.
												requestBuilder.append(new String(buffer,0,0,read));

												if(read < buffer.length)
													break;
											}
										}
										
										
										Log.i("HLSMM","request before rewrite: ******************************\n" + requestBuilder.toString() + "\n******************************\n");
										String request = RewriteRequest(requestBuilder.toString());
										Log.i("HLSMM","request after rewrite: ******************************\n" + request + "\n******************************\n");
										// null means the shifted index fell outside the playlist
										// or rewriting failed; the client gets 410 Gone and the
										// server is never sent the request.
										if(request == null)
										{
											clientResponseStream.write("HTTP/1.1 410 Gone\r\n\r\n".getBytes(Charset.forName("US-ASCII")));
											m_hlsEOSReached = true;
											return;
										}
										else
											m_hlsEOSReached = false;
										
										serverRequestStream.write(request.getBytes());
										
										// HTTP response handling
										boolean isPlaylist = request.contains("playlist.m3u");
										int contentLength = -1, readLength = 0;
										read = 0;
										String response = "";
										// Stops at end of stream, or once contentLength is known
										// and readLength reaches it. Data accumulates in response
										// until Content-Length has been parsed; after that,
										// non-playlist replies flush the buffered text and then
										// write each read straight to the client, so segments are
										// not held in memory, while playlists are buffered whole
										// for parsing.
										while(!m_isDestroyed && read != -1 && (read == 0 || readLength < contentLength))
										{		
											while(!m_isDestroyed)
											{
												read = serverResponseStream.read(buffer);
												if(read == -1)
													break;
												
												if(contentLength == -1 || isPlaylist)
												{
													response += new String(buffer,0,0,read);
												}
												else
												{
													// The text holds one byte per char, so ISO-8859-1 gives the bytes back unchanged.
													clientResponseStream.write(response.getBytes(Charset.forName("ISO-8859-1")));
													clientResponseStream.write(buffer,0,read);
													response = "";
												}
												
												// Counts body bytes only, starting once
												// contentLength is positive.
												if(contentLength > 0)
													readLength += read;

												// Digits after the header name are read up to the
												// CR, skipping the space. readLength starts as the
												// body bytes in this chunk; e.g. headers ending at
												// offset 300 in a 4096-byte first read give 3796.
												if(contentLength == -1 && response.contains("Content-Length:"))
												{
													int pos = response.indexOf("Content-Length:") + "Content-Length:".length();
													contentLength = 0;
													while(!m_isDestroyed && pos < response.length())
													{
														char c = response.charAt(pos);
														if(c == '\r')
															break;
														else if(c >= '0' && c <= '9')
															contentLength = (contentLength * 10) + (c - '0');

														pos++;
													}
													Log.i("HLSMM","Response Content Length: " + contentLength);

													pos = response.indexOf("\r\n\r\n") + "\r\n\r\n".length();													
													readLength = read - pos;

													isPlaylist |= response.contains("application/vnd.apple.mpegurl");
													isPlaylist |= response.contains("audio/mpegurl");
												}
												
												if(read < buffer.length)
													break;
											}
										}
										// Sends any non-playlist text still buffered, such as a
										// whole reply that arrived before Content-Length was
										// parsed.
										if(!isPlaylist && response.length() > 0)
										{
											clientResponseStream.write(response.getBytes(Charset.forName("ISO-8859-1")));
											Log.v("HLSMM","wrote client response: " + response);
										}

										Log.i("HLSMM","original response: ******************************\n" + response + "\n******************************\n");
										
										clientSocket.setTcpNoDelay(true);
										// The client receives the rewritten playlist instead of
										// the server's; a playlist with no segments is not stored
										// but is still returned.
										if(isPlaylist)
										{
											Playlist p = new Playlist(request, response);
											if(p.m_files.size() > 0)
											{
												m_variants.add(p);
											}
											// The first stored variant is current until a segment
											// request selects another.
											if(m_currentVariant == -1 && m_variants.size() > 0)
												m_currentVariant = 0;
											clientResponseStream.write(p.m_reResponse.getBytes());
										
											Log.i("HLSMM","playlist response: ******************************\n" + p.m_reResponse + "\n******************************\n");
										}
										
										clientSocket.close();
									}
									finally
									{
										if(!serverSocket.isClosed())
											serverSocket.close();
										if(!clientSocket.isClosed())
											clientSocket.close();
									}
								}
								catch(Exception e)
								{
									Log.e("HLSMM","Exception in client handler thread: " + e.getMessage());
									e.printStackTrace();
								}
							}
						});

						if(!m_isDestroyed)
							t.start();
					}
				}
				catch(Exception e)
				{
					Log.e("HLSMM","Exception in main middleman thread: " + e.getMessage());
					e.printStackTrace();
				}
			}
		});
		t.start();
	}
	
	/**
	 * Closing the listening socket unblocks accept; handlers already running stop at their next
	 * loop check.
	 */
	public void Destroy()
	{
		m_isDestroyed = true;
		try
		{
			m_middlemanServer.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Used both as the upstream host and as the Host header value in forwarded requests.
	 */
	public void SetContentServer(String contentServer)
	{
		m_contentServer = contentServer;
		Log.i("HLSMM","Content Server: " + m_contentServer);
	}
	
	/**
	 * The seek is applied lazily: the next segment request in RewriteRequest turns it into
	 * m_indexDiff.
	 */
	public void SetSeekTS(int ts)
	{
		Log.i("HLSMM","Setting ReSeek TS to " + ts);
		synchronized(m_seekLock)
		{
			m_seekTS = ts;
			m_needsReSeek = true;
		}
	}
		
	/**
	 * Duration of the current variant in milliseconds, excluding its last segment; e.g. sizes 10,
	 * 10, 6 give (26 - 6) * 1000 = 20000.
	 */
	public int GetTotalDuration()
	{
		if(m_currentVariant == -1)
			return 0;

		Playlist p = m_variants.get(m_currentVariant);
		return (p.m_totalDuration - p.m_sizes.get(p.m_sizes.size() - 1)) * 1000;
	}
	
	/**
	 * Returns the request with Host set to m_contentServer and, for non-playlist requests, the
	 * segment name in the first line swapped for the one m_indexDiff positions away; returns null
	 * when that position leaves the playlist or on an exception.
	 */
	private String RewriteRequest(String request)
	{
		String reRequest = request;
		try
		{
			StringBuilder requestBuilder = new StringBuilder();
			BufferedReader br = new BufferedReader(new StringReader(request));
			
			String firstLine = br.readLine();
			String reFirstLine = firstLine;
			if(!request.contains("playlist.m3u"))
			{			
				synchronized(m_seekLock)
				{
					// Example: sizes 10, 10, 10, seek 25000 and a request for file 0; the loop
					// stops at newIndex 2 because 25000 < 30000, so m_indexDiff is 2 and file 0
					// becomes file 2, and a later request for file 1 maps to 3, which is out of
					// range and returns null.
					reSeek: if(m_needsReSeek || m_indexDiff != 0)
					{
						PlaylistLocation loc = new PlaylistLocation(firstLine);
						Log.v("HLSMM","ReSeek loc | v:" + loc.variant + " f:" + loc.fileIndex);
						// a file that no stored playlist names goes out as it was asked for
						if(loc.variant == -1 || loc.fileIndex == -1) break reSeek;
									
						// The variant being requested becomes current, so GetTotalDuration follows
						// the playlist the player is reading.
						m_currentVariant = loc.variant;
						Playlist p = m_variants.get(loc.variant);
						if(m_needsReSeek == true)
						{
							m_needsReSeek = false;
							int offset = 0, newIndex = 0;
							// A seek past the total duration leaves newIndex at the list size,
							// which the range check below turns into null.
							while(!m_isDestroyed && newIndex < p.m_files.size())
							{
								if(m_seekTS < (offset + p.m_sizes.get(newIndex)) * 1000)
									break;
								offset += p.m_sizes.get(newIndex);
								newIndex++;
							}
							m_indexDiff = newIndex - loc.fileIndex;
							Log.i("HLSMM","New index diff: " + m_indexDiff);
						}			
						if(m_indexDiff == 0) {}
									
						if(loc.fileIndex + m_indexDiff >= p.m_files.size() || loc.fileIndex + m_indexDiff < 0)
						{
							Log.w("HLSMM","ReSeek will break file index (current:" + loc.fileIndex + " + diff:" + m_indexDiff + " = " + (loc.fileIndex + m_indexDiff) + " out of " + p.m_files.size() + "). Will close media stream.");
							return null;
						}
						else
						{
							// String.replace changes every occurrence of the old name in the
							// request line.
							reFirstLine = firstLine.replace(p.m_files.get(loc.fileIndex), p.m_files.get(loc.fileIndex + m_indexDiff));
							Log.v("HLSMM","ReSeek new request: " + reFirstLine + " (replaced?? " + p.m_files.get(loc.fileIndex) + " with " + p.m_files.get(loc.fileIndex + m_indexDiff) + ")");
						}
					}
				}
			}
			
			requestBuilder.append(reFirstLine + "\r\n");
			while(!m_isDestroyed)
			{
				String line = br.readLine();
				if(line == null)
					break;
				// Other lines are copied and rejoined with CRLF; the empty line read for the
				// header end becomes the closing blank line.
				if(line.trim().startsWith("Host:"))
				{
					requestBuilder.append("Host: " + m_contentServer + "\r\n");
				}
				else
					requestBuilder.append(line + "\r\n");
			}

			reRequest = requestBuilder.toString();
		}
		catch(Exception e)
		{
			Log.e("HLSMM","Exception in rewrite request: " + e.getMessage());
			e.printStackTrace();
			reRequest = null;
		}

		return reRequest;
	}
	
	/**
	 * Returns the text between the first two spaces of the first line, e.g. "/live/a.ts" from "GET
	 * /live/a.ts HTTP/1.1"; any exception, such as a line without a second space, yields null.
	 */
	private static String getRequestURL(String request)
	{
		String url = null;
		try
		{
			// Assume request URL is in the first line in specific location
			int endLine = request.indexOf("\r\n");
			String firstLine = request;
			if(endLine != -1)
				firstLine = request.substring(0, endLine);

			int start = firstLine.indexOf(' ') + 1;
			int end = firstLine.indexOf(' ', start);
			
			Log.v("HLSMM","getRequestURL | firstLine: " + firstLine + " | start:" + start + " end:" + end + " | substr: " + firstLine.substring(start, end));
			url = firstLine.substring(start, end);
		}
		catch (Exception e)
		{
			
		}
		
		return url;
	}
}
