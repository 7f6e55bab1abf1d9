/*
 * Shows one page of episode lists at a time, with next and previous buttons stepping through pages
 * read from the "/filter" URL. Each button click moves m_currentPage, sets m_pageJustChanged and
 * calls onResume directly. The first time through, onResume fetches the page ids and names; on
 * each page change it creates that page's PagedScrollView if needed and swaps it into
 * m_contentForScroll. The activity is the scroll views' delegate, so it builds rows through
 * CreateCell and fills them through UpdateCell. A page whose itemsCount is zero is removed from
 * the id and name arrays when it is reached.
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

import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.PagedScrollView;
import ro.garnerio.android.commonlibrary.common.Common;

public class PagedEpisodesScreen extends DolceActivity implements PagedScrollView.PagedScrollViewDelegate{
	
	/**
	 * Stays -1 until the page list has been fetched, then holds its length, minus one for each
	 * empty page dropped.
	 */
	int m_pagesCount;
	String[] m_pagesName;
	int[] m_pagesId;
	/**
	 * Gate for onResume, which does nothing unless this is true; set by onCreate and both buttons,
	 * and cleared once a page is shown.
	 */
	boolean m_pageJustChanged;
	LinearLayout m_contentForScroll;
	/**
	 * One scroll view per page index, created on the first visit; null until then.
	 */
	PagedScrollView[] m_episodesScrollList;
	int m_currentPage;
	/**
	 * Index of the view now in m_contentForScroll, or -1 before the first page, so it can be
	 * removed before the next one is added.
	 */
	int m_lastPage;
	TextView m_pageTitle;
	Button m_pagingNextButton;
	Button m_pagingPrevButton;
	LayoutInflater m_inflater;
	/**
	 * Offset added to m_currentPage when indexing m_pagesId and m_pagesName; it starts at 0.
	 */
	int m_pagesDeleted;
	/**
	 * Row height in pixels; for example, a multiplier of 1.5 gives (int)163.5 = 163.
	 */
	int m_rowHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.screen_paged_episodes);
		m_viewType = DolceGlobal.VIEWTYPE_PAGED_EPISODES;
		
		m_inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_contentForScroll = (LinearLayout) findViewById(R.id.content_for_scroll);
		m_currentPage = 0;
		m_lastPage = -1;
		m_pagesCount = -1;
		m_pageJustChanged = true;
		m_pagesDeleted = 0;
		m_rowHeight = (int)(109*m_global.m_heightMultiplier);
		Log.i("Dolce", "[]");

		// Set page title
    	m_pageTitle = (TextView)findViewById(R.id.page_title);
    	((TextView)findViewById(R.id.page_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(18*m_global.m_heightMultiplier));

    	
		//Setup the rest of the listeners
		m_pagingNextButton = ((Button)findViewById(R.id.page_next));
		// Both buttons are shown first so an earlier hidden state is reset, then the page is
		// clamped to the last one. With 3 pages and current 1, the new value 2 >= 2 hides next and
		// keeps 2.
		m_pagingNextButton.setOnClickListener(new OnClickListener() {    		
    		@Override
			public void onClick(View v) {
    			m_pagingNextButton.setVisibility(View.VISIBLE);
    			m_pagingPrevButton.setVisibility(View.VISIBLE);
    			++m_currentPage;
    			m_pageJustChanged = true;
				if(m_currentPage >= m_pagesCount - 1) {				
					m_pagingNextButton.setVisibility(View.INVISIBLE);
					m_currentPage = m_pagesCount - 1;
				}
				// Calling onResume directly rebuilds the page at once, and it also runs
				// super.onResume again.
				onResume();
			}
		});
		
		m_pagingPrevButton = ((Button)findViewById(R.id.page_prev));
		// Page 0 comes first, so previous starts hidden.
		m_pagingPrevButton.setVisibility(View.INVISIBLE);
		// Mirror of the next button: it clamps at 0 and hides itself there.
		m_pagingPrevButton.setOnClickListener(new OnClickListener() {    		
    		@Override
			public void onClick(View v) {
    			m_pagingNextButton.setVisibility(View.VISIBLE);
    			m_pagingPrevButton.setVisibility(View.VISIBLE);
				--m_currentPage;
				m_pageJustChanged = true;
				if(m_currentPage <= 0) {
					m_pagingPrevButton.setVisibility(View.INVISIBLE);
					m_currentPage = 0;
				}
				onResume();
			} 		
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// If the page list could not be fetched, m_pagesId stays null, the lookup below throws,
		// and the catch shows the error dialog. m_pagesCount and m_pageJustChanged are unchanged,
		// so the next resume tries the fetch again.
		try {
			// Only act when the page has just changed
			if(m_pageJustChanged)
			{
				// If the pages list hasn't been retrieved yet
				if(m_pagesCount == -1)
				{
					// Get pages
					JSONArray pagesJson = Common.jsonArrayWithContentsOfURL(m_dataURL + "/filter");
					if(pagesJson ==  null) {
						Log.i("Dolce","[PagedEpisodesScreen] m_pagesJson = null");
					} else {
						// The name and id arrays are filled now, but scroll views are only
						// allocated as slots and are created per page later.
						m_pagesCount = pagesJson.length();
						m_pagesName = new String[m_pagesCount];
						m_pagesId = new int[m_pagesCount];
						m_episodesScrollList = new PagedScrollView[m_pagesCount];
						// Retrieve information about each pages;
						for (int i=0; i<m_pagesCount; i++){
							JSONObject currentPage = pagesJson.getJSONObject(i);
							m_pagesId[i] = currentPage.optInt("id");
							m_pagesName[i] = pagesJson.getJSONObject(i).optString("name");
						}
		        	}
				}
				
				// Now check if we need to reload the current episode list or not
			    String url = m_dataURL + "/list/id/" + String.format("%d", m_pagesId[m_currentPage + m_pagesDeleted]) + (m_dataURL.endsWith("/") ? "" : "/") + "start/0/limit/0";
			    Log.i("Dolce", "[PagedEpisodesScreen] Page first url="+url);
			    if(super.shouldReload(url) || m_pageJustChanged) {	
					// Cleared before the work, so later resumes skip the rebuild until a button
					// sets it again.
					m_pageJustChanged = false;
					
					// if we haven't load the contents of this page
					if(m_episodesScrollList[m_currentPage] == null)
					{
						m_episodesScrollList[m_currentPage] = new PagedScrollView(getApplicationContext());
						// Total item count for the page, read from the inherited m_json and passed
						// on to Initialize.
						int itemsNumber = m_json.optInt("itemsCount");
						// A page with no items is dropped: its id and name are taken out, the count
						// shrinks, and a simulated prev click moves back and reruns onResume.
						if(0 == itemsNumber)
						{
							// Shifts the tail left by one. With 4 pages and current 1, indices
							// 2..3 move to 1..2 (length 4-1-1 = 2), and the last slot keeps a
							// duplicate outside the reduced count.
							System.arraycopy(m_pagesId, m_currentPage + 1, m_pagesId, m_currentPage, m_pagesCount - m_currentPage - 1);
							System.arraycopy(m_pagesName, m_currentPage + 1, m_pagesName, m_currentPage, m_pagesCount - m_currentPage - 1);
							Log.i("Dolce", "[PagedEpisodesScreen] (couldn't load) Remove page "+m_currentPage);
							m_episodesScrollList[m_currentPage] = null;
							m_pagesCount--;
							// The click steps back one page and reruns onResume. On page 0 it
							// clamps to 0, so the page that has shifted into slot 0 is loaded
							// instead.
							m_pagingPrevButton.performClick();
							return;
						}
						// Gets this activity as delegate, a row stride of m_rowHeight+2, a
						// viewport of 662 scaled pixels, the total count and the page's list URL.
						m_episodesScrollList[m_currentPage].Initialize(this, m_rowHeight+2, (int)(662*m_global.m_heightMultiplier), itemsNumber, 
								m_dataURL + "/list/id/" + String.format("%d", m_pagesId[m_currentPage+m_pagesDeleted]));
					}
					// First remove the previously shown page's list
					if (m_lastPage != -1)
					{
						// Keeps a single list in the container; when the last and current pages
						// match, the same view is removed and added again.
						m_contentForScroll.removeView(m_episodesScrollList[m_lastPage]);
					}
					m_contentForScroll.addView(m_episodesScrollList[m_currentPage]);
					m_pageTitle.setText(m_pagesName[m_currentPage+m_pagesDeleted]);
					m_lastPage = m_currentPage;
				} else {
					// Resume the current page's list if it exists
					if(m_episodesScrollList[m_currentPage] == null)
					{
						Log.i("Dolce", "[PagedEpisodesScreen] NULL.resume()");
					} else {
						m_episodesScrollList[m_currentPage].onResume();
					}
				}
			}
		} catch (Exception e) {
			Log.i("Dolce", "Exception in onResume: "+e);
			e.printStackTrace();
			showDialog(DIALOGTYPE_NETWORK_ERROR);
		}
    }

	@Override
    public void onPause() {
        super.onPause();
        // onPause can arrive before any pages are known (array null), with no pages, or before the
        // current page's view exists.
        if(m_episodesScrollList != null && m_episodesScrollList.length > 0
        		&& m_episodesScrollList[m_currentPage] != null)
        {
        	m_episodesScrollList[m_currentPage].onPause();
        }
    }

	@Override
	public View CreateCell() {
		// Inflated without a parent. Cell and button take the scaled row height, and text sizes
		// scale from 20, 14 and 17 pixels.
		LinearLayout cell = (LinearLayout) m_inflater.inflate(R.layout.cell_showlist, null);
		cell.findViewById(R.id.cell).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,m_rowHeight));
		cell.findViewById(R.id.button).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,m_rowHeight));
		cell.findViewById(R.id.icon).setPadding((int)(4*m_global.m_widthMultiplier),(int)(4*m_global.m_heightMultiplier),(int)(6*m_global.m_widthMultiplier),(int)(6*m_global.m_heightMultiplier));
		((TextView) cell.findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(20*m_global.m_heightMultiplier));
		((TextView) cell.findViewById(R.id.subtitle)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(14*m_global.m_heightMultiplier));
		((TextView) cell.findViewById(R.id.detail)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(17*m_global.m_heightMultiplier));
		return cell;
	}

	@Override
	public void UpdateCell(View cell, final JSONObject json) {
		// The title falls back to "name" only when the "title" key is absent; a present but empty
		// title stays empty. setOnClickListener replaces any earlier listener, so a reused cell
		// opens the item it was last filled with.
		LoadImage((ImageView)cell.findViewById(R.id.icon), json.optString("image"), false);
		if(json.has("title"))
		{
			((TextView) cell.findViewById(R.id.title)).setText(json.optString("title"));
		} else {
			((TextView) cell.findViewById(R.id.title)).setText(json.optString("name"));
		}
		((TextView) cell.findViewById(R.id.subtitle)).setText(json.optString("subtitle"));
		((TextView) cell.findViewById(R.id.detail)).setText(json.optString("detail"));
		cell.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OpenPlayerOrNextView(json);
			}
		});
	}

}
