/*
 * Shows league standings as a scrolling list: for each group in the screen's JSON "standings"
 * array, a header row followed by one row per team. onCreate wires the layout, hides the info box
 * and makes the toolbar's right button toggle it. onResume rebuilds the whole list only when the
 * base class's shouldReload(m_dataURL) allows it, tinting the header backgrounds and info box with
 * the configured standings color. Every height and text size is a design pixel value scaled by
 * m_global.m_heightMultiplier, so a 44 px row becomes 88 px at a multiplier of 2.0. Any exception
 * during the rebuild shows the network error dialog and logs the message, and rows added before
 * the failure stay in the list.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvitor.android.dolce.phonelib.DolceActivity;
import com.belvitor.android.dolce.phonelib.DolceGlobal;
import com.belvitor.android.dolce.phonelib.R;
import com.belvitor.android.dolce.phonelib.ResGen;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandingsScreen extends DolceActivity {
	
	/**
	 * Groups read from the JSON "standings" array; replaced on every reload.
	 */
	JSONArray m_items;
	
	/**
	 * Receives header and entry rows in display order.
	 */
	LinearLayout m_standingsList;
	
	ImageView m_background;
	/**
	 * Tapping it hides it, and the toolbar info button toggles it.
	 */
	ImageView m_infoBox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.screen_standings);
		
		m_viewType = DolceGlobal.VIEWTYPE_STANDINGS;
		
		m_standingsList = (LinearLayout) findViewById(R.id.standings_list);
		
		m_background = (ImageView) findViewById(R.id.background);
		m_infoBox = (ImageView) findViewById(R.id.info_box);
		// Starts hidden and appears only after the info button is pressed.
		m_infoBox.setVisibility(View.INVISIBLE);
		// The right-side button is looked up inside top_toolbar_holder and reused as the info
		// button.
		ImageView button = (ImageView) findViewById(R.id.top_toolbar_holder).findViewById(R.id.rightside_button);
		button.setVisibility(View.VISIBLE);
		button.setImageResource(R.drawable.info_button_bg);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_infoBox.setVisibility(m_infoBox.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
				// Raises the holder above its siblings so the box is not drawn behind the list.
				findViewById(R.id.info_box_holder).bringToFront();
			}
		});
		m_infoBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_infoBox.setVisibility(View.INVISIBLE);
				
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			// The list is rebuilt only when the base class reports a reload, so otherwise the rows
			// from the previous resume stay on screen.
			if(super.shouldReload(m_dataURL)) {
				// Old rows are cleared first so that a reload does not append a second copy of
				// every group.
				m_standingsList.removeAllViews();
				
				// If the key is missing, optJSONArray returns null and the loop's length() call
				// throws, which ends in the network error dialog below.
				m_items = m_json.optJSONArray("standings");
				// The literal string "null" means no color and is replaced locally by
				// "transparent"; m_global itself is not changed.
				String overlayColorHexa = m_global.m_standingsColor;
				if(overlayColorHexa.equals("null")){
					overlayColorHexa = "transparent";
				}
				// The stored value is six hex digits with full alpha prefixed, e.g. "336699"
				// becomes "#ff336699".
				// "transparent" is no hex value and gives Color.TRANSPARENT.
				int overlayColor = overlayColorHexa.equals("transparent") ? Color.TRANSPARENT : Color.parseColor("#ff" + overlayColorHexa);
				m_infoBox.setImageBitmap(ResGen.getImage(ResGen.STANDINGS_INFO_BOX, overlayColor, this));
				
				// Unlike the color, this replacement is written back into m_global, so any later
				// reader sees "transparent".
				if(m_global.m_standingsBackground.equals("null")){
					m_global.m_standingsBackground = "transparent";
				}
				LoadImage(m_background, m_global.m_standingsBackground, true);
				
				// One inflater serves every header and entry row.
				LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for(int y = 0; y < m_items.length(); y++) {
					JSONObject group = m_items.optJSONObject(y);
					
					// Rows are inflated without a parent, so their layout params are set by hand;
					// with a multiplier of 1.5 the 44 px height becomes 66 px.
					LinearLayout cell_h = (LinearLayout)inflater.inflate(R.layout.cell_standings_header, null);
					cell_h.findViewById(R.id.cell).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (44.0 * m_global.m_heightMultiplier)));
					// Header backgrounds use the same overlay color as the info box.
					cell_h.findViewById(R.id.cell).setBackgroundDrawable(new BitmapDrawable(ResGen.getImage(ResGen.FOOTBALL_HEADER, overlayColor, this)));
					
					// The header is added before its entries, so each group's rows follow its
					// title.
					m_standingsList.addView(cell_h);
					
					((TextView)cell_h.findViewById(R.id.title_0)).setText(group.optString("title"));
					((TextView)cell_h.findViewById(R.id.title_0)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (21.0 * m_global.m_heightMultiplier));
					((TextView)cell_h.findViewById(R.id.title_1)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (21.0 * m_global.m_heightMultiplier));
					((TextView)cell_h.findViewById(R.id.title_2)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (21.0 * m_global.m_heightMultiplier));
					((TextView)cell_h.findViewById(R.id.title_3)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (21.0 * m_global.m_heightMultiplier));
					((TextView)cell_h.findViewById(R.id.title_4)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (21.0 * m_global.m_heightMultiplier));
					((TextView)cell_h.findViewById(R.id.title_5)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (21.0 * m_global.m_heightMultiplier));
					((TextView)cell_h.findViewById(R.id.title_6)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (21.0 * m_global.m_heightMultiplier));
					((TextView)cell_h.findViewById(R.id.title_7)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (21.0 * m_global.m_heightMultiplier));
					((TextView)cell_h.findViewById(R.id.title_8)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (21.0 * m_global.m_heightMultiplier));
					
					// A group without "items" yields null here and throws on length(), ending in
					// the error dialog.
					JSONArray entries = group.optJSONArray("items");
					
					// The rank shown is the position within the group, i+1, not a value taken from
					// the JSON.
					for(int i = 0; i < entries.length(); i++) {
						JSONObject entry = entries.optJSONObject(i);
						
						LinearLayout cell = (LinearLayout)inflater.inflate(R.layout.cell_standings_entry, null);
						cell.findViewById(R.id.cell).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (44.0 * m_global.m_heightMultiplier)));
						m_standingsList.addView(cell);
						
						((TextView)cell.findViewById(R.id.index)).setText(i+1+"");
						((TextView)cell.findViewById(R.id.index)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (16.0 * m_global.m_heightMultiplier));
						((TextView)cell.findViewById(R.id.team)).setText(entry.optString("team"));
						((TextView)cell.findViewById(R.id.team)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (18.0 * m_global.m_heightMultiplier));
						// Eight values are read at indexes 0 to 7; optInt gives 0 for a missing or
						// non-numeric slot, and a missing array throws.
						JSONArray standings = entry.optJSONArray("standings");
						
						((TextView)cell.findViewById(R.id.value_1)).setText(standings.optInt(0)+"");
						((TextView)cell.findViewById(R.id.value_2)).setText(standings.optInt(1)+"");
						((TextView)cell.findViewById(R.id.value_3)).setText(standings.optInt(2)+"");
						((TextView)cell.findViewById(R.id.value_4)).setText(standings.optInt(3)+"");
						((TextView)cell.findViewById(R.id.value_5)).setText(standings.optInt(4)+"");
						((TextView)cell.findViewById(R.id.value_6)).setText(standings.optInt(5)+"");
						((TextView)cell.findViewById(R.id.value_7)).setText(standings.optInt(6)+"");
						((TextView)cell.findViewById(R.id.value_8)).setText(standings.optInt(7)+"");
						((TextView)cell.findViewById(R.id.value_1)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (18.0 * m_global.m_heightMultiplier));
						((TextView)cell.findViewById(R.id.value_2)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (18.0 * m_global.m_heightMultiplier));
						((TextView)cell.findViewById(R.id.value_3)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (18.0 * m_global.m_heightMultiplier));
						((TextView)cell.findViewById(R.id.value_4)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (18.0 * m_global.m_heightMultiplier));
						((TextView)cell.findViewById(R.id.value_5)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (18.0 * m_global.m_heightMultiplier));
						((TextView)cell.findViewById(R.id.value_6)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (18.0 * m_global.m_heightMultiplier));
						((TextView)cell.findViewById(R.id.value_7)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (18.0 * m_global.m_heightMultiplier));
						((TextView)cell.findViewById(R.id.value_8)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (18.0 * m_global.m_heightMultiplier));
						
						// Each entry's flag image comes from its "flag" string.
						LoadImage((ImageView)cell.findViewById(R.id.flag), entry.optString("flag"), true);
					}
				}
			}
			
		} catch(Exception e) {
			// Any failure in the rebuild, not only a network one, shows this dialog.
			showDialog(DIALOGTYPE_NETWORK_ERROR);
			
			Log.i("Dolce", "[Standings] resume exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
