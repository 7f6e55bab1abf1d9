/*
 * Lists movies in a PagedScrollView and acts as its delegate, supplying cell views through
 * CreateCell and binding each movie's JSON through UpdateCell. Four sort buttons choose
 * m_currentSort, which becomes part of every request URL. onResume asks shouldReload about a URL
 * that selects the sort with start 0 and limit 0. When it returns true, the scroll view is
 * initialized with the row height, a 608-unit viewport, itemsCount and the sorted base URL;
 * otherwise the scroll view is only resumed. Tapping a different sort clears the held data and
 * calls onResume again.
 */
package com.belvitor.android.dolce.phonelib.screens;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvitor.android.dolce.phonelib.DolceActivity;
import com.belvitor.android.dolce.phonelib.DolceGlobal;
import com.belvitor.android.dolce.phonelib.R;

import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.PagedScrollView;
import ro.garnerio.android.commonlibrary.PagedScrollView.PagedScrollViewDelegate;

public class MoviesScreen extends DolceActivity implements PagedScrollViewDelegate {
	
	PagedScrollView m_moviesScroll;
	
	int m_rowHeight;
	LayoutInflater m_inflater;
	
	Button m_sortButtons[];
	int m_currentSort;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
        super.onCreate(savedInstanceState, R.layout.screen_movies);
        m_viewType = DolceGlobal.VIEWTYPE_MOVIES;
        
        // Button index i stands for sort i, and that number is written into the request URL.
        m_sortButtons = new Button[4];
		m_sortButtons[0] = (Button)findViewById(R.id.sort_button_0);
		m_sortButtons[1] = (Button)findViewById(R.id.sort_button_1);
		m_sortButtons[2] = (Button)findViewById(R.id.sort_button_2);
		m_sortButtons[3] = (Button)findViewById(R.id.sort_button_3);
		m_currentSort = 0;
		
		m_sortButtons[0].setSelected(true);
		for (int i = 0; i < 4; i++)
		{
			final int ix = i;
        	m_sortButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(18 * m_global.m_heightMultiplier));
			m_sortButtons[i].setOnClickListener(new OnClickListener() { public void onClick(View v) {
				// A tap on the sort already selected is ignored, so it does not reload or send an
				// event.
				if (ix != m_currentSort)
				{
					for (int j = 0; j < 4; j++)
						m_sortButtons[j].setSelected(j == ix);
					// read the tracking key before the current data is cleared
					String gaKey = (m_json != null) ? m_json.optString("gaKey") : "";
					// The data is dropped and m_currentSort updated before onResume is called,
					// because onResume builds its request URL from m_currentSort.
					m_data = null;
					m_json = null;
					m_currentSort = ix;
					// The event value is the sort index and the label is the tapped button's text.
					m_tracker.trackEvent(gaKey, "sort changed", m_sortButtons[ix].getText().toString(), ix); 
					onResume();
				}
			} });
		}
		
        m_moviesScroll = (PagedScrollView)findViewById(R.id.movies_scroll);
        
        // Uses the same 164 scaled height as CreateCell, so the row height given to the scroll
        // view matches the cells it receives.
        m_rowHeight = (int)(164 * m_global.m_heightMultiplier);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		try {
			// A slash is added only when m_dataURL lacks one, e.g. a data URL ending in "movies"
			// with sort 2 is checked as "movies/sort/2/start/0/limit/0".
			if (!super.shouldReload(m_dataURL + (m_dataURL.endsWith("/") ? "" : "/") + "sort/" + m_currentSort + "/start/0/limit/0"))
				m_moviesScroll.onResume();
			else
			{
				Log.i("dolce", "movies #" + m_currentSort + " json: " + m_json);
		        // optInt gives 0 when itemsCount is missing; the URL passed here keeps the sort
		        // segment but drops the start and limit parts.
		        m_moviesScroll.Initialize(this, m_rowHeight, (int)(608 * m_global.m_heightMultiplier), m_json.optInt("itemsCount"), m_dataURL + (m_dataURL.endsWith("/") ? "" : "/") + "sort/" + m_currentSort);
		        
				m_inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
		} catch (Exception e) { showDialog(DIALOGTYPE_NETWORK_ERROR); }
	}
	
	@Override
	public View CreateCell() {
		LinearLayout cell = (LinearLayout)m_inflater.inflate(R.layout.cell_movies, null);
		cell.findViewById(R.id.cell).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(164 * m_global.m_heightMultiplier)));
		cell.findViewById(R.id.button).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(164 * m_global.m_heightMultiplier)));
		((TextView)cell.findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(20 * m_global.m_heightMultiplier));
		((TextView)cell.findViewById(R.id.subtitle)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(14 * m_global.m_heightMultiplier));
		return cell;
	}
	
	@Override
	public void UpdateCell(View cell, final JSONObject json) {
		LoadImage((ImageView)cell.findViewById(R.id.icon), json.optString("image"), false);
		((TextView)cell.findViewById(R.id.title)).setText(json.optString("title"));
		((TextView)cell.findViewById(R.id.subtitle)).setText(json.optString("details"));
		
		// The listener is set here rather than in CreateCell, so a tap uses the JSON most recently
		// bound to this cell.
		cell.findViewById(R.id.button).setOnClickListener(new OnClickListener() { public void onClick(View v) {
			OpenPlayerOrNextView(json);
		} });
	}
}
