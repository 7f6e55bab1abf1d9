/*
 * Lists live TV channels from the screen JSON, with now and next text, an icon and two buttons on
 * each row. One button opens the player or next view for the channel, and the other loads its
 * programme guide. An AsyncTask fetches the guide and lays it out as a horizontal strip inside a
 * single shared HorizontalScrollView, which moves into the clicked row. Because of that, only one
 * row shows a guide at a time. m_lastClicked and m_isEPGLoading coordinate the rows: a guide click
 * is ignored while a load runs or when it targets the row already open.
 */
package com.belvitor.android.dolce.phonelib.screens;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvitor.android.dolce.phonelib.DolceActivity;
import com.belvitor.android.dolce.phonelib.DolceGlobal;
import com.belvitor.android.dolce.phonelib.R;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.common.Common;

public class LiveTVScreen extends DolceActivity {
	
    /**
     * Rows indexed like m_items and m_epgURLList, so a single index selects a row and its guide
     * URL.
     */
    LinearLayout [] m_cells;
    JSONArray       m_items;
    
    /**
     * Guide URL per channel from "epgURL"; a missing key gives an empty string.
     */
    String []       m_epgURLList;    
    
    LinearLayout    m_livetvList;
    
    /**
     * -1 means no guide is open.
     */
    int             m_lastClicked; 
    /**
     * True from onPreExecute until the end of onPostExecute, which blocks other guide clicks so
     * only one load runs at a time.
     */
    boolean         m_isEPGLoading;
    
    /**
     * Index of the programme flagged current in the last loaded guide, or 0 if none is flagged;
     * the scroll offset uses it.
     */
    int             m_currentCellIndex;
    
