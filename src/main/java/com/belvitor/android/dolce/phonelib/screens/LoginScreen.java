/*
 * Collects an email and password, stores them on the shared DolceGlobal object and calls doLogin
 * on each tap of the login button. A failed login is tracked and shows dialog 0, whose text is
 * taken from m_loginMessage in onPrepareDialog each time it appears. A successful login opens
 * HomeScreen only when the launch intent said it came from the splash, then finishes. Start and
 * stop are reported both to the global object and to the analytics tracker, and onResume refills
 * the fields from the global credentials.
 */
package com.belvitor.android.dolce.phonelib.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.belvitor.android.dolce.phonelib.DolceGlobal;
import com.belvitor.android.dolce.phonelib.R;
import com.belvitor.android.dolce.phonelib.ResGen;

import ro.garnerio.android.commonlibrary.AnalyticsTracker;
import ro.garnerio.android.commonlibrary.AnalyticsTracker.TrackerObjKey;

public class LoginScreen extends Activity {
	DolceGlobal m_global;
	boolean m_startedFromSplash;
	protected AnalyticsTracker m_tracker = null;
	protected TrackerObjKey m_gaKey = null;
	
	EditText m_emailEdit;
	EditText m_passEdit;
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{ 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_login);
        
        m_tracker = AnalyticsTracker.getTracker();
        m_gaKey = new TrackerObjKey(this, "LoginScreen");
        
        // Check if started from splash or from activity
        m_startedFromSplash = false;
        // If the intent carries no extras, getExtras returns null and the call throws; the empty
        // catch then leaves the flag false, so the screen acts as if it was started from another
        // activity.
        try { m_startedFromSplash = (getIntent().getExtras().getBoolean("startedFromSplash")); } catch (Exception e) { }
        
        m_global = DolceGlobal.getInstance(); 
        
        Log.i ("Splash", String.format("Login on create called | ts: %.3f", System.currentTimeMillis() / 1000.0));
        
        findViewById(R.id.login_layout).setBackgroundDrawable(ResGen.appSplash);
        m_emailEdit = (EditText)findViewById(R.id.email_edit);
        m_passEdit = (EditText)findViewById(R.id.pass_edit);
        // Copies the email field's typeface so both fields render with the same font.
        m_passEdit.setTypeface(m_emailEdit.getTypeface());
        ((Button)findViewById(R.id.login_button)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(28 * m_global.m_heightMultiplier));
        m_emailEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(27 * m_global.m_heightMultiplier));
        m_passEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(27 * m_global.m_heightMultiplier));
        
        final Activity screen = this;
        findViewById(R.id.login_button).setOnClickListener(new OnClickListener() { public void onClick(View v) {
        	// The typed credentials are stored on the global object before doLogin runs, and
        	// onResume reads them back, so they reappear when the screen returns.
        	m_global.m_email = m_emailEdit.getText().toString();
        	m_global.m_password = m_passEdit.getText().toString();
        	
        	if (!m_global.doLogin(screen))
        	{
        		m_tracker.trackEvent("Login", "submit", "failed", 0);
        		// showDialog uses the managed dialog path: onCreateDialog builds the dialog once
        		// and onPrepareDialog updates its message before every display.
        		showDialog(0);
        	}
        	else
        	{
        		m_tracker.trackEvent("Login", "submit", "succeeded", 0);
        		// Only a splash start opens the home screen. Otherwise finish() simply returns
        		// to whichever screen launched this one.
        		if (m_startedFromSplash)
        		{
	        		Intent newIntent = new Intent (getApplication(), HomeScreen.class);
	        		newIntent.putExtra("view-index", DolceGlobal.VIEWINDEX_HOME);
	        		newIntent.putExtra("data-url", DolceGlobal.s_homeURL); 
	        		startActivity(newIntent);
        		}
        		finish();
        	}
        } });
        
        
	}
	
    @Override
    public void onStart() 
    {
    	super.onStart();
    	m_global.ActivityOnStart(this);
		m_tracker.trackActivityStart(m_gaKey);
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
		m_global.ActivityOnStop(this);
		m_tracker.trackActivityStop(m_gaKey);
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Refilling from the global fields keeps the last submitted credentials visible after the
		// screen is paused and resumed.
		m_emailEdit.setText(m_global.m_email);
        m_passEdit.setText(m_global.m_password);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back sends the whole task to the background instead of finishing, so this screen cannot
		// be closed without a login.
		moveTaskToBack(true);
	}
	
	@Override
	public Dialog onCreateDialog(int dialogID) 
    {
		Log.i("Dolce", String.format("dialog create called | ts: %.3f", System.currentTimeMillis() / 1000.0)); 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Eroare");
		// The message set here is overwritten in onPrepareDialog before each display.
		builder.setMessage("...");
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int which) { 
	        	dialog.dismiss(); 
	        } 
	    }); 
	    return builder.create(); 
    }
	
    @Override 
    public void onPrepareDialog(int dialogID, Dialog dialog) 
    { 
    	Log.i("Dolce", String.format("dialog prepare called | ts: %.3f", System.currentTimeMillis() / 1000.0)); 
    	((AlertDialog)dialog).setMessage(m_global.m_loginMessage); 
    }
}
