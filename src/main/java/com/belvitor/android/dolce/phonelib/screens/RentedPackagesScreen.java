/*
 * Lists the rented packages in the same way as the movie list. Each resume tracks the screen
 * start, fetches the array from m_dataURL, clears the list and adds one package cell per entry,
 * showing image, title and details. No tap handler is set on these cells.
 */
package com.belvitor.android.dolce.phonelib.screens;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvitor.android.dolce.phonelib.DolceActivity;
import com.belvitor.android.dolce.phonelib.DolceGlobal;
import com.belvitor.android.dolce.phonelib.R;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.common.Common;

public class RentedPackagesScreen extends DolceActivity {

	LinearLayout m_rentedList;
	JSONArray m_items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.screen_rented);
        m_viewType = DolceGlobal.VIEWTYPE_RENTEDMOVIES;
        // Key under which the tracker records this screen's start.
        m_gaKey.setKey("RentedPackagesScreen");
        
        m_rentedList = (LinearLayout)findViewById(R.id.rented_list);        
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	try {
			m_tracker.trackActivityStart(m_gaKey);
	    	// Fetched again on every resume; a null result makes the loop's length call throw into
	    	// the catch.
	    	m_items = Common.jsonArrayWithContentsOfURL(m_dataURL);

	    	// Cleared first so each resume shows only the latest fetch.
	    	m_rentedList.removeAllViews();
	    	LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		    	
	        for (int y=0; y<m_items.length(); y++)
	        {
	        	JSONObject entry = m_items.optJSONObject(y);    
	
	        	LinearLayout cell = (LinearLayout) inflater.inflate(R.layout.cell_packages, null);
	    		// Unlike movie rows, these use LinearLayout parameters, with a height of 90 pixels
	    		// scaled.
	    		cell.findViewById(R.id.cell).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)(90*m_global.m_heightMultiplier)));
	    		m_rentedList.addView(cell);
	    		
	    		LoadImage((ImageView)cell.findViewById(R.id.icon), entry.optString("image"), true);
	    		
	    		TextView title = ((TextView) cell.findViewById(R.id.title));
	    		title.setText(entry.optString("title"));
	    		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(20*m_global.m_heightMultiplier));
	    		
	    		TextView subtitle = ((TextView) cell.findViewById(R.id.subtitle));
			    // The subtitle comes from the "details" key, at 18 scaled pixels.
			    subtitle.setText(entry.optString("details"));
			    subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(18*m_global.m_heightMultiplier));
			}
		} catch (Exception e) {
			// Any failure, including a missing array, shows the network error dialog without
			// logging.
			showDialog(DIALOGTYPE_NETWORK_ERROR);
		}
    }    
}
