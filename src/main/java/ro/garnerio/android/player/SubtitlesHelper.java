/*
 * Shows SubRip-style subtitles over the player in step with playback. The constructor downloads
 * the subtitle file line by line on a background thread and marks the helper initialized when that
 * ends, even after a failure. runUpdater starts one background loop that polls the player position
 * every 100 ms, walks forward through the cues with getNextSubtitle and parseClockLine, and posts
 * text or visibility changes to the view's UI thread. The loop and the parser share the line
 * index, the cue bounds and the text buffer.
 */
package ro.garnerio.android.player;

import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class SubtitlesHelper {
	private WeakReference<GarneRioPlayer> mdplayer;
	private boolean m_initialized;
	private ArrayList<String> m_subtitleLines;
	private boolean m_runningUpdater;
	/**
	 * Cue bounds and last seen position, all in milliseconds of playback.
	 */
	private long m_currentClock, m_fromClock, m_toClock;
	private StringBuilder m_currentText;
	/**
	 * Index into m_subtitleLines; between cues it points at the next cue's number line.
	 */
	private int m_lineIndex;
	/**
	 * Set when a new cue is read, so the text view is updated only once per cue.
	 */
	private boolean m_needsRefresh;
	private TextView m_subtitlesHolder;
	private int m_fontSize;
	
	public SubtitlesHelper(GarneRioPlayer mdplayer) {
		this.mdplayer = new WeakReference<GarneRioPlayer>(mdplayer);
		
		m_initialized = false;
		m_subtitleLines = new ArrayList<String>();
		m_runningUpdater = false;
		m_currentClock = 0;
		m_fromClock = 0;
		m_toClock = 0;
		m_currentText = new StringBuilder();
		m_lineIndex = 0;
		m_needsRefresh = false;
		m_fontSize = 28;
		// Requires a live player at construction; the view lookup and the URL read use get()
		// without a null check.
		m_subtitlesHolder = (TextView)this.mdplayer.get().findViewById(R.id.player_subtitles);
		
		Thread initializer = new Thread(new Runnable(){
			public void run(){
				try
				{
					// The thread blocks on get() until the download task ends, so m_initialized is
					// set only after all lines are added.
					new AsyncTask<String, Void, Void>() {
					    @Override
					    protected Void doInBackground(String... urlStr) {
					        try {
					            URL url = new URL(urlStr[0]);
					            BufferedReader in = new BufferedReader(
	                            new InputStreamReader(url.openStream()));
					            String inputLine;
					            while ((inputLine = in.readLine()) != null) {
					            	m_subtitleLines.add(inputLine);
					            }
					            in.close();
					        } catch (Exception e) {
					            Log.e("MediaPlayer", "Could not retrieve contents of URL: " +  urlStr[0]);
					            Log.e("MediaPlayer", "Got exception: " + e.getMessage());
					            e.printStackTrace();
					        }
					        return null;
					    }
					}.execute(new String[]{SubtitlesHelper.this.mdplayer.get().getStream().subtitlesURL}).get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				// Also reached after a failed download, leaving the updater with no lines or a
				// partial list.
				m_initialized = true;
			}
			});
		initializer.start();
		
	}
	
	public void runUpdater()
	{
		if(!m_runningUpdater)
		{
			AsyncTask<Void, Void, Void> subtitlesUpdater = new AsyncTask<Void, Void, Void>() 
			{
				@Override
			    protected Void doInBackground(Void... params)
				{
					// The guard is set inside the task, so two calls made before it starts can
					// both launch a loop.
					m_runningUpdater = true;
			        while(!SubtitlesHelper.this.mdplayer.get().m_isQuitting)
			        {
			        	try
			        	{
			        		Thread.sleep(100);
			        		if(!m_initialized) continue;
			        		if(SubtitlesHelper.this.mdplayer.get().m_player == null) continue;
			        		if(!SubtitlesHelper.this.mdplayer.get().m_player.isPlaying()) continue;
			        		
			        		long clock = SubtitlesHelper.this.mdplayer.get().m_player.getCurrentPosition();
			        		// Playback moved backward, for example after a seek, so the cue scan
			        		// restarts from the first line.
			        		if(clock < m_currentClock)
			        		{
			        			m_toClock = 0;
			        			m_lineIndex = 0;
			        		}
			        		m_currentClock = clock;
			        		// Skips over cues that ended before the current position until one
			        		// ends at or after it, or the lines run out.
			        		while(m_currentClock > m_toClock)
			        		{
			        			if(!getNextSubtitle())
			        			{
			        				m_subtitlesHolder.getHandler().post(new Runnable(){
										public void run() {
											try{
												m_subtitlesHolder.setVisibility(View.INVISIBLE);
											} catch (Exception e1) {}
										}
									});
			        				break;
			        			}
			        		}
			        		
			        		// Only shows text once playback has reached the cue's start.
			        		if(m_currentClock >= m_fromClock && m_currentClock <= m_toClock && m_needsRefresh)
			        		{
			        			Log.i("Subtitles", m_fromClock + " -> " + m_toClock + " : " + m_currentText.toString());
			        			m_subtitlesHolder.getHandler().post(new Runnable(){
									public void run() {
										try{
											m_subtitlesHolder.setText(Html.fromHtml(m_currentText.toString()));
											m_subtitlesHolder.setVisibility(View.VISIBLE);
										} catch (Exception e1) {}
									}
								});
			        			m_needsRefresh = false;
			        		}
			        		
			        		if(m_currentClock < m_fromClock){
		        				m_subtitlesHolder.getHandler().post(new Runnable(){
									public void run() {
										try{
											m_subtitlesHolder.setVisibility(View.INVISIBLE);
										} catch (Exception e1) {}
									}
								});
		        			}
			        		
			        	}
			        	catch (Exception e)
			        	{
			        		// do nothing
			        	}
			        }
			        m_runningUpdater = false;
			        return null;
				}
			};
			
			// executeOnExecutor is only available from Honeycomb on
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			   subtitlesUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else subtitlesUpdater.execute();
		}
	}
	
	/**
	 * Expects m_lineIndex at a cue number line. Example: lines "1", "00:00:01,000 -->
	 * 00:00:03,500", "Hello", "", "2": the index moves to 1, the bounds become 1000 and 3500,
	 * "Hello" is appended, the blank line at 3 stops the loop and the index ends at 4.
	 */
	private boolean getNextSubtitle()
	{
		if(m_lineIndex == m_subtitleLines.size()) return false;
		m_lineIndex++;
		
		// parse current index slot line
		if(m_lineIndex == m_subtitleLines.size()) return false;
		if(!parseClockLine()) return false;
		
		// append the current subtitle, if needed
		m_lineIndex++;
		if(m_lineIndex == m_subtitleLines.size()) return false;
		
		m_currentText.setLength(0);
		while(m_lineIndex < m_subtitleLines.size() && m_subtitleLines.get(m_lineIndex).length() > 0)
		{
			// Text of a cue that already ended is not added, so skipped cues leave the buffer
			// empty.
			if(m_currentClock <= m_toClock) 
			{
				appendLine();
			}
			m_lineIndex++;
		};
		// Steps over the blank separator line.
		if(m_lineIndex != m_subtitleLines.size()) m_lineIndex++;
		
		m_needsRefresh = true;
		
		return true;
	}
	
	/**
	 * Parses "HH:MM:SS,mmm --> HH:MM:SS,mmm"; for example "01:02:03,040" gives 3600000 + 120000 +
	 * 3000 + 40 = 3723040 ms.
	 */
	private boolean parseClockLine()
	{
		String clockStr = m_subtitleLines.get(m_lineIndex);
		String[] clocks = clockStr.split(" --> ");
		if(clocks.length != 2) return false;
		String[] from = clocks[0].split("[:,]");
		if(from.length != 4) return false;
		m_fromClock = 
				Integer.parseInt(from[0]) * 60 * 60 * 1000L + 
				Integer.parseInt(from[1]) * 60 * 1000L +
				Integer.parseInt(from[2]) * 1000L +
				Integer.parseInt(from[3]);
		
		String[] to = clocks[1].split("[:,]");
		if(to.length != 4) return false;
		m_toClock = 
				Integer.parseInt(to[0]) * 60 * 60 * 1000L + 
				Integer.parseInt(to[1]) * 60 * 1000L +
				Integer.parseInt(to[2]) * 1000L +
				Integer.parseInt(to[3]);
		
		return true;
	}
	
	private void appendLine()
	{
		// Multi-line cues are joined with HTML breaks for Html.fromHtml.
		if(m_currentText.length() > 0) m_currentText.append("<br/>");
		m_currentText.append(m_subtitleLines.get(m_lineIndex));
	}
	
	public void FontUpButtonClicked()
	{
		// No upper limit; the size is in scaled pixels.
		m_fontSize++;
		m_subtitlesHolder.setTextSize(m_fontSize);
	}
	
	public void FontDownButtonClicked()
	{
		// Floor of 1 keeps the text size positive.
		if(m_fontSize > 1) m_fontSize--;
		m_subtitlesHolder.setTextSize(m_fontSize);
	}
}
