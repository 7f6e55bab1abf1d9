/*
 * Shows a movie description by loading m_dataURL into the layout's WebView on every resume. The
 * analytics start is recorded in onResume, with a key that adds m_viewName to the screen name.
 */
package com.belvitor.android.dolce.phonelib.screens;

import android.os.Bundle;
import android.webkit.WebView;

import com.belvitor.android.dolce.phonelib.DolceActivity;
import com.belvitor.android.dolce.phonelib.DolceGlobal;
import com.belvitor.android.dolce.phonelib.R;

public class MovieDescriptionScreen extends DolceActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{ 
        super.onCreate(savedInstanceState, R.layout.screen_movie_description);
        m_viewType = DolceGlobal.VIEWTYPE_MOVIE_DESCRIPTION;
        m_gaKey.setKey("MovieDescriptionScreen - " + m_viewName);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		m_tracker.trackActivityStart(m_gaKey);
		
		((WebView)(findViewById(R.id.content))).loadUrl(m_dataURL);
	}
}
