/*
 * Shows one movie's poster, title, details, IMDB rating and a play button, plus up to two action
 * cells: Trailer and Descriere. The two cells are inflated once in onCreate and attached to the
 * holder layouts only in onResume. The play button, the trailer cell and the description cell all
 * act on m_json at the time of the tap. onResume refills the views only when
 * shouldReload(m_dataURL) returns true, and any exception while filling them shows the
 * network-error dialog.
 */
package com.belvitor.android.dolce.phonelib.screens;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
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

public class MovieDetailsScreen extends DolceActivity {

	LinearLayout m_trailerHolder;
	LinearLayout m_descriptionHolder;
	
	LinearLayout m_trailerCell;
	LinearLayout m_descriptionCell;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{ 
        super.onCreate(savedInstanceState, R.layout.screen_movie_details);
        m_viewType = DolceGlobal.VIEWTYPE_MOVIE_DETAILS;
        
        ((Button)findViewById(R.id.play_movie_button)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * m_global.m_heightMultiplier));
        findViewById(R.id.play_movie_button).setOnClickListener(new OnClickListener() { public void onClick(View v) {
        	OpenPlayerOrNextView(m_json);
        } });
        ((TextView)findViewById(R.id.movie_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * m_global.m_heightMultiplier));
        ((TextView)findViewById(R.id.details)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(18 * m_global.m_heightMultiplier));
        ((TextView)findViewById(R.id.imdb)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(16 * m_global.m_heightMultiplier));
        
        // Horizontal padding scales with the width multiplier and vertical padding with the height
        // multiplier, so the poster margins follow both screen dimensions.
        findViewById(R.id.poster).setPadding((int)(18 * m_global.m_widthMultiplier), (int)(21 * m_global.m_heightMultiplier), (int)(24 * m_global.m_widthMultiplier), (int)(24 * m_global.m_heightMultiplier));
        
        
        
        m_trailerHolder = (LinearLayout)findViewById(R.id.trailer_holder);
        m_descriptionHolder = (LinearLayout)findViewById(R.id.description_holder);
        
        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, the cell stays detached until onResume adds it to a holder.
        m_trailerCell = (LinearLayout)inflater.inflate(R.layout.cell_categories, null);
		// The cell and its button are both 96 scaled pixels tall, e.g. 192 px with a height
		// multiplier of 2.
		m_trailerCell.findViewById(R.id.cell).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(96 * m_global.m_heightMultiplier)));
		m_trailerCell.findViewById(R.id.button).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(96 * m_global.m_heightMultiplier)));
		((ImageView)m_trailerCell.findViewById(R.id.icon)).setImageResource(R.drawable.trailer_button);
		
		TextView title = ((TextView)m_trailerCell.findViewById(R.id.title));
		title.setText("Trailer");
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(28 * m_global.m_heightMultiplier));
		title.setTextColor(Color.WHITE);
		
		m_trailerCell.findViewById(R.id.button).setOnClickListener(new OnClickListener() { public void onClick(View v) {
			OpenPlayerWithTrailer(m_json);
        } });
		
		m_descriptionCell = (LinearLayout)inflater.inflate(R.layout.cell_categories, null);
		m_descriptionCell.findViewById(R.id.cell).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(96 * m_global.m_heightMultiplier)));
		m_descriptionCell.findViewById(R.id.button).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(96 * m_global.m_heightMultiplier)));
		((ImageView)m_descriptionCell.findViewById(R.id.icon)).setImageResource(R.drawable.description_button);
		
		title = ((TextView)m_descriptionCell.findViewById(R.id.title));
		title.setText("Descriere");
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(28 * m_global.m_heightMultiplier));
		title.setTextColor(Color.WHITE);
		
		m_descriptionCell.findViewById(R.id.button).setOnClickListener(new OnClickListener() { public void onClick(View v) {
			// Opens the description screen with the movie title as its name and the JSON's
			// description-url as its data URL.
			OpenActivity(DolceGlobal.VIEWTYPE_MOVIE_DESCRIPTION, m_json.optString("title"), DolceGlobal.VIEWINDEX_DERIVED_HOME, m_json.optString("description-url"));
        } });
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		try {
			if (super.shouldReload(m_dataURL))
			{
				LoadImage((ImageView)findViewById(R.id.poster), m_json.optString("image"), true);
				((TextView)findViewById(R.id.movie_title)).setText(m_json.optString("title"));
				((TextView)findViewById(R.id.details)).setText(m_json.optString("details"));
				((TextView)findViewById(R.id.imdb)).setText("Rating IMDB\n" + m_json.optString("imdb") + "/10");
				// Both holders are emptied first because the same cell views are reused; adding a
				// view that still has a parent throws IllegalStateException.
				m_trailerHolder.removeAllViews();
				m_descriptionHolder.removeAllViews();
				// With a trailer stream, the trailer cell goes in the first holder and the
				// description cell in the second. Without one, the description cell moves up into
				// the first holder, so a movie with only description-url fills m_trailerHolder and
				// leaves m_descriptionHolder empty.
				if (m_json.has("trailer high quality stream name"))
				{
					m_trailerHolder.addView(m_trailerCell);
					if (m_json.has("description-url"))
						m_descriptionHolder.addView(m_descriptionCell);
				}
				else
				{
					if (m_json.has("description-url"))
						m_trailerHolder.addView(m_descriptionCell);
				}
			}
		} catch (Exception e) { showDialog(DIALOGTYPE_NETWORK_ERROR); }
	}
}
