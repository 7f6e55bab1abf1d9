/*
 * Lists the rented movies. Each resume records an activity start with the tracker, fetches a JSON
 * array from m_dataURL, clears the list, and rebuilds one movie cell per entry; tapping a cell
 * passes its entry to OpenPlayerOrNextView.
 */
package com.belvitor.android.dolce.phonelib.screens;

import android.content.Context;
import android.os.Bundle;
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

import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.common.Common;

public class RentedMoviesScreen extends DolceActivity {

	LinearLayout m_rentedList;
	JSONArray m_items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.screen_rented);
        m_viewType = DolceGlobal.VIEWTYPE_RENTEDMOVIES;
        // Key under which the tracker records this screen's start in onResume.
        m_gaKey.setKey("RentedMoviesScreen");
        
        m_rentedList = (LinearLayout)findViewById(R.id.rented_list);        
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	try {
			m_tracker.trackActivityStart(m_gaKey);
	    	// Fetched again on every resume, on the calling thread. If the result is null, the
	    	// length call below throws and the dialog is shown.
	    	m_items = Common.jsonArrayWithContentsOfURL(m_dataURL);

	    	// Cleared first so repeated resumes do not stack duplicate rows.
	    	m_rentedList.removeAllViews();
	    	LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		    	
	        for (int y=0; y<m_items.length(); y++)
	        {
	        	// optJSONObject gives null for an element that is not an object. The next
	        	// optString on it throws, which stops the rebuild and leaves the rows already
	        	// added.
	        	final JSONObject entry = m_items.optJSONObject(y);    
	
	        	LinearLayout cell = (LinearLayout) inflater.inflate(R.layout.cell_movies, null);
	    		// Movie rows are 164 pixels scaled by the height multiplier.
	    		cell.findViewById(R.id.cell).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)(164*m_global.m_heightMultiplier)));
	    		cell.findViewById(R.id.button).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)(164*m_global.m_heightMultiplier)));
	    		m_rentedList.addView(cell);
	    		
	    		LoadImage((ImageView)cell.findViewById(R.id.icon), entry.optString("image"), true);
	    		
	    		TextView title = ((TextView) cell.findViewById(R.id.title));
	    		title.setText(entry.optString("title"));
	    		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(20*m_global.m_heightMultiplier));
	    		
	    		TextView subtitle = ((TextView) cell.findViewById(R.id.subtitle));
			    subtitle.setText(entry.optString("rented-details"));
			    subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(14*m_global.m_heightMultiplier));
			    
			    cell.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// entry is final so each listener keeps its own row's object.
						OpenPlayerOrNextView(entry);
					}
				});
			}
		} catch (Exception e) {
			// The exception is not logged; only the network error dialog is shown.
			showDialog(DIALOGTYPE_NETWORK_ERROR);
		}
    }    
}
