/*
 * Tells the user that an update is available, showing DolceGlobal.s_updateMessage and the
 * installed version, and opening DolceGlobal.s_updateURL in a viewer when the button is tapped.
 * onCreate sets the tracking key, hides the bottom tabs and scales every view by the global width
 * and height multipliers. onResume reports the screen start to the tracker using the key that
 * onCreate set.
 */
package com.belvitor.android.dolce.phonelib.screens;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvitor.android.dolce.phonelib.DolceActivity;
import com.belvitor.android.dolce.phonelib.DolceGlobal;
import com.belvitor.android.dolce.phonelib.R;

public class UpdateScreen extends DolceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.screen_update);
		
		m_viewType = DolceGlobal.VIEWTYPE_UPDATE;
		
		m_gaKey.setKey("UpdateScreen");
		
		// Tabs 0 to 2 are hidden, and invisible views take no taps.
		for(int i = 0; i < 3; i ++) {
			m_bottomTabs[i].setVisibility(View.INVISIBLE);
		}
		
		// Width and height scale separately; with a width multiplier of 2.0 the 174 px button
		// becomes 348 px wide.
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams((int)(174.0 * m_global.m_widthMultiplier), (int)(42.0 * m_global.m_heightMultiplier));
		rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.findViewById(R.id.update_button).setLayoutParams(rllp);
		((Button) findViewById(R.id.update_button)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20.0 * m_global.m_heightMultiplier));
		((TextView) findViewById(R.id.update_message)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (24.0 * m_global.m_heightMultiplier));
		findViewById(R.id.update_separator).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)(40.0 * m_global.m_heightMultiplier)));
		((TextView) findViewById(R.id.version_label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (18.0 * m_global.m_heightMultiplier));
		((TextView) findViewById(R.id.update_message)).setText(DolceGlobal.s_updateMessage);
		
		try {
			// Gives a label such as "app version: 1.2 (12)"; if the package is not found, the
			// stack trace is printed and the label keeps its layout text.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView)findViewById(R.id.version_label)).setText("app version: " + pi.versionName + " (" + pi.versionCode + ")  ");
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		findViewById(R.id.update_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					m_tracker.trackEvent("UpdateScreen", "update clicked", "", 0);
					// Failures such as no app handling the URL are only printed, and the tap has
					// no further effect.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DolceGlobal.s_updateURL)));
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Relies on m_gaKey having been set in onCreate.
		m_tracker.trackActivityStart(m_gaKey);
		
	}
}
