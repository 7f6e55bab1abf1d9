/*
 * Wraps a BitmapDrawable's bitmap and records each instance by weak reference in a static set. A
 * timer prunes the set every five seconds, starting five seconds after the class loads, and swaps
 * in the rebuilt set only when it found cleared references.
 */
package ro.garnerio.android.commonlibrary.images;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class RCDrawable extends BitmapDrawable {
    private static HashSet<WeakReference<RCDrawable>> map = new HashSet<WeakReference<RCDrawable>>();
    private static HashSet<WeakReference<RCDrawable>> xmap;
    
    static {
	Timer tt = new Timer();
	TimerTask tt$ = new TimerTask() {
	    @Override public void run() {
		int c = 0;
		xmap = new HashSet<WeakReference<RCDrawable>>();
		for (WeakReference<RCDrawable> wd : map) {
		    if (wd.get() != null) xmap.add(wd); else ++c;
		}
		if (c != 0) map = xmap;
		Log.i("RCDrawable", "Map Count: "+map.size()+" | cleaned: "+c);
	    }
	};
	tt.schedule(tt$, 5000, 5000);
        
    };

    
    public RCDrawable(Drawable d) {
	// The argument must be a BitmapDrawable, or the cast throws.
	super(((BitmapDrawable) d).getBitmap());
	map.add(new WeakReference<RCDrawable>(this));
    }
    
}
