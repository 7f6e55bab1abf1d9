package ro.garnerio.android.commonlibrary;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Invisible view over the whole content area that reports its size to a listener, so that the
 * usable screen size is known once the window is laid out.
 */
public class DecoyView extends View {

    public interface DecoyViewListener {
        void onDecoyViewSizeChanged(int newWidth, int newHeight);
    }

    private DecoyViewListener m_listener;

    public DecoyView(Context context, DecoyViewListener listener) {
        super(context);
        m_listener = listener;
        setClickable(false);
        setFocusable(false);
    }

    public static DecoyView CreateAndAddDecoyView(Activity activity, DecoyViewListener listener) {
        DecoyView view = new DecoyView(activity, listener);
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (m_listener != null) {
            m_listener.onDecoyViewSizeChanged(w, h);
        }
    }
}
