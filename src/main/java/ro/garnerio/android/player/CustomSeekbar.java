/*
 * Extends SeekBar to notify a listener after a left or right D-pad key has actually moved the
 * progress, with the bar itself passed back.
 */
package ro.garnerio.android.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

/**
 * SeekBar that tells its listener when a key has moved it, since the platform reports no tracking
 * for keyed seeks.
 */
public class CustomSeekbar extends SeekBar
{
	public interface CustomKeyListener
	{
		void onKeyedSeek(CustomSeekbar custom);
	}

	private CustomKeyListener m_listener;

	public CustomSeekbar(Context context)
	{
		super(context);
	}

	public CustomSeekbar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomSeekbar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setCustomKeyListener(CustomKeyListener listener)
	{
		m_listener = listener;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Progress is compared before and after the platform handles the key, so keys that leave
		// it unchanged, such as at either end, send nothing.
		int before = getProgress();
		boolean handled = super.onKeyDown(keyCode, event);
		if(m_listener != null && getProgress() != before && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT))
		{
			m_listener.onKeyedSeek(this);
		}
		return handled;
	}
}
