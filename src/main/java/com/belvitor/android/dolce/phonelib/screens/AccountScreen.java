/*
 * Shows the signed-in user's account: onCreate scales text sizes and padding by
 * m_global.m_heightMultiplier, fills in the app version, wires a logout button, and adds two cells
 * that open the rented movies and active subscriptions lists through OpenActivity. Each onResume
 * fetches a status JSON from DolceGlobal.s_statusURL. It then shows either the not-logged-in label
 * with the server's message or the account view with the stored email. Logout empties
 * m_global.m_password, writes the preferences and starts LoginScreen.
 */
package com.belvitor.android.dolce.phonelib.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import android.widget.TextView;

import com.belvitor.android.dolce.phonelib.DolceActivity;
import com.belvitor.android.dolce.phonelib.DolceGlobal;
import com.belvitor.android.dolce.phonelib.R;

import org.json.JSONException;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.common.Common;

public class AccountScreen extends DolceActivity {

	/**
	 * Toggled against m_notLoggedInLabel in onResume: after a successful status fetch exactly one
	 * of the two is visible.
	 */
	LinearLayout m_myAccountView;
	TextView m_notLoggedInLabel;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.screen_account);
		
		m_viewType = DolceGlobal.VIEWTYPE_ACCOUNT;
		m_gaKey.setKey("AccountScreen");
		
		// find and configure the resizable items
		m_notLoggedInLabel = (TextView) findViewById(R.id.not_logged_in_label);
		m_myAccountView = (LinearLayout) findViewById(R.id.my_account_content);
		// Sizes are in raw pixels (COMPLEX_UNIT_PX) scaled by the height multiplier and truncated,
		// e.g. a multiplier of 1.5 gives padding 30 and label text 27*1.5=40.5, so 40 px.
		int pad = (int) (20 * m_global.m_heightMultiplier); 
		m_notLoggedInLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (27 * m_global.m_heightMultiplier));
		m_notLoggedInLabel.setPadding(pad, pad, pad, pad);
		((TextView) m_myAccountView.findViewById(R.id.email_label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (24 * m_global.m_heightMultiplier));
		m_myAccountView.findViewById(R.id.email_label).setPadding(pad, pad, pad, pad);
		((TextView) findViewById(R.id.version_label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (18 * m_global.m_heightMultiplier));
		
		PackageInfo pi;
		// If the package lookup fails, the version label keeps whatever text the layout gives it,
		// and the screen still finishes setting up.
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView) findViewById(R.id.version_label)).setText( "app version: " + pi.versionName + " (" + pi.versionCode + ")  ");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		
		// the logout button
		Button logoutButton = (Button) m_myAccountView.findViewById(R.id.logout_button);
		logoutButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (24 * m_global.m_heightMultiplier));
		// Captured here because inside the anonymous listener "this" is the listener, while
		// WritePreferences is handed this activity.
		Activity screen = this;
		logoutButton.setOnClickListener(
		  new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clear the password and save the preferences
				m_tracker.trackEvent( "Logout", "submit", "", 0 );
				// The password is cleared before WritePreferences so the saved preferences hold
				// the empty value, not the old one.
				m_global.m_password = "";
				m_global.WritePreferences(screen);  				

				// and back to the login screen
				Intent intent = new Intent(getApplication(), LoginScreen.class);
	    		// This activity is not finished, so it stays below LoginScreen on the back stack.
	    		startActivity(intent);
			}
		  }
		);
		
		// inflate and populate the two cells that take us to other screens
		LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null root, so the layout's own root params are not applied; the cell and
		// button heights are therefore set in code to 96 px times the multiplier.
		LinearLayout movies_cell = (LinearLayout) inflater.inflate(R.layout.cell_categories, null);
		( movies_cell.findViewById(R.id.cell) ).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (96 * m_global.m_heightMultiplier) ));
		( movies_cell.findViewById(R.id.button) ).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (96 * m_global.m_heightMultiplier) ));
		((LinearLayout)m_myAccountView.findViewById(R.id.rented_movies_holder)).addView(movies_cell);
		( (ImageView) movies_cell.findViewById(R.id.icon) ).setImageResource(R.drawable.rented_movies);
		TextView title = (TextView) movies_cell.findViewById(R.id.title);
		title.setText("Filme inchiriate");
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (28 * m_global.m_heightMultiplier));
		title.setTextColor(Color.WHITE);
		movies_cell.findViewById(R.id.button).setOnClickListener(
		  new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OpenActivity( DolceGlobal.VIEWTYPE_RENTEDMOVIES, "Filme inchiriate", DolceGlobal.VIEWINDEX_DERIVED_ACCOUNT, DolceGlobal.s_rentedMoviesURL );
			}
		  }
		);
		
		// A second inflate is needed because one view can be added to only one parent, and each
		// holder gets its own cell.
		LinearLayout packages_cell = (LinearLayout) inflater.inflate(R.layout.cell_categories, null);
		( packages_cell.findViewById(R.id.cell) ).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (96 * m_global.m_heightMultiplier) ));
		( packages_cell.findViewById(R.id.button) ).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (96 * m_global.m_heightMultiplier) ));
		((LinearLayout)m_myAccountView.findViewById(R.id.rented_packages_holder)).addView(packages_cell);
		( (ImageView) packages_cell.findViewById(R.id.icon) ).setImageResource(R.drawable.rented_packages);
		TextView title2 = (TextView) packages_cell.findViewById(R.id.title);
		title2.setText("Abonamente active");
		title2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (28 * m_global.m_heightMultiplier));
		title2.setTextColor(Color.WHITE);
		packages_cell.findViewById(R.id.button).setOnClickListener(
		  new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OpenActivity( DolceGlobal.VIEWTYPE_RENTEDPACKAGES, "Abonamente active", DolceGlobal.VIEWINDEX_DERIVED_ACCOUNT, DolceGlobal.s_rentedPackagesURL );
			}
		  }
		);
	}

	
	@Override
	public void onResume() {
		
		super.onResume();
		
		try {
			// Fetched on every resume, so returning to this screen re-reads the sign-in state; a
			// failed fetch, or a null result, throws into the catch below.
			JSONObject status = Common.jsonDictWithContentsOfURL(DolceGlobal.s_statusURL);
			// Screen tracking only happens once the status fetch has returned without throwing.
			m_tracker.trackActivityStart(m_gaKey);

			try {
				Log.i("Dolce", "my account status: " + status.toString(1) );
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// update ui
			if (!status.optBoolean("success")) {
				// the "not signed in" label goes visible, and the detailed signed-in view goes invisible
				m_notLoggedInLabel.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE, so the account view still takes up its layout space.
				m_myAccountView.setVisibility(View.INVISIBLE);
				// optString gives an empty string when "message" is missing, leaving the label
				// blank.
				m_notLoggedInLabel.setText( status.optString("message") );
			} else {
				// the "not signed in" label goes invisible, and the detailed signed-in view goes visible
				m_notLoggedInLabel.setVisibility(View.INVISIBLE);
				m_myAccountView.setVisibility(View.VISIBLE);
				((TextView)m_myAccountView.findViewById(R.id.email_label)).setText(m_global.m_email);
			}
			
		} catch (Exception e) {
			// Any exception, from the fetch or the UI updates, lands here; the views keep the
			// visibility they had before this resume.
			showDialog(DIALOGTYPE_NETWORK_ERROR);
		}

	}
	
}
