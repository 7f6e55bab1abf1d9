/*
 * Search screen that pages in results as the user scrolls. The keyboard search action builds a
 * query URL and, if it differs from m_dataURL, onSearch reads the total count and loads the first
 * page of 20. LoadItems builds each page's cells on a background task and appends them on
 * completion. Whenever more results remain, a loading row sits at the end of the list, and
 * scrolling it into view requests the next page. m_isLoading allows one load at a time, and the
 * identity of m_items marks which search a finished task belongs to.
 */
package com.belvitor.android.dolce.phonelib.screens;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.belvitor.android.dolce.phonelib.DolceActivity;
import com.belvitor.android.dolce.phonelib.DolceGlobal;
import com.belvitor.android.dolce.phonelib.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.VXScrollView;
import ro.garnerio.android.commonlibrary.common.Common;

public class SearchScreen extends DolceActivity implements VXScrollView.VXScrollViewListener {
	VXScrollView m_searchScroll;
	LinearLayout m_searchList;

	/**
	 * Taken out of the list in onCreate and added back as the last child while more results
	 * remain; its top edge is the scroll trigger.
	 */
	RelativeLayout m_loadingRow;
	int m_itemsCount;	
    /**
     * Last page appended, or -1 when none.
     */
    int m_lastPage;    
    boolean m_isLoading;
    /**
     * One slot per page of 20 results; a new array is created for each new search.
     */
    JSONArray[] m_items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.screen_search);
        m_viewType = DolceGlobal.VIEWTYPE_SEARCH;
        
        m_searchScroll = (VXScrollView)findViewById(R.id.search_scroll);
        m_searchList = (LinearLayout)findViewById(R.id.search_list);
                
        m_searchScroll.setScrollViewListener(this);
		m_loadingRow = (RelativeLayout) findViewById(R.id.loading_row);
		m_loadingRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)(109*m_global.m_heightMultiplier)));
		m_searchList.removeView(m_loadingRow);
		m_isLoading = false;
        
        EditText searchEdit = (EditText)this.findViewById(R.id.search_edit);
		searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(21*m_global.m_heightMultiplier));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		// Only the search action is handled; returning false lets default handling go on.
        		if (actionId==EditorInfo.IME_ACTION_SEARCH) {
        		    String search = v.getText().toString();
        		    String url = "";
    				try {
    					// URLEncoder turns spaces into "+", so "red car" becomes ".../q/red+car".
    					url = String.format("%s/q/%s",DolceGlobal.s_searchURL,URLEncoder.encode(search,"UTF-8"));
    				} catch (UnsupportedEncodingException e) {
    					e.printStackTrace();
    				}
        		    // Submitting the same query again does nothing.
        		    if(!url.equals(m_dataURL)){
        		    	m_dataURL = url;
            			onSearch();
        		    }
        		}
        		return false;
        	}
        });
    }
    
    private void onSearch() {
    	try {
    		// A start 0, limit 0 request is used only to learn the total item count.
    		if(super.shouldReload(m_dataURL + (m_dataURL.endsWith("/") ? "" : "/") + "start/0/limit/0")) {
		    	m_searchList.removeAllViews();
		    	m_itemsCount = m_json.optInt("itemsCount");
		    	
		    	m_lastPage = -1;
		    	// A page still loading for the previous search is dropped when it ends.
		    	m_items = null;
		    	m_isLoading = false;
		    	
		    	// With zero results no page is requested and no loading row is shown.
		    	if(m_itemsCount != 0) {
		    		m_searchList.addView(m_loadingRow);
			    	// One slot per page, rounded up: 45 items give (44)/20+1 = 3.
			    	m_items = new JSONArray[(m_itemsCount-1)/20 + 1];
			    	LoadItems(0);
		    	}
    		}
		} catch (Exception e) {
			showDialog(DIALOGTYPE_NETWORK_ERROR);
		}
    }
    
    public void LoadItems(final int page) {
    	Log.i("Dolce", "========== load items | page: " + page);
    	
    	// While a load is pending the call is ignored; later scroll events will ask again.
    	if (!m_isLoading) {    		
	    	m_isLoading = true;
	    	// Snapshot, so the task writes into its own search's array even if a new search
	    	// replaces m_items.
	    	final JSONArray[] items = m_items;

	    	AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>() {
	    		LinearLayout[] cells;
	    		@Override
	    	    protected Void doInBackground(Void... params) {	
	    					    	
			    	// Page p asks for start p*20 with limit 20; page 2 gives start/40/limit/20.
			    	final JSONObject json = Common.jsonDictWithContentsOfURL(m_dataURL + (m_dataURL.endsWith("/") ? "" : "/") + "start/" + (page*20) + "/limit/20");
			    	items[page] = json.optJSONArray("items");
			    	// A failed page leaves cells null, and onPostExecute shows dialog 2.
			    	if (items[page] == null)
			    		return null;
			    			    			    			    	
			    	LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    	
			    	cells = new LinearLayout[items[page].length()];
			    	for (int y=0; y<items[page].length(); y++)
			    	{
			    		final JSONObject entry = items[page].optJSONObject(y);
						Log.i("Dolce", "ShowList cell json: " + entry);
						
	        			// movies get a movie cell
	        			if(entry.optString("item-type").equals("movie")) {
			        		LinearLayout cell = (LinearLayout) inflater.inflate(R.layout.cell_movies, null);
			        		
				    		cell.findViewById(R.id.cell).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)(164*m_global.m_heightMultiplier)));
				    		cell.findViewById(R.id.button).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)(164*m_global.m_heightMultiplier)));
				    		
				    		cells[y] = cell;
				    		LoadImage((ImageView)cell.findViewById(R.id.icon), entry.optString("image"), true);

				    		TextView title = (TextView) cell.findViewById(R.id.title);
				    		title.setText(entry.optString("title"));
				    		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(20*m_global.m_heightMultiplier));
				    		
				    		TextView subtitle = ((TextView) cell.findViewById(R.id.subtitle));
						    subtitle.setText(entry.optString("subtitle"));
						    subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(14*m_global.m_heightMultiplier));
						    
						    cell.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									OpenPlayerOrNextView(entry);
								}
							});
					    } else {
					    	// anything else gets a show list cell
				    		LinearLayout cell = (LinearLayout) inflater.inflate(R.layout.cell_showlist, null);
				    		cell.findViewById(R.id.cell).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)(109*m_global.m_heightMultiplier)));
				    		cell.findViewById(R.id.button).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)(109*m_global.m_heightMultiplier)));
				    		cell.findViewById(R.id.icon).setPadding((int)(4*m_global.m_widthMultiplier),(int)(4*m_global.m_heightMultiplier),(int)(6*m_global.m_widthMultiplier),(int)(6*m_global.m_heightMultiplier));
				    		
				    		cells[y] = cell;
				    		LoadImage((ImageView)cell.findViewById(R.id.icon), entry.optString("image"), true);

				    		TextView title = (TextView) cell.findViewById(R.id.title);
				    		title.setText(entry.optString("title"));
				    		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(20*m_global.m_heightMultiplier));
				    		
				    		TextView subtitle = ((TextView) cell.findViewById(R.id.subtitle));
						    subtitle.setText(entry.optString("subtitle"));
						    subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(14*m_global.m_heightMultiplier));
						    
						    TextView detail = (TextView) cell.findViewById(R.id.detail);
						    detail.setText(entry.optString("details"));
						    detail.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(17*m_global.m_heightMultiplier));
						    
						    cell.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									OpenPlayerOrNextView(entry);
								}
							});
			        	}
		    		}	
	    			
	    			return null;
	    		}

				@Override
	    	    protected void onPostExecute(Void result) {
	    			// The page of a search that a new one replaced is dropped.
	    			if (items != m_items)
	    				return;
	    			// A page with no items array leaves the flag cleared, so a later scroll can
	    			// try again.
	    			if (cells == null) {
	    				m_isLoading = false;
	    				showDialog(DIALOGTYPE_NETWORK_ERROR);
	    				return;
	    			}
	    			// The loading row is removed before the new cells are added and put back
	    			// afterwards, so it stays last.
	    			m_searchList.removeView(m_loadingRow);
						
	    			for (int i=0; i<cells.length; i++) {
	    				m_searchList.addView(cells[i]);
	    			}
	    			
					m_lastPage = page;
					
					Log.i("Dolce", "post load | page: " + page + " items: " + items[page].length() + " count: " + m_itemsCount);					
					
					// With 45 items, page 1 ends at 20+20 = 40 < 45, so the row returns; page 2
					// ends at 40+5 = 45, so it does not.
					if(page*20 + items[page].length() < m_itemsCount) {
		    			m_searchList.addView(m_loadingRow);
					}					
					
					m_isLoading = false;
	    	    }
	    	};
	    		
	    	// Do real task.
	    	task.execute();
    	}
	}
	
	@Override
	public void onScrollChanged(VXScrollView scrollView,
			int x, int y, int oldx, int oldy) {
		// A next page exists and the viewport's bottom, height plus scroll y, is past the loading
		// row's top. With m_lastPage 0 and 45 items, 20 < 45 allows page 1.
		if((m_lastPage+1)*20 < m_itemsCount && scrollView.getHeight() + y > m_loadingRow.getTop()) {
			LoadItems(m_lastPage+1);
		}
	}    
}
