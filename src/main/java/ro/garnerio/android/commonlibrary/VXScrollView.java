/*
 * Extends the platform ScrollView so that every scroll position change is passed on to one
 * listener, with the view itself and both the new and old offsets.
 */
package ro.garnerio.android.commonlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each scroll change to its listener.
 */
public class VXScrollView extends ScrollView {

    public interface VXScrollViewListener {
        void onScrollChanged(VXScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    private VXScrollViewListener m_listener = null;

    public VXScrollView(Context context) {
        super(context);
    }

    public VXScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VXScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(VXScrollViewListener listener) {
        m_listener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // The listener is null until set, so scrolls before setScrollViewListener are not
        // reported.
        if (m_listener != null) {
            m_listener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
