package com.belvitor.android.dolce.phonelib.screens;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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

/**
 * Shows the category list, with a banner slideshow above it when the data has one. It receives
 * slide images through the ImageLoader delegate callbacks.
 */
public class CategoriesScreen extends DolceActivity implements ImageLoader.ImageLoaderDelegate {

	RelativeLayout m_slideshowWidget;
	ImageView m_slideshowImage;
	LinearLayout m_categoriesList;
	JSONArray m_items;
	
	Timer m_slidesRefreshTimer;
	JSONArray m_slidesArray;
	int m_slidesDisplayTime;
	int m_slidesCurrentIndex;
	ImageView[] m_slidesDots;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.screen_categories);

		m_viewType = DolceGlobal.VIEWTYPE_CATEGORIES;
		
		m_slideshowWidget = (RelativeLayout) findViewById(R.id.slideshow_widget);
		m_slideshowImage = (ImageView) findViewById(R.id.slideshow_image);
		m_categoriesList = (LinearLayout) findViewById(R.id.categories_list);
		
	}

	
	@Override	
	public void onResume() {
		
		super.onResume();
		
		try {

			// When nothing needs reloading, the views built earlier are kept. Only the slideshow
			// timer, which onPause cancels, is started again.
			if(!super.shouldReload(m_dataURL))
			{
				StartSlideshowRefresher ();
			}
			else
			{
				// clear the lists
				m_categoriesList.removeAllViews();
				
				// extract the banner
				JSONObject bannerJson = m_json.optJSONObject("banner");
				// An empty banner object is treated the same as a missing one.
				if ( bannerJson == null || bannerJson.length() == 0 ) {
					// there is no banner, so no header bar ... so turn background on and zero-size the slideshow widget
					findViewById(R.id.categories_scroll).setBackgroundResource(R.drawable.background_full);
					// Zero height and zero weight hide the widget while keeping it in the layout.
					m_slideshowWidget.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, 0, 0) );
					// A null slide array makes StartSlideshowRefresher return at once on later
					// resumes.
					m_slidesArray = null;
					m_slidesDisplayTime = 0;
					if (m_slidesRefreshTimer != null)
					{
						m_slidesRefreshTimer.cancel();
						m_slidesRefreshTimer = null;
					}
				} else {
					// banner, so the half background, and some work!
					findViewById(R.id.categories_scroll).setBackgroundResource(R.drawable.background_half);
					m_slideshowWidget.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, (int) (270 * m_global.m_heightMultiplier)) );
					RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, (int) (66 * m_global.m_heightMultiplier) );
					rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					m_slideshowWidget.findViewById(R.id.slideshow_toolbar).setLayoutParams(rllp);
					( (TextView)(m_slideshowWidget.findViewById(R.id.slideshow_title)) ).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (22 * m_global.m_heightMultiplier));
					( (TextView)(m_slideshowWidget.findViewById(R.id.slideshow_subtitle)) ).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (18 * m_global.m_heightMultiplier));
					
					// slideshow button
					m_slidesArray = bannerJson.optJSONArray("slides");
					// optInt gives 0 when "displayTime" is missing, and 0 means no timer is
					// started, so only the first slide is shown.
					m_slidesDisplayTime = bannerJson.optInt("displayTime");
					(m_slideshowWidget.findViewById(R.id.slideshow_button)).setOnClickListener(
					  new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The index is read when the click happens, so the click opens the
							// slide that is current at that moment.
							JSONObject entry = m_slidesArray.optJSONObject(m_slidesCurrentIndex);
							m_tracker.trackEvent( m_json.optString("gaKey"), "banner clicked", entry.optString("title"), m_slidesCurrentIndex );
							OpenPlayerOrNextView(entry);
						}
					  }
					);
					
					// now, the bit about the dots -- we will introduce a little padding between the title and the dots to make this all work out
					// first store the title, clear the row and add the title back; then construct the dots (set sizes etc)
					TextView slideTitleLabel = (TextView) (m_slideshowWidget.findViewById(R.id.slideshow_title));
					((LinearLayout)m_slideshowWidget.findViewById(R.id.slideshow_top_row)).removeAllViews();
					((LinearLayout)m_slideshowWidget.findViewById(R.id.slideshow_top_row)).addView( slideTitleLabel );
					m_slidesDots = new ImageView[m_slidesArray.length()];
					for (int i=0; i<m_slidesDots.length; i++)  {
						// Each dot is preceded by a spacer 20 units wide.
						View v = new View( getApplicationContext() );
						v.setLayoutParams(new LinearLayout.LayoutParams( (int) (20 * m_global.m_widthMultiplier), LayoutParams.MATCH_PARENT)); 
						((LinearLayout)m_slideshowWidget.findViewById(R.id.slideshow_top_row)).addView( v );
						m_slidesDots[i] = new ImageView( getApplicationContext() );
						m_slidesDots[i].setLayoutParams(new LinearLayout.LayoutParams( (int) (14 * m_global.m_widthMultiplier), LayoutParams.MATCH_PARENT)); 
						m_slidesDots[i].setImageResource( (i == 0) ? R.drawable.slideshow_dot_white : R.drawable.slideshow_dot_grey );
						((LinearLayout)m_slideshowWidget.findViewById(R.id.slideshow_top_row)).addView(m_slidesDots[i]);
					}
					// The title shrinks by 34 units per dot (a 20-unit spacer plus a 14-unit dot).
					// For 3 slides that is 454 - 102 = 352 units, times the width multiplier.
					slideTitleLabel.setLayoutParams(new LinearLayout.LayoutParams( (int) ((454-34*m_slidesDots.length) * m_global.m_widthMultiplier), LayoutParams.MATCH_PARENT));
					
					// and start the refresher
					m_slidesCurrentIndex = 0;
					StartSlideshowRefresher ();
				} 
	
				// extract (and make the buttons for) the items
				m_items = m_json.optJSONArray("items");
				for (int y=0; y<m_items.length(); y++) {
					JSONObject entry = m_items.optJSONObject(y);
					// inflate the cell
					LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					LinearLayout cell = (LinearLayout) inflater.inflate(R.layout.cell_categories, null);
					( cell.findViewById(R.id.cell) ).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (96 * m_global.m_heightMultiplier) ));
					( cell.findViewById(R.id.button) ).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (96 * m_global.m_heightMultiplier) ));
					m_categoriesList.addView( cell );
					// set its contents
					LoadImage( (ImageView) cell.findViewById(R.id.icon), entry.optString("icon"), true );
					TextView title = (TextView) cell.findViewById(R.id.title);
					title.setText(entry.optString("name"));
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (28 * m_global.m_heightMultiplier));				
					// set its onclick listener
					cell.findViewById(R.id.button).setOnClickListener( 
					  new View.OnClickListener()  {
						@Override
						public void onClick(View v) {
							OpenPlayerOrNextView(entry);
						}
					  } 
					);
				} 
			}
		} catch (Exception ex) {
			Log.i("Dolce", "onResume Exception: " + ex.getMessage());
			showDialog(DIALOGTYPE_NETWORK_ERROR);
		}
		
	}

	
	/**
	 * Shows the current slide at once, then advances every displayTime seconds. A timer is created
	 * only when none exists and displayTime > 0, so repeated calls never stack timers.
	 */
	public void StartSlideshowRefresher () {
	
		if (m_slidesArray == null) {
			return;
		}

		JSONObject slideEntry = m_slidesArray.optJSONObject(m_slidesCurrentIndex);
		ImageLoader.Load(m_slideshowImage, slideEntry.optString("image"), m_slidesCurrentIndex, true, this);
		( (TextView)(m_slideshowWidget.findViewById(R.id.slideshow_title)) ).setText(slideEntry.optString("title"));
		
		if (m_slidesRefreshTimer == null && m_slidesDisplayTime > 0) {
			m_slidesRefreshTimer = new Timer();
			final CategoriesScreen screen = this;
			m_slidesRefreshTimer.schedule( new TimerTask() {
				public void run() {
					// This runs on the Timer thread; the index change and the UI work are posted to
					// the widget. The modulo wraps the index, e.g. with 3 slides: 0, 1, 2, 0.
					m_slideshowWidget.post( new Runnable() {
						public void run() {
							m_slidesCurrentIndex = (m_slidesCurrentIndex+1) % m_slidesArray.length();
							Log.i("Dolce", "Categories - Refreshing slideshow");
							// The index is passed along so that ImageReady can drop results for a
							// slide that is no longer current.
							ImageLoader.Load(m_slideshowImage, m_slidesArray.optJSONObject(m_slidesCurrentIndex).optString("image"), 
									m_slidesCurrentIndex, true, screen );
						}
					} );
				}
			}, 
			m_slidesDisplayTime*1000,
			m_slidesDisplayTime*1000);
		}
	
	}

	
	public void onPause() {
		super.onPause();
		// m_slidesCurrentIndex is not reset here.
		if (m_slidesRefreshTimer != null) {
			m_slidesRefreshTimer.cancel();
			m_slidesRefreshTimer = null;
		}
	}

	
	public void onStop() {
		super.onStop();
		// The slide image is loaded again when StartSlideshowRefresher runs on resume.
		m_slideshowImage.setImageDrawable(null);   // clean up image views cos they take loads of memory
	}

	

	
	/**
	 * Results are applied only when they are not garbage and the index is still current, so late
	 * loads are ignored. The title and dots change together with the image, not when the index
	 * advances.
	 */
	public void ImageReady(View v, String url, int index, Drawable image, boolean isGarbage) {
		// if image is garbage, there is nothing to do. If we are still waiting for it, set the image
		if (isGarbage == false && m_slidesCurrentIndex == index) {
			((ImageView)(v)).setImageDrawable(image);
			( (TextView)(m_slideshowWidget.findViewById(R.id.slideshow_title)) ).setText(m_slidesArray.optJSONObject(index).optString("title"));
			for (int i=0; i<m_slidesDots.length; i++)  {
				m_slidesDots[i].setImageResource( (i == index) ? R.drawable.slideshow_dot_white : R.drawable.slideshow_dot_grey );
			}
		}
	}
	public void ImageReady( View view, View parentView, View reflectionView, String url, int index, Drawable image, boolean isGarbage ) {
		// nothing to do here, only the simple image callback is used
	}
	public void ImagePairReady( View view1, View view2, View parentView, View reflectionView, String url1, String url2, int index, Drawable image1, Drawable image2, boolean isGarbage1, boolean isGarbage2 ) {	
		// shouldn't be called since only applies to paired images (like movie covers)
	}

	
}
