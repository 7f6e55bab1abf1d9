/*
 * Lists a program's episodes in a paged scroller with an optional header. onCreate sizes the
 * header text and fixes the row height. On resume, a URL with "start/0/limit/0" appended goes to
 * shouldReload; if it says no, the existing scroller is just resumed. Otherwise the scroller is
 * initialized and the header is rebuilt from m_json. CreateCell and UpdateCell are this class's
 * delegate methods for the scroller passed in Initialize: one builds a sized, empty row, the other
 * fills it from an episode JSON.
 */
package com.belvitor.android.dolce.phonelib.screens;

import android.content.Context;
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

import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.PagedScrollView;

public class EpisodesScreen extends DolceActivity implements PagedScrollView.PagedScrollViewDelegate {

	/**
	 * Assigned only in onResume's reload branch; CreateCell inflates every row through it.
	 */
	LayoutInflater m_inflater;
	
	PagedScrollView m_episodesScroll;
	LinearLayout m_headerWidget;
	/**
	 * E.g. a multiplier of 1.5 gives 109*1.5=163 px rows; Initialize gets 165, the row plus 2 px.
	 */
	int m_rowHeight;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.screen_episodes);

		m_viewType = DolceGlobal.VIEWTYPE_EPISODES;
		
		m_headerWidget = (LinearLayout) findViewById(R.id.header_widget);
		m_episodesScroll = (PagedScrollView) findViewById(R.id.episodes_scroll);
		m_rowHeight = (int) (109 * m_global.m_heightMultiplier);

		((TextView)(m_headerWidget.findViewById(R.id.header_title))).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (18 * m_global.m_heightMultiplier));
		((TextView)(m_headerWidget.findViewById(R.id.header_description))).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (18 * m_global.m_heightMultiplier));
		
	}

	
	@Override	
	public void onResume() {
		
		super.onResume();
		
		try
		{

			// A trailing slash is added only when missing, so ".../episodes" and ".../episodes/"
			// both become ".../episodes/start/0/limit/0".
			if(!super.shouldReload(m_dataURL +(m_dataURL.endsWith("/") ? "" : "/") +"start/0/limit/0"))
			{
				// Paired with m_episodesScroll.onPause in onPause.
				m_episodesScroll.onResume();
			}
			else
			{
			
				// start scroller
				Log.i("Dolce", "episodes json: " + m_json);
				// The plain m_dataURL is passed, without the start/limit suffix; the visible
				// height is 662 px times the multiplier, and a missing "itemsCount" gives 0 items.
				m_episodesScroll.Initialize(this, m_rowHeight+2, (int) (662 * m_global.m_heightMultiplier), m_json.optInt("itemsCount"), m_dataURL); 
	
				// build the header bar
				m_inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				String description = m_json.optString("description");
				// optString returns an empty string for a missing key, so a missing description
				// takes this branch too.
				if ( description == null || description.length() == 0 ) {
					// there is no description, so no header bar ... so turn background on and zero-size it
					findViewById(R.id.episodes_scroll).setBackgroundResource(R.drawable.background_full);
					// Height 0 collapses the header, so the list starts at the top over the full
					// background.
					m_headerWidget.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, 0) );
				} else {
					// description, so the half background, and some work!
					findViewById(R.id.episodes_scroll).setBackgroundResource(R.drawable.background_half);
					m_headerWidget.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, (int) (220 * m_global.m_heightMultiplier)) );
					( (TextView)(m_headerWidget.findViewById(R.id.header_title)) ).setText(m_json.optString("program"));
					( (TextView)(m_headerWidget.findViewById(R.id.header_description)) ).setText(m_json.optString("description"));
					LoadImage( (ImageView) m_headerWidget.findViewById(R.id.poster), m_json.optString("image"), true );
				} 

			}
		} catch (Exception ex) {
			Log.i("Dolce", "Exception in onResume: " + ex);
			ex.printStackTrace();
			// Any exception, from the reload or the header build, ends in the network error
			// dialog.
			showDialog(DIALOGTYPE_NETWORK_ERROR);
		}
		
	}

	
	public void onPause() {
		super.onPause();
		m_episodesScroll.onPause();
	}

	
	/**
	 * Only sizes are set here; the row has no data until UpdateCell fills it.
	 */
	public View CreateCell()
	{
		// inflate a cell's layout
		LinearLayout cell = (LinearLayout) m_inflater.inflate(R.layout.cell_showlist, null);
		// resize as needed
		( cell.findViewById(R.id.cell) ).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, m_rowHeight ));
		( cell.findViewById(R.id.button) ).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, m_rowHeight ));
		( cell.findViewById(R.id.icon) ).setPadding( (int) (4 * m_global.m_widthMultiplier), (int) (4 * m_global.m_heightMultiplier), (int) (6 * m_global.m_widthMultiplier), (int) (6 * m_global.m_heightMultiplier) ); 
		( (TextView) cell.findViewById(R.id.title) ).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20 * m_global.m_heightMultiplier));				
		( (TextView) cell.findViewById(R.id.subtitle) ).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (14 * m_global.m_heightMultiplier));				
		( (TextView) cell.findViewById(R.id.detail) ).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (17 * m_global.m_heightMultiplier));				
		//and return the whole thing
		return cell;
	}
	

	/**
	 * json is final so the click listener can capture it; each call replaces the button's
	 * listener, so a click opens the entry last set on this cell.
	 */
	public void UpdateCell(View cell, final JSONObject json)
	{
		// set the contents of the cell
		LoadImage( (ImageView) cell.findViewById(R.id.icon), json.optString("image"), false );
		( (TextView) cell.findViewById(R.id.title) ).setText( json.optString("title") );			
		( (TextView) cell.findViewById(R.id.subtitle) ).setText( json.optString("subtitle") );			
		( (TextView) cell.findViewById(R.id.detail) ).setText( json.optString("detail") );			
		
		// set its onclick listener
		cell.findViewById(R.id.button).setOnClickListener( 
		  new View.OnClickListener()  {
			@Override
			public void onClick(View v) {
				OpenPlayerOrNextView(json);
			}
		  } 
		);
	}

	
}
