/*
 * Shows the splash image while DolceGlobal.Initialize runs on an AsyncTask, then moves to the
 * update, login or home screen. The screen size measured by the DecoyView is passed to the global
 * object whenever both are known: on a size change, on resume and after initialization. When
 * initialization fails, a dialog offers a retry that calls onResume again, which m_isInitializing
 * lets through only after a failure. When ResGen reports a changed splash, the old image fades out
 * over the new one, and the next screen follows three seconds later.
 */
package com.belvitor.android.dolce.phonelib.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.belvitor.android.dolce.phonelib.DolceGlobal;
import com.belvitor.android.dolce.phonelib.R;
import com.belvitor.android.dolce.phonelib.ResGen;

import java.util.Timer;
import java.util.TimerTask;

import ro.garnerio.android.commonlibrary.DecoyView;

public class SplashScreen extends Activity implements DecoyView.DecoyViewListener
{
	ImageView m_splash;
	ImageView m_splash2;
	DecoyView m_decoyView;
	
	/**
	 * Both start as the same bundled image, so the two views look identical until updateSplash
	 * swaps in the new one.
	 */
	BitmapDrawable m_splashImage;
	BitmapDrawable m_splash2Image; 
	
	long m_changeTS;
	
	DolceGlobal m_global;
	boolean m_isBaseOK;
	
	/**
	 * Last size from the DecoyView; zero until the first measurement.
	 */
	int m_width;
	int m_height;
	
	/** Set while Initialize runs or after it succeeded, so a second resume starts no second task. */
	boolean m_isInitializing;
	/** Holds the delay after the splash fade; cancelled when the splash is destroyed. */
	Timer m_timer;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.screen_splash);
		
		m_splash = (ImageView)findViewById(R.id.splash_image);
		m_splash2 = (ImageView)findViewById(R.id.splash_image2);
		
		m_changeTS = 0;
		
		m_splashImage = new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.splash_image));
		m_splash2Image = new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.splash_image));
		m_isBaseOK = false;
		m_global = null;
		
		m_width = 0;
		m_height = 0;
		
		// The DecoyView reports the real view size through onDecoyViewSizeChanged.
		m_decoyView = DecoyView.CreateAndAddDecoyView(this, this);
	}
	
	@Override
	public void onDecoyViewSizeChanged(int newWidth, int newHeight)
	{
		m_width = newWidth;
		m_height = newHeight;
		// m_global is set only in onStart, so a size reported before that is kept in the fields
		// and applied on resume.
		if(m_global != null)
			m_global.setScreenSize(m_width, m_height, this);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Set here because onStart runs before onResume, so the background task always finds it.
		m_global = DolceGlobal.getInstance();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(m_timer != null)
			m_timer.cancel();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		Log.i("Splash", String.format("async on resume called | ts: %.3f", System.currentTimeMillis() / 1000.0));
		
		if((m_width != 0) && (m_height != 0) && (m_global != null))
			m_global.setScreenSize(m_width, m_height, this);
		
		m_splash.setImageDrawable(m_splashImage);
		m_splash2.setImageDrawable(m_splash2Image);
		
		// A retry from the error dialog calls onResume again; the flag lets it through only after
		// a failure cleared it.
		if(m_isInitializing)
			return;
		m_isInitializing = true;
		final Activity screen = this;
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... arg0)
			{
				Log.i("Splash", String.format("async background begin | ts: %.3f", System.currentTimeMillis() / 1000.0));
				// Runs off the UI thread and only writes the result flag; all view work waits for
				// onPostExecute.
				m_isBaseOK = m_global.Initialize(screen);
				Log.i("Splash", String.format("async background end | ts: %.3f", System.currentTimeMillis() / 1000.0));
				return null;
			}
			
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				
				Log.i("Splash", String.format("async post execute called | ts: %.3f", System.currentTimeMillis() / 1000.0));
				
				// Initialize applied the saved size, which may have come after the measured one.
				if((m_width != 0) && (m_height != 0))
					m_global.setScreenSize(m_width, m_height, screen);
				
				if(m_isBaseOK == false)
				{
					// Cleared so the retry button can start a new task.
					m_isInitializing = false;
					// A splash the user has already left shows no dialog.
					if(!isFinishing())
						showDialog(0);
				}
				else
				{
					// splashChanged and appSplash are read from ResGen after Initialize has
					// finished.
					if(ResGen.splashChanged)
						updateSplash();
					else
						pushNextView();
				}
			}
		}.execute();
	}
	
	public void updateSplash()
	{
		Log.i("Splash", String.format("update splash called | ts: %.3f", System.currentTimeMillis() / 1000.0));
		
		m_splash2Image = ResGen.appSplash;
		m_splash2.setImageDrawable(m_splash2Image);
		
		// A 500 ms decelerating fade from opaque to transparent; fillAfter keeps m_splash
		// invisible afterwards, so m_splash2 stays shown.
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f,0.0f);
		fadeOut.setDuration(500);
		fadeOut.setInterpolator(getApplicationContext(), android.R.anim.decelerate_interpolator);
		fadeOut.setFillAfter(true);
		fadeOut.setAnimationListener(new Animation.AnimationListener()
		{
			@Override 
			public void onAnimationEnd(Animation animation)
			{
				Log.i("Splash", String.format("animation end called | ts: %.3f", System.currentTimeMillis() / 1000.0));
				
				// Kept in a field so onDestroy can cancel the 3000 ms wait if the splash is
				// destroyed first.
				m_timer = new Timer();
				m_timer.schedule
				(
					new TimerTask()
					{
						@Override
						public void run()
						{
							// Runs on the Timer thread.
							pushNextView();
						}
					},
					3000
				);
			}

			@Override
			public void onAnimationRepeat(Animation animation){} 
			@Override
			public void onAnimationStart(Animation animation){}
		});
		
		m_splash.setAnimation(fadeOut);
        fadeOut.start();
	}
	
	public void pushNextView()
	{
		Log.i("Splash", String.format("push next view called | ts: %.3f", System.currentTimeMillis() / 1000.0));
		
		Intent newActivity;
		// An update takes priority over login, and login over the home screen.
		if(DolceGlobal.s_needsUpdate)
		{
			newActivity = new Intent(this.getApplication(), UpdateScreen.class);
			
			newActivity.putExtra("view-index", DolceGlobal.VIEWINDEX_HOME);
			newActivity.putExtra("data-url", DolceGlobal.s_updateURL);
		}
		else if(m_global.m_needsLogin == true)
		{
			newActivity = new Intent(this.getApplication(), LoginScreen.class);
			newActivity.putExtra("startedFromSplash", true);
		}
		else
		{
			newActivity = new Intent(this.getApplication(), HomeScreen.class);
			
			newActivity.putExtra("view-index", DolceGlobal.VIEWINDEX_HOME);
			newActivity.putExtra("data-url", DolceGlobal.s_homeURL);
		}
		
		startActivity(newActivity);
		
		// Finishing removes the splash, so going back from the next screen does not return to it.
		finish();
	}
	
	/**
	 * Only dialog id 0 is shown, after a failed initialization.
	 */
	public Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Eroare");
		builder.setMessage("Comunicarea cu serverul a esuat.");
		
		final SplashScreen screen = this;
		builder.setPositiveButton("Reincarca", new Dialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Calls onResume directly to rerun initialization, which starts a new task because
				// m_isInitializing was cleared on failure.
				screen.onResume();
			}
		});
		
		builder.setNeutralButton("Inapoi", new Dialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Closes the splash without opening another screen.
				screen.finish();
			}
		});
		
		return builder.create();
    }
}
