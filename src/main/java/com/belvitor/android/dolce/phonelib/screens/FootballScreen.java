/*
 * Shows football matches grouped under headers, read from the screen's JSON, and can split them
 * into pages that each load from their own URL. onCreate binds the views and wires the standings
 * button and the next and previous paging buttons. Those buttons move m_currentPage, set
 * m_pageJustChanged, fetch the page JSON and then call onResume directly. onResume rebuilds the
 * content only when the base class reports that the data URL needs a reload or a page change is
 * pending. In paged mode each built page is cached in m_pagesList and reused on later visits, and
 * sizes scale by the global height multiplier.
 */
package com.belvitor.android.dolce.phonelib.screens;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvitor.android.dolce.phonelib.DolceActivity;
import com.belvitor.android.dolce.phonelib.DolceGlobal;
import com.belvitor.android.dolce.phonelib.R;
import com.belvitor.android.dolce.phonelib.ResGen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.commonlibrary.common.Common;

public class FootballScreen extends DolceActivity {
	
	/**
	 * JSON of the page being shown in paged mode; the paging buttons set it, and onResume sets it
	 * again when the page is not cached.
	 */
	JSONObject  m_pageJson;
	/**
	 * The "pages" array from the screen JSON, whose entries carry "url", "title" and "isCurrent";
	 * it is read once, on the first paged reload while it is still null.
	 */
	JSONArray   m_pagesFilter;
	/**
	 * Index into m_pagesFilter, which the paging handlers clamp to 0..length-1; it starts at the
	 * entry flagged isCurrent.
	 */
	int         m_currentPage;
	JSONArray   m_items;
    
	ImageView     m_background; 
	
	ScrollView    m_footballContent;
	
	Button        m_pagingNextButton;
	Button        m_pagingPrevButton;
	LinearLayout  m_pagingToolbar;
	
	
	/**
	 * Per-page caches that run parallel to m_pagesFilter, holding each index's title and built
	 * content; an entry is null until that page is first built.
	 */
	String[]       m_pageTitleList;
	LinearLayout[] m_pagesList;        
	/**
	 * Read from "pagingEnabled" on every rebuild; false collapses the paging toolbar.
	 */
	boolean        m_isPaged;
	