    /**
     * One scroll view is reused for every guide, so it must be detached from its old parent before
     * it joins another row.
     */
    HorizontalScrollView m_scroll;      
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.screen_livetv);        
        m_viewType  = DolceGlobal.VIEWTYPE_LIVETV;
        m_livetvList = (LinearLayout) findViewById(R.id.livetv_list);
        
        ((TextView)findViewById(R.id.title_live)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(18 * m_global.m_heightMultiplier));
        ((TextView)findViewById(R.id.title_epg)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(18 * m_global.m_heightMultiplier));
        m_scroll = new HorizontalScrollView(this.getApplicationContext());
        m_scroll.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        m_scroll.setBackgroundColor(Color.TRANSPARENT);
        m_lastClicked = -1;
        
        m_currentCellIndex = 0;
        
        m_isEPGLoading = false;
    }
    
    @Override
    public void onResume() {
            super.onResume();
            try {
                    if (super.shouldReload(m_dataURL)) {
                        m_livetvList.removeAllViews(); 
                        // The rows are new, so no guide is open.
                        m_lastClicked = -1;
                        
                        Log.i("Dolce", "livetv json: " + m_json);
                                
                        m_items = m_json.optJSONArray("items");
                        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        
                        // Both arrays are sized to the item count and replaced on every reload.
                        m_epgURLList = new String[m_items.length()];
                        
                        m_cells = new LinearLayout[m_items.length()];                                        
                        for (int y = 0; y < m_items.length(); y++) {
                            // Final copies of the loop index and entry for the click listeners
                            // below.
                            final int currentIndex = y;                     
                            final JSONObject entry = m_items.optJSONObject(y);
                            
                            m_epgURLList[y] = entry.optString("epgURL");
                            LinearLayout cell = (LinearLayout) inflater.inflate(R.layout.cell_livetv, null);
                            cell.findViewById(R.id.cell).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(104 * m_global.m_heightMultiplier)));
                            cell.findViewById(R.id.button).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(104 * m_global.m_heightMultiplier)));
                            
                            m_livetvList.addView(cell);
                            m_cells[y] = cell;
                            
                            TextView now = (TextView)cell.findViewById(R.id.now);
                            String nowString = entry.optString("now");
                            
                            // Labels are added only when there is text, so an empty "now" or
                            // "next" leaves the field blank.
                            if (nowString.length() > 0) {
                            	nowString = "Acum:\n" + nowString;
                            }
                            
                            now.setText(nowString);
                            now.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(20 * m_global.m_heightMultiplier));
                        
                            
                            TextView next = (TextView)cell.findViewById(R.id.next);
                            String nextString = entry.optString("next");
                            
                            if (nextString.length() > 0) {
                            	nextString = "Urmeaza:\n" + nextString;
                            }
                            
                            next.setText(nextString);                            
                            next.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(20 * m_global.m_heightMultiplier));
                            LoadImage((ImageView)cell.findViewById(R.id.icon), entry.optString("image"), true);                                                                
                            
                            cell.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Perform action on click
                                    OpenPlayerOrNextView(entry);
                                }
                            });
                            
                            
                            // Guide button: it does nothing for the row already open or while a
                            // guide is loading.
                            cell.findViewById(R.id.buttonStartScroll).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if ((m_lastClicked != currentIndex) && (!m_isEPGLoading)) {
                                        // Logs a tracking event under the screen's "gaKey", with
                                        // the row index as its value.
                                        m_tracker.trackEvent(m_json.optString("gaKey"), "epg clicked", "", currentIndex);                                    	
                                        
                                    	// A view can have only one parent, so the shared scroll
                                    	// view is first removed from the row that showed it.
                                    	if (m_scroll.getParent() != null) {
                                    		((ViewGroup) m_scroll.getParent()).removeView(m_scroll); 
                                    	}
                                        
                                    	if (m_lastClicked != -1) {
                                    		// The row that had the guide gets its now and next
                                    		// text back.
                                    		m_cells[m_lastClicked].findViewById(R.id.rightContent_nownext).setVisibility(View.VISIBLE);
                                    	}
                                    	
                                    	setEPG(currentIndex);
                                        
                                        // Set before the load finishes; onPostExecute resets it to
                                        // -1 if the guide comes back empty.
                                        m_lastClicked = currentIndex;
                                    }
                                }
                            });         
                        }    
                    }
            } catch (Exception e) {
                    showDialog(DIALOGTYPE_NETWORK_ERROR);
            }
    }
    
    /**
     * Loads the guide for one row. onPreExecute swaps the row's now/next area for a loading
     * indicator, doInBackground fetches the JSON array and builds the strip, and onPostExecute
     * either attaches the scroll view to the row or, for an empty guide, restores the text.
     */
    private void setEPG(final int currentIndex) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
            	m_isEPGLoading = true;
            	m_cells[currentIndex].findViewById(R.id.rightContent_nownext).setVisibility(View.INVISIBLE);
            	m_cells[currentIndex].findViewById(R.id.rightContent_loading).setVisibility(View.VISIBLE);                                    
            }
            
            @Override
            protected Integer doInBackground(Void... params) { 
                JSONArray epg = Common.jsonArrayWithContentsOfURL(m_epgURLList[currentIndex]);
                
                // An empty guide returns 0 and builds nothing, so the scroll view keeps its
                // previous content.
                if(epg.length() == 0) {
                                return 0;
                } else {
                    Context context = getApplicationContext();
                    
                    LinearLayout contentHolder = new LinearLayout(context);
                    // Reset so a guide with no programme flagged current scrolls to its start.
                    m_currentCellIndex = 0;
                    
                    m_scroll.removeAllViews();
                    m_scroll.addView(contentHolder);
                                                            
                    for (int i = 0; i < epg.length(); i++) {
                            final JSONObject entry = epg.optJSONObject(i);
                            
                            TextView title = new TextView(context);
                            TextView details = new TextView(context);
                            LinearLayout celEPG = new LinearLayout(context);
                            LinearLayout separator = new LinearLayout(context);
                            
                            // Each programme cell is 171 width units scaled by the width
                            // multiplier and is followed by a 1-pixel separator; the scroll offset
                            // in onPostExecute relies on this spacing.
                            celEPG.setLayoutParams(new LinearLayout.LayoutParams((int)(171 * m_global.m_widthMultiplier), LayoutParams.FILL_PARENT));
                            celEPG.setOrientation(LinearLayout.VERTICAL);
                            separator.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutParams.FILL_PARENT));
                            
                            separator.setBackgroundColor(Color.parseColor("#35ffffff"));
                                    
                            // Time and title are joined directly, with no separator added here.
                            String titleString = entry.optString("time").concat(entry.optString("title"));
                            
                            title.setText(titleString);
                            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(20 * m_global.m_heightMultiplier));
                            title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);  
                            title.setHeight((int)(48 * m_global.m_heightMultiplier));
                            title.setPadding(12, 14, 12, 0);
                            title.setTypeface(null, Typeface.BOLD);
                           	title.setEllipsize(TextUtils.TruncateAt.END);
                           	title.setMaxLines(2);
                            title.setShadowLayer(2, 1, 1, Color.BLACK);
                            
                            
                            String detailsString = entry.optString("subtitle");
                            
                            details.setText(detailsString);
                            details.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(18 * m_global.m_heightMultiplier));
                            details.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                            details.setHeight((int)(39 * m_global.m_heightMultiplier));
                            details.setPadding(12, 3, 12, 0);
                            details.setTypeface(null, Typeface.BOLD);
                          	details.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            details.setShadowLayer(2, 1, 1, Color.BLACK);
                           	details.setMaxLines(2);
                            
                            // The programme marked "current" is highlighted and its index kept for
                            // scrolling. If none is marked, the guide scrolls to its start.
                            if (entry.optBoolean("current")) {
                                    // The current programme's cell gets a semi-transparent tint
                                    // (alpha 77 of 255).
                                    celEPG.setBackgroundColor(Color.argb(77, 0, 127, 155));
                                    m_currentCellIndex = i;
                            }
                        
                        celEPG.removeAllViews();
                            celEPG.addView(title);
                            celEPG.addView(details);                                                                                      
                            contentHolder.addView(celEPG);
                            contentHolder.addView(separator);
                    }                                
                    
                    return 1;
                }
            }    
  
            @Override                        
            protected void onPostExecute(Integer result) { 
            	
                m_cells[currentIndex].findViewById(R.id.rightContent_loading).setVisibility(View.INVISIBLE);                                                    
                // A result of 0 means an empty guide: the row keeps its text and m_lastClicked is
                // cleared, so the same row can be clicked again.
                if (result == 0) {
                    m_cells[currentIndex].findViewById(R.id.rightContent_nownext).setVisibility(View.VISIBLE);
                    m_lastClicked = -1;
                } else {                	
                    ((RelativeLayout)m_cells[currentIndex].findViewById(R.id.rightContent)).addView(m_scroll);          
                }
                
                
                // scroll so the current programme is the first one visible
                m_scroll.post(new Runnable() {                
                    @Override
                    public void run() {
                    	// The offset is index times cell width plus one pixel for each separator
                    	// before it. With the current programme at index 3 and a width multiplier
                    	// of 1.0, x = 3 * 171 + 3 = 516.
                    	m_scroll.scrollTo( (int)(m_currentCellIndex * 171 * m_global.m_widthMultiplier) + m_currentCellIndex, 0);
                    }
                });
                
                // Cleared last, which allows guide clicks again.
                m_isEPGLoading = false;
            }                
        }.execute();    
    }    
}
