/*
 * Tracks every image view filled through LoadImage and splits them into two sets: a persistent set
 * that is reloaded on each start and a transient set that is only cleared. onStop clears the
 * drawable of every tracked view, and onStart asks ImageLoader again for the persistent ones only.
 * LoadImage must not run before onCreate, since onCreate creates both sets. Entries compare by
 * view identity, so each view keeps at most one entry and one URL across both sets. The shared
 * static delegate puts each delivered drawable into its view.
 */
package ro.garnerio.android.commonlibrary.images;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.HashSet;

 // onStart|onStop image reloading manager

  public class ImageManagedActivity extends Activity {
    
    static ImageLoader.ImageLoaderDelegate s_imageLoaderObj = new ImageLoader.ImageLoaderDelegate() {

	@Override
	public void ImageReady(View v, String resURL, int localID, Drawable d,
		boolean forGarbageOnly) {
	    // A null drawable or a garbage-only delivery leaves the view's current image untouched.
	    if (d == null || forGarbageOnly) return;
	    // The cast holds because this class hands ImageLoader only ImageViews.
	    ImageView iv = (ImageView) v;
	    iv.setImageDrawable(d);
	}

	public void ImageReady(View ov, View v, View vRefl, String resURL, int localID, Drawable d, boolean forGarbageOnly) {}

	@Override public void ImagePairReady(View v1, View v2, View vMain, View vMainRefl, String resURL, String resURLRefl, int localID, Drawable img, Drawable imgRefl, boolean forGarbage1, boolean forGarbage2) {}
    };

    @Override
    public void onCreate(Bundle bundle) {
	super.onCreate(bundle);
	// LoadImage before this point would hit null sets.
	m_reloadImages = new HashSet<ImageManagedActivity.IVEntry>();
	m_forgetImages = new HashSet<ImageManagedActivity.IVEntry>();
    };


    @Override
    public void onStart() {
	super.onStart();
	    
	Log.i("ImageManagedActivity", "onStart | reloading "+m_reloadImages.size()+" images.");
	for (IVEntry en : m_reloadImages) {
	    // Views in m_forgetImages are not reloaded here, so they stay blank after a restart until
	    // LoadImage runs for them again.
	    ImageLoader.Load(en.iv, en.url, 0, true, s_imageLoaderObj);
	}
	
    }

    @Override
    public void onStop() {
	super.onStop();
	Log.i("ImageManagedActivity", "onStop | unloading "+m_reloadImages.size()+"(r) + "+m_forgetImages.size()+"(f) images.");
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
	// Equality ignores the URL, so a view loaded first as transient and then as persistent moves
	// from m_forgetImages to m_reloadImages.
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
	    // Matches equals, which compares views with ==.
	    return System.identityHashCode(iv);
	}
    }
    
    private HashSet<IVEntry> m_reloadImages;
    private HashSet<IVEntry> m_forgetImages;
	
}