	/**
	 * Set by the paging buttons so the next onResume rebuilds even when shouldReload reports fresh
	 * data; the rebuild clears it first.
	 */
	boolean        m_pageJustChanged;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.screen_football);                       
        m_viewType  = DolceGlobal.VIEWTYPE_FOOTBALL;
        m_background = (ImageView)findViewById(R.id.background);
        m_pagingToolbar = (LinearLayout) findViewById(R.id.paging_toolbar);
        
        m_pagingNextButton = (Button) findViewById(R.id.paging_next_button);
        m_pagingPrevButton = (Button) findViewById(R.id.paging_prev_button);
        m_footballContent =  (ScrollView)findViewById(R.id.football_scroll);
        
        m_isPaged      = false;
        m_currentPage  = 0;
        m_pageJustChanged = false;
        // The right-side button of the top toolbar is shown here and opens the standings view for
        // this screen's data URL.
        final  ImageView button = (ImageView) findViewById(R.id.top_toolbar_holder).findViewById(R.id.rightside_button);
       
        button.setVisibility(View.VISIBLE);
        button.setImageResource(R.drawable.standings_button_bg);
        
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	OpenActivity(DolceGlobal.VIEWTYPE_STANDINGS, "Clasament" , DolceGlobal.VIEWINDEX_DERIVED_HOME, m_dataURL);
            }
        });      
        
        // Next moves forward one page. It shows both buttons first, so leaving the first page
        // brings Previous back, and then it clamps at the last index.
        m_pagingNextButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        	m_pagingNextButton.setVisibility(View.VISIBLE); 
        	m_pagingPrevButton.setVisibility(View.VISIBLE);
        	
        	m_currentPage ++;       
        	m_pageJustChanged = true;
            // With 3 pages, stepping from 1 to 2 reaches length - 1 = 2, so Next is hidden and the
            // index stays at 2; any further press is clamped back to 2.
            if (m_currentPage >= (m_pagesFilter.length() - 1)) {
            	m_pagingNextButton.setVisibility(View.INVISIBLE); 
            	m_currentPage = m_pagesFilter.length() - 1;
            }        				   		
    		
            try {
            	// A JSONException here is only logged, and the rebuild below still runs.
            	m_pageJson = Common.jsonDictWithContentsOfURL(m_pagesFilter.getJSONObject(m_currentPage).optString("url"));	
            }
            catch (JSONException e) {
            	Log.i("Json Exception Encounted.", " Message: " + e.getMessage());
            	e.printStackTrace();
            }
            
            // onResume is called directly to rebuild, and m_pageJustChanged gets it past the
            // reload check.
            onResume();
            
        }});
        
        // Previous mirrors Next: it steps back one page, clamps at 0 and hides itself on the first
        // page.
        m_pagingPrevButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        	m_pagingNextButton.setVisibility(View.VISIBLE);
        	m_pagingPrevButton.setVisibility(View.VISIBLE);
        	m_currentPage --;
        	m_pageJustChanged = true;
        	if (m_currentPage <= 0) {
        		m_pagingPrevButton.setVisibility(View.INVISIBLE);
        		m_currentPage = 0;
        	}
        	try {
        		m_pageJson = Common.jsonDictWithContentsOfURL(m_pagesFilter.getJSONObject(m_currentPage).optString("url"));        	    			
        	}
            catch (JSONException e) {
            	Log.i("Json Exception Encounted.", " Message: " + e.getMessage());
            	e.printStackTrace();
            }
            
            onResume();
        }});
    }
    
    @Override
    public void onResume() {
        super.onResume();                        
        try {
            // Rebuilds only on fresh data or a page change; otherwise the content already shown
            // stays.
            if (super.shouldReload(m_dataURL) || m_pageJustChanged)  {
            	m_pageJustChanged = false;
            	// pagingEnabled always comes from the screen JSON m_json and never from a page's
            	// JSON.
            	m_isPaged = m_json.optBoolean("pagingEnabled", false);
            	
            	JSONObject currentJson = null;
            	
            	if (!m_isPaged) {
            		// Without paging, the toolbar gets weight 0, the list takes its share (582 +
            		// 80 = 662), the separators are hidden, and the items come straight from
            		// m_json.
            		m_pagingToolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 0));
            		
            		m_footballContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 582 + 80));            		
            		findViewById(R.id.sep_black2).setVisibility(View.GONE);
            		findViewById(R.id.sep_white2).setVisibility(View.GONE);
            		
            		currentJson = m_json;            		
            	}
            	
            	if (m_isPaged) {
            		// The pages array and caches are built only on the first paged rebuild. Later
            		// rebuilds keep the cached pages and the current index.
            		if (m_pagesFilter == null) {
                		m_pagesFilter = m_json.optJSONArray("pages"); 
                		int listLength = m_pagesFilter.length();     	                		
                		
            			m_pagesList = new LinearLayout[listLength];
            			m_pageTitleList = new String[listLength];            			
                		
                		for (int i = 0; i < listLength; i ++) {
                			m_pagesList[i] = null;
                			m_pageTitleList[i] = null;
                			// When several entries are flagged isCurrent, the last one wins; when
                			// none is, the index keeps its value.
                			if (JsonEX.getObject(m_pagesFilter, i).optBoolean("isCurrent")) {
                				m_currentPage = i;
                			}
                		}                		
                	}
            		
            		// pages already built are shown from the cache
            		if (m_pagesList[m_currentPage] != null) {
            			m_footballContent.removeAllViews();
            			m_footballContent.addView(m_pagesList[m_currentPage]);
            			((TextView) findViewById(R.id.paging_toolbar_title)).setText(m_pageTitleList[m_currentPage]);
            			// Returning here skips everything below, including the colour, background
            			// and logo refresh.
            			return;
            		} else {
            			// For an uncached page, its JSON is fetched and its title recorded. The
            			// toolbar gets weight 50 against the list's 582 + 30, and the two
            			// separators are shown at 1 pixel high.
            			JSONObject currentEntry = JsonEX.getObject(m_pagesFilter, m_currentPage);
            			
            			m_pageJson = Common.jsonDictWithContentsOfURL(currentEntry.optString("url"));            			
            			currentJson = m_pageJson;
            			m_pageTitleList[m_currentPage] = currentEntry.optString("title");
            			
            			((TextView) findViewById(R.id.paging_toolbar_title)).setText(m_pageTitleList[m_currentPage]);

            			((TextView) findViewById(R.id.paging_toolbar_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(18 * m_global.m_heightMultiplier));
            			m_pagingToolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 50));
                		m_footballContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 582 + 30));
            			findViewById(R.id.sep_black2).setVisibility(View.VISIBLE);
                		findViewById(R.id.sep_white2).setVisibility(View.VISIBLE);        

                		findViewById(R.id.sep_black2).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
                		findViewById(R.id.sep_white2).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
            		}

            	}
            		
            	// These are written to the shared global object before any colour parsing, so they
            	// are set even if a later step throws.
            	m_global.m_standingsColor = m_json.optString("overlay-color");
            	m_global.m_standingsBackground = m_json.optString("background");
            	
                // Items are groups, each with a "title" and its own "items" array of matches. A
                // missing array ends in a NullPointerException, which the outer catch turns into
                // the network error dialog.
                m_items = currentJson.optJSONArray("items");
                
                // Every header and match row goes into this single vertical layout, which becomes
                // the ScrollView's only child and, in paged mode, the cached page.
                LinearLayout currentPageLL = new LinearLayout(getApplicationContext());
                currentPageLL.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
                currentPageLL.setOrientation(LinearLayout.VERTICAL);                
                
                // A value of 0 is passed on when "overlay-color" is empty or null. Otherwise six hex
                // digits get an opaque alpha, so "1a2b3c" becomes "#ff1a2b3c". A string
                // Color.parseColor cannot read throws, and the outer catch handles it.
                int headerColor = 0;
                String headerHexa = m_json.optString("overlay-color");
                if (Common.stringIsNotEmpty(headerHexa) && !headerHexa.equals("null")) {                	
                       headerColor = Color.parseColor("#ff" + headerHexa);
                }
                
                // "live-color" follows the same pattern: an empty value leaves 0, otherwise "#ff"
                // plus the value is parsed.
                int liveColor = 0;
                String liveHexa = m_json.optString("live-color");
                if (Common.stringIsNotEmpty(liveHexa)) {                	
                       liveColor = Color.parseColor("#ff" + liveHexa);
                }
                
                
                // The background and logo always come from the screen JSON, even when a page is
                // shown, and the logo takes the place of the toolbar title.
                LoadImage((ImageView)findViewById(R.id.big_background), m_json.optString("background"), true);
                                
                LoadImage((ImageView)m_topToolbar.findViewById(R.id.logo), m_json.optString("logo"), true);
                m_topToolbar.findViewById(R.id.logo).setVisibility(View.VISIBLE);                                
                m_topToolbar.findViewById(R.id.title).setVisibility(View.INVISIBLE);
                
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
                // Each group produces one header cell followed by one match cell per entry.
                for (int y = 0; y < m_items.length(); y++) {                	
                    JSONObject group = m_items.optJSONObject(y);
                    
                    LinearLayout cell_h = (LinearLayout) inflater.inflate(R.layout.cell_football_header, null);
                    
                    cell_h.findViewById(R.id.title).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(40 * m_global.m_heightMultiplier)));
                    // ResGen generates the header's background bitmap, tinted with headerColor.
                    cell_h.findViewById(R.id.title).setBackgroundDrawable(new BitmapDrawable(ResGen.getImage(ResGen.FOOTBALL_HEADER, headerColor, this)));
                    
            		((TextView)cell_h.findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_PX,  (int)(24 * m_global.m_heightMultiplier));
            		
            		currentPageLL.addView(cell_h);

                    ((TextView)cell_h.findViewById(R.id.title)).setText(group.optString("title"));

                    
                    JSONArray entries = group.optJSONArray("items");

                    for (int i = 0; i < entries.length(); i++) {
                            final JSONObject entry = entries.optJSONObject(i);
                            
                            LinearLayout cell = (LinearLayout) inflater.inflate(R.layout.cell_football_match, null);
                            // The row, centre and button areas are 98 scaled pixels high and the
                            // top centre line is 36; with a height multiplier of 1.5 a row is
                            // (int)147.0 = 147 px.
                            cell.findViewById(R.id.cell).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(98 * m_global.m_heightMultiplier)));
                            cell.findViewById(R.id.center_large).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(98 * m_global.m_heightMultiplier)));
                            cell.findViewById(R.id.button).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(98 * m_global.m_heightMultiplier)));
                            cell.findViewById(R.id.center_top).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(36 * m_global.m_heightMultiplier)));

                            currentPageLL.addView(cell);
                            
                            ((TextView)cell.findViewById(R.id.team_left)).setText(entry.optString("team_left"));
                            ((TextView)cell.findViewById(R.id.team_right)).setText(entry.optString("team_right"));
                            ((TextView)cell.findViewById(R.id.center)).setText(entry.optString("middle"));
                            ((TextView)cell.findViewById(R.id.center_top)).setText(entry.optString("middle_top"));
                            ((TextView)cell.findViewById(R.id.center_large)).setText(entry.optString("middle_large"));
                            
                            ((TextView)cell.findViewById(R.id.team_left)).setTextSize(TypedValue.COMPLEX_UNIT_PX,  (int)(18 * m_global.m_heightMultiplier));
                            ((TextView)cell.findViewById(R.id.team_right)).setTextSize(TypedValue.COMPLEX_UNIT_PX,  (int)(18 * m_global.m_heightMultiplier));
                            ((TextView)cell.findViewById(R.id.center)).setTextSize(TypedValue.COMPLEX_UNIT_PX,  (int)(14 * m_global.m_heightMultiplier));
                            ((TextView)cell.findViewById(R.id.center_top)).setTextSize(TypedValue.COMPLEX_UNIT_PX,  (int)(14 * m_global.m_heightMultiplier));
                            ((TextView)cell.findViewById(R.id.center_large)).setTextSize(TypedValue.COMPLEX_UNIT_PX,  (int)(20 * m_global.m_heightMultiplier));
                            

                            
                            LoadImage((ImageView)cell.findViewById(R.id.flag_left), entry.optString("flag_left"), true);
                            LoadImage((ImageView)cell.findViewById(R.id.flag_right), entry.optString("flag_right"), true);        
                                                                                 
                            // Only live matches keep the overlay button, tinted with liveColor,
                            // which opens the player or next view for that entry. For other
                            // matches the button is made invisible but keeps its space.
                            if (entry.optBoolean("live")) {
                                    Button button = (Button)cell.findViewById(R.id.button);
                                    
                                    button.setBackgroundDrawable(new BitmapDrawable(ResGen.getImage(ResGen.FOOTBALL_LIVE_OVERLAY, liveColor, this)));                                                                       
                                    
            						button.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (int)(24 * m_global.m_heightMultiplier));
            						
                                    button.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                    // Perform action on click
                                                    OpenPlayerOrNextView(entry);
                                            }
                                    });
                            }
                            else {
                                    cell.findViewById(R.id.button).setVisibility(View.INVISIBLE);
                            }
                    }
                }
                if (m_isPaged) {
                	// Caching the built page lets a return to this index skip both the fetch and
                	// the build.
                	m_pagesList[m_currentPage] = currentPageLL;                	
                }
                
                // The old content is replaced only after the new page is fully built.
                m_footballContent.removeAllViews();
                m_footballContent.addView(currentPageLL);

            }
    } catch (Exception e) {
            // Any failure, whether a fetch, JSON, colour parsing or a missing array, shows the
            // network error dialog.
            showDialog(DIALOGTYPE_NETWORK_ERROR);
            Log.i("Dolce","[Football] resume exception: " + e.getMessage());
            e.printStackTrace();
    }
}
}
