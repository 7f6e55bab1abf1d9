/*
 * Keeps a record of the image views filled through LoadImage, in two sets, and refreshes them as
 * the fragment starts and stops. Views loaded as persistent go in m_reloadImages and are requested
 * again from ImageLoader on every onStart. Views loaded as transient go in m_forgetImages and are
 * only blanked. onStop sets every tracked view's drawable to null. onCreate must run before
 * LoadImage because it creates both sets. Entries match by view identity, so a view never appears
 * twice.
 */
package ro.garnerio.android.commonlibrary.images;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.HashSet;

 // onStart|onStop image reloading manager

  public class ImageManagedFragment extends Fragment {
    
    static ImageLoader.ImageLoaderDelegate s_imageLoaderObj = new ImageLoader.ImageLoaderDelegate() {

	@Override
	public void ImageReady(View v, String resURL, int localID, Drawable d,
		boolean forGarbageOnly) {
	    // A missing drawable or a delivery meant only for garbage changes nothing on screen.
	    if (d == null || forGarbageOnly) return;
	    ImageView iv = (ImageView) v;
	    // Every view this class passes to ImageLoader is an ImageView, so the cast holds.
	    iv.setImageDrawable(d);
	}

	public void ImageReady(View ov, View v, View vRefl, String resURL, int localID, Drawable d, boolean forGarbageOnly) {}

	@Override public void ImagePairReady(View v1, View v2, View vMain, View vMainRefl, String resURL, String resURLRefl, int localID, Drawable img, Drawable imgRefl, boolean forGarbage1, boolean forGarbage2) {}
    };

    @Override
    public void onCreate(Bundle bundle) {
	super.onCreate(bundle);
	// Both sets exist only from here on.
	m_reloadImages = new HashSet<ImageManagedFragment.IVEntry>();
	m_forgetImages = new HashSet<ImageManagedFragment.IVEntry>();
    };


    @Override
    public void onStart() {
	super.onStart();
	    
	Log.i("ImageManagedFragment", "onStart | reloading "+m_reloadImages.size()+" images.");
	for (IVEntry en : m_reloadImages) {
	    // Transient entries get no reload, so their views remain empty after onStop until loaded
	    // again.
	    ImageLoader.Load(en.iv, en.url, 0, true, s_imageLoaderObj);
	}
	
    }

    @Override
    public void onStop() {
	super.onStop();
	Log.i("ImageManagedFragment", "onStop | unloading "+m_reloadImages.size()+"(r) + "+m_forgetImages.size()+"(f) images.");
	for (IVEntry en : m_reloadImages) {
	    en.iv.setImageDrawable(null);
	}
	for (IVEntry en : m_forgetImages) {
	    en.iv.setImageDrawable(null);
	}
    }
	
    protected void LoadImage(ImageView iv, String url, boolean persistent) {
	// A view's newer URL takes the place of its older one.
	IVEntry entry = new IVEntry(iv, url);
	// Removal matches on the view alone, so the older URL for this view is dropped from whichever
	// set held it.
	m_reloadImages.remove(entry);
	m_forgetImages.remove(entry);
	if (persistent)
	    m_reloadImages.add(entry);
	else 
	    m_forgetImages.add(entry);
	ImageLoader.Load(iv, url, 0, true, s_imageLoaderObj);
    }
    
    private class IVEntry {
	public ImageView iv;
	public String url;
	
	public IVEntry(ImageView imageView, String imageURL) {
	    iv = imageView;
	    url = imageURL;
	}
	
	// An entry stands for its view.
	@Override
	public boolean equals(Object o) {
	    return o instanceof IVEntry && ((IVEntry) o).iv == iv;
	}
	
	@Override
	public int hashCode() {
	    // Identity hash agrees with the == test in equals.
	    return System.identityHashCode(iv);
	}
    }
    
    private HashSet<IVEntry> m_reloadImages;
    private HashSet<IVEntry> m_forgetImages;
	
}
