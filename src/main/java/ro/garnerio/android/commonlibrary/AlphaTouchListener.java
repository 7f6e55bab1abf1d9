/*
 * Dims a view while it is pressed and calls the subclass's onClick when the finger lifts. The
 * static apiLevel picks the method: from Honeycomb up the view's alpha is halved, and below it a
 * translucent black background is painted. A cancel restores the view without a click.
 */
package ro.garnerio.android.commonlibrary;

import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

public abstract class AlphaTouchListener implements View.OnTouchListener
{
	/**
	 * Defaults to Honeycomb, so the alpha path is used unless SetApiLevel is given a lower level;
	 * the value is shared by every listener.
	 */
	private static int	apiLevel							= Build.VERSION_CODES.HONEYCOMB;

	public class setAlphaHelper
	{
		public void setAlpha( View v, float f )
		{
			v.setAlpha( f );
		}
	};

	public static final int	s_halfTransparent				= Color.parseColor( "#77000000" );

	public static void SetApiLevel( int value )
	{
		apiLevel = value;
	}

	public abstract void onClick();

	@Override
	public boolean onTouch( View v, MotionEvent event )
	{
		if( apiLevel >= Build.VERSION_CODES.HONEYCOMB )
		{
			if( event.getAction() == MotionEvent.ACTION_DOWN )
			{
				setAlphaHelper helper = this.new setAlphaHelper();
				helper.setAlpha( v, 0.5f );
			}
			else if( event.getAction() == MotionEvent.ACTION_UP )
			{
				setAlphaHelper helper = this.new setAlphaHelper();
				helper.setAlpha( v, 1 );

				onClick();
				return true;
			}
			else if( event.getAction() == MotionEvent.ACTION_CANCEL )
			{
				setAlphaHelper helper = this.new setAlphaHelper();
				helper.setAlpha( v, 1 );
			}
		}
		else
		{
			if( event.getAction() == MotionEvent.ACTION_DOWN )
			{
				v.setBackgroundColor( s_halfTransparent );
			}
			else if( event.getAction() == MotionEvent.ACTION_UP )
			{
				v.setBackgroundColor( Color.TRANSPARENT );

				onClick();
				return true;
			}
			else if( event.getAction() == MotionEvent.ACTION_CANCEL )
			{
				v.setBackgroundColor( Color.TRANSPARENT );
			}
		}
		// Only ACTION_UP consumes the event; down, cancel and any other action return false.
		return false;
	}
}
