/*
 * Builds a list screen from the JSON held by the base activity, with an optional banner slideshow
 * on top and one inflated cell per entry of the items array below it. onResume rebuilds everything
 * only when the base class says the data URL needs reloading. Otherwise it just restarts the
 * slideshow. StartSlideshowRefresher shows the current slide and starts a Timer that advances
 * m_slidesCurrentIndex on a background thread. ImageReady, called back by ImageLoader, then
 * applies the image, title and dot highlight only for the slide that is still current; onPause
 * cancels the timer, so each resume starts a fresh one.
 */
package com.belvitor.android.dolce.phonelib.screens;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvitor.android.dolce.phonelib.DolceActivity;
import com.belvitor.android.dolce.phonelib.DolceGlobal;
import com.belvitor.android.dolce.phonelib.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.images.ImageLoader;

public class ShowListScreen extends DolceActivity implements ImageLoader.ImageLoaderDelegate
{
	RelativeLayout m_slideshowWidget;
	ImageView m_slideshowImage;
	LinearLayout m_showsList;
	/**
	 * Null while no slideshow timer runs; StartSlideshowRefresher creates one only when this is
	 * null, and onPause and a banner-less reload cancel and clear it.
	 */
	Timer m_slidesRefreshTimer;
	JSONArray m_slidesArray;
	/**
	 * Index into m_slidesArray of the slide being shown, and also the dataIndex that ImageReady
	 * compares against to drop images of slides that are no longer current.
	 */
	int m_slidesCurrentIndex;
	/**
	 * Seconds each slide stays up, read from the banner's displayTime; zero or less starts no
	 * timer, so the first slide stays.
	 */
	int m_slidesDisplayTime;
	/**
	 * One dot per slide, white for the current slide and grey for the rest.
	 */
	ImageView[] m_slidesDots;
	JSONArray m_items;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.screen_showlist);
		
		m_viewType = DolceGlobal.VIEWTYPE_SHOWLIST;
		
		m_slideshowWidget = (RelativeLayout)findViewById(R.id.slideshow_widget);
		m_slideshowImage = (ImageView)findViewById(R.id.slideshow_image);
		m_showsList = (LinearLayout)findViewById(R.id.shows_list);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		try
		{
			// When no reload is needed, the views built earlier are kept and only the timer,
			// cancelled in onPause, is restarted.
			if(super.shouldReload(m_dataURL) == false)
			{
				StartSlideshowRefresher();
				return;
			}
			
			// Clearing first keeps a reload from appending a second copy of the cells.
			m_showsList.removeAllViews();
			
			Log.i("Dolce", "shows json: " + m_json);
			
			JSONObject bannerJson = m_json.optJSONObject("banner");
			
			// A banner object with at least one key turns on the slideshow; a missing or empty one
			// collapses the widget to zero height and stops any timer.
			if((bannerJson != null) && (bannerJson.length() != 0))
			{
				findViewById(R.id.showlist_scroll).setBackgroundResource(R.drawable.background_half);
				
				// Sizes are design values scaled by the global multipliers, so a 270 unit banner
				// with a height multiplier of 2.0 becomes 540 pixels.
				m_slideshowWidget.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(270.0f * m_global.m_heightMultiplier)));
				
				RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(66.0f * m_global.m_heightMultiplier));
				rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				m_slideshowWidget.findViewById(R.id.slideshow_toolbar).setLayoutParams(rllp);
				
				((TextView)m_slideshowWidget.findViewById(R.id.slideshow_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(22.0f * m_global.m_heightMultiplier));
				((TextView)m_slideshowWidget.findViewById(R.id.slideshow_subtitle)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(18.0f * m_global.m_heightMultiplier));
				
				m_slidesArray = bannerJson.optJSONArray("slides");
				m_slidesDisplayTime = bannerJson.optInt("displayTime");
				
				m_slideshowWidget.findViewById(R.id.slideshow_button).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Reads the index at click time, so the click opens whichever slide is
						// displayed then.
						JSONObject entry = m_slidesArray.optJSONObject(m_slidesCurrentIndex);
						m_tracker.trackEvent(m_json.optString("gaKey"), "banner clicked", entry.optString("title"), m_slidesCurrentIndex);
						OpenPlayerOrNextView(entry);
					}
				});
				
				TextView slideTitleLabel = (TextView)m_slideshowWidget.findViewById(R.id.slideshow_title);
				
				((LinearLayout)m_slideshowWidget.findViewById(R.id.slideshow_top_row)).removeAllViews();
				((LinearLayout)m_slideshowWidget.findViewById(R.id.slideshow_top_row)).addView(slideTitleLabel);
				
				m_slidesDots = new ImageView[m_slidesArray.length()];
				for(int i = 0; i < m_slidesDots.length; i++)
				{
					View dotsSpacer = new View(getApplicationContext());
					dotsSpacer.setLayoutParams(new LinearLayout.LayoutParams((int)(20.0f * m_global.m_widthMultiplier), LinearLayout.LayoutParams.MATCH_PARENT));
					((LinearLayout)m_slideshowWidget.findViewById(R.id.slideshow_top_row)).addView(dotsSpacer);
					
					m_slidesDots[i] = new ImageView(getApplicationContext());
					m_slidesDots[i].setLayoutParams(new LinearLayout.LayoutParams((int)(14.0f * m_global.m_widthMultiplier), LinearLayout.LayoutParams.MATCH_PARENT));
					m_slidesDots[i].setImageResource((i == 0) ? R.drawable.slideshow_dot_white : R.drawable.slideshow_dot_grey);
					((LinearLayout)m_slideshowWidget.findViewById(R.id.slideshow_top_row)).addView(m_slidesDots[i]);
				}
				
				// Each dot costs 20 units of spacer plus 14 of dot, 34 in all, and the title gets
				// what is left of 454; with 3 slides that is 454 - 102 = 352 units, times the
				// width multiplier.
				slideTitleLabel.setLayoutParams(new LinearLayout.LayoutParams((int)((454 - m_slidesDots.length * 34) * m_global.m_widthMultiplier), LinearLayout.LayoutParams.MATCH_PARENT));
				
				// Each full rebuild starts again from the first slide.
				m_slidesCurrentIndex = 0;
				
				StartSlideshowRefresher();
			}
			else
			{
				findViewById(R.id.showlist_scroll).setBackgroundResource(R.drawable.background_full);
				
				m_slideshowWidget.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.0f));
				
				m_slidesArray = null;
				m_slidesDisplayTime = 0;
				if(m_slidesRefreshTimer != null)
				{
					m_slidesRefreshTimer.cancel();
					m_slidesRefreshTimer = null;
				}
			}
			
			// If items is missing, optJSONArray gives null and the length call below throws, which
			// the catch turns into the network error dialog.
			m_items = m_json.optJSONArray("items");
			
			LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for(int i = 0; i < m_items.length(); i++)
			{
				final JSONObject entry = m_items.optJSONObject(i);
				Log.i("Dolce", "ShowList cell json: " + entry);
				
				// Inflated with no parent, so sizes are set by hand on the cell's inner views
				// below.
				LinearLayout cell = (LinearLayout)inflater.inflate(R.layout.cell_showlist, null);
				cell.findViewById(R.id.cell).setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(109.0f * m_global.m_heightMultiplier)));
				cell.findViewById(R.id.button).setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(109.0f * m_global.m_heightMultiplier)));
				cell.findViewById(R.id.icon).setPadding((int)(4.0f * m_global.m_widthMultiplier), (int)(4.0f * m_global.m_heightMultiplier), (int)(6.0f * m_global.m_widthMultiplier), (int)(6.0f * m_global.m_heightMultiplier));
				m_showsList.addView(cell);
				
				LoadImage((ImageView)cell.findViewById(R.id.icon), entry.optString("image"), true);
				
				TextView field = (TextView)cell.findViewById(R.id.title);
				field.setText(entry.optString("title"));
				field.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(20.0f * m_global.m_heightMultiplier));
				
				field = (TextView)cell.findViewById(R.id.subtitle);
				field.setText(entry.optString("subtitle"));
				field.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(14.0f * m_global.m_heightMultiplier));
				
				field = (TextView)cell.findViewById(R.id.detail);
				field.setText(entry.optString("detail"));
				field.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(17.0f * m_global.m_heightMultiplier));
				
				// Each listener captures its own final entry, so every cell opens the entry it was
				// built from.
				cell.findViewById(R.id.button).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						OpenPlayerOrNextView(entry);
					}
				});
			}
		}
		catch (Exception e)
		{
			// Any exception while building the screen ends in this dialog.
			showDialog(DIALOGTYPE_NETWORK_ERROR);
		}
	}
	
	/**
	 * Shows the slide at m_slidesCurrentIndex and, if no timer runs yet and a display time is set,
	 * schedules one; does nothing when there is no banner.
	 */
	public void StartSlideshowRefresher()
	{
		if(m_slidesArray != null)
		{
			JSONObject entry = m_slidesArray.optJSONObject(m_slidesCurrentIndex);
			// ImageLoader reports back through ImageReady on this screen, which decides whether
			// the image is still wanted.
			ImageLoader.Load(m_slideshowWidget.findViewById(R.id.slideshow_image), entry.optString("image"), 0, true, this);
			
			((TextView)m_slideshowWidget.findViewById(R.id.slideshow_title)).setText(entry.optString("title"));
			
			if(m_slidesRefreshTimer == null && m_slidesDisplayTime > 0)
			{
				m_slidesRefreshTimer = new Timer();
				final ShowListScreen screen = this;
				// The first change comes after one display period and then repeats at that period,
				// in milliseconds: a displayTime of 5 gives 5000 ms.
				m_slidesRefreshTimer.schedule
				(
					new TimerTask()
					{
						@Override
						public void run()
						{
							// Runs on the Timer thread; the index wraps, so with 3 slides it goes
							// 0, 1, 2, 0.
							m_slidesCurrentIndex = (m_slidesCurrentIndex + 1) % m_slidesArray.length();
							
							// Posting to the widget moves the image load onto the UI thread, where
							// views may be touched.
							m_slideshowWidget.post
							(
								new Runnable()
								{
									public void run()
									{
										Log.i("Dolce", "Showlist - Refreshing slideshow");
										
										ImageLoader.Load(m_slideshowWidget.findViewById(R.id.slideshow_image), m_slidesArray.optJSONObject(m_slidesCurrentIndex).optString("image"), m_slidesCurrentIndex, true, screen);
									}
								}
							);
						}
					},
					m_slidesDisplayTime * 1000,
					m_slidesDisplayTime * 1000
				);
			}
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Stops slides from advancing while the screen is hidden; onResume starts a new timer.
		if(m_slidesRefreshTimer != null)
		{
			m_slidesRefreshTimer.cancel();
			m_slidesRefreshTimer = null;
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Drops the banner drawable while the screen is not visible; the next onResume loads the
		// current slide image again.
		m_slideshowImage.setImageDrawable(null);
	}

	@Override
	public void ImageReady(View v, String url, int dataIndex, Drawable image, boolean isGarbage)
	{
		// Images flagged as garbage are ignored.
		if(isGarbage == false)
		{
			Log.i("Dolce", "Showlist ImageReady: " + url);
			
			// A late image for a slide the timer has already moved past is dropped, so image,
			// title and dots stay in step.
			if(m_slidesCurrentIndex == dataIndex)
			{
				((ImageView)v).setImageDrawable(image);
				
				((TextView)m_slideshowWidget.findViewById(R.id.slideshow_title)).setText(m_slidesArray.optJSONObject(dataIndex).optString("title"));
				for(int i = 0; i < m_slidesDots.length; i++)
					m_slidesDots[i].setImageResource((i == dataIndex) ? R.drawable.slideshow_dot_white : R.drawable.slideshow_dot_grey);
			}
		}
	}

	/**
	 * The other ImageLoader callbacks are not used by this screen and do nothing.
	 */
	@Override
	public void ImageReady(View view, View parentView, View reflectionView, String url, int dataIndex, Drawable image, boolean isGarbage) {}

	@Override
	public void ImagePairReady(View view1, View view2, View parentView, View reflectionView, String url1, String url2, int dataIndex, Drawable image1, Drawable image2, boolean isGarbage1, boolean isGarbage2){}
}
