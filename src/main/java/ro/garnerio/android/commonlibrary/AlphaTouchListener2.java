/*
 * Fades a view's image to about half opacity (alpha 128 of 255) while pressed and calls onClick on
 * release. An ImageButton has its foreground drawable faded and other views their background;
 * without a drawable nothing changes and onClick is not called.
 */
package ro.garnerio.android.commonlibrary;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public abstract class AlphaTouchListener2 implements View.OnTouchListener {
    public abstract void onClick();
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Drawable image = null;
        if (v instanceof ImageButton)
            image = ((ImageButton) v).getDrawable();
        else 
            image = v.getBackground();

        if (image != null) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                image.setAlpha(128);
                break;
             }
            case MotionEvent.ACTION_UP: {
                image.setAlpha(255);
                onClick();
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                image.setAlpha(255);
                break;
            }
            }
        } 
        // Every event is reported as consumed, even when there was no drawable.
        return true;
    }
}
