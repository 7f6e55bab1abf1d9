/*
 * Supplies image cells to a gallery: each position maps to a URL whose image ImageLoader fetches
 * and hands back through ImageReady. Views are reused through a table keyed by position modulo
 * m_maxCacheSize and held by weak references, so a slot empties once its view is collected. In
 * infinite mode getCount reports Integer.MAX_VALUE and positions wrap modulo the real URL count.
 * CoverFlow.setAspect sets the cache size and setAdapter pushes the cell size before binding,
 * while padding in setImageURLs uses whatever cache size is current when it runs.
 */
package ro.garnerio.android.commonlibrary.coverflow;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import ro.garnerio.android.commonlibrary.images.ImageLoader;

public class SimpleCoverFlowImageAdapter extends BaseAdapter implements ImageLoader.ImageLoaderDelegate
{
	public String[]			imageURLs;
	public static final int	FAKE_COUNT	= Integer.MAX_VALUE;
	protected int			m_actualCount;
	private int				m_correctionLength;
	protected int			m_maxCacheSize	= 4;
	protected float			m_width			= 0;
	protected float			m_height		= 0;
	protected boolean		m_isInfinite;
	private boolean			m_setAntiAliasOnBitmaps	= false;
	protected final SparseArray<WeakReference<ImageView>> m_cache = new SparseArray<WeakReference<ImageView>>();
	private static final String TAG = SimpleCoverFlowImageAdapter.class.getSimpleName();
	protected int m_cellBackgroundResId;

	public static interface Delegate
	{
		void cellDidLoad(View v, int position, SimpleCoverFlowImageAdapter adapter);
	}

	public Delegate delegate;

	protected SimpleCoverFlowImageAdapter()
	{
	}

	public SimpleCoverFlowImageAdapter(String[] imageNames, boolean isInfinite, int cellBackgroundResId)
	{
		m_isInfinite = isInfinite;
		setImageURLs(imageNames, true);
		this.delegate = null;
		m_cellBackgroundResId = cellBackgroundResId;
	}

	public void setImageURLs(String[] imageURLs, boolean calledFromInitializer)
	{
		if (imageURLs == null)
		{
			imageURLs = new String[0];
		}
		m_actualCount = imageURLs.length;

		// Pads the list so it holds at least m_maxCacheSize - 1 entries. With a cache size of 4
		// and 2 URLs the correction is 1, giving 3 entries with the last one empty. With 3 URLs it
		// is 0, and the list is copied unpadded. With 5 URLs it is -2, so the array is kept as
		// given and the correction is reset to 0.
		m_correctionLength = m_maxCacheSize - 1 - m_actualCount;
		if (m_correctionLength >= 0)
		{
			Log.i(TAG, "Length correction needed: " + m_correctionLength);
			// pad with empty URLs; correct length is actualCount + correctionLength
			this.imageURLs = new String[m_actualCount + m_correctionLength];

			for (int i = 0; i < (m_actualCount + m_correctionLength); i++)
			{
				this.imageURLs[i] = i < m_actualCount ? imageURLs[i] : "";
			}

			// From here on the count includes the empty padding cells, so getCount and the
			// wraparound in getView treat them as real positions.
			m_actualCount += m_correctionLength;
		}
		else
		{
			Log.i(TAG, "No length correction needed, actualCount=" + m_actualCount + " maxCacheSize=" + m_maxCacheSize);
			m_correctionLength = 0;
			this.imageURLs = imageURLs;
		}

		// The constructor passes true because no view is observing the adapter yet.
		if (!calledFromInitializer)
		{
			this.notifyDataSetChanged();
		}
	}

	public void setMaxCacheSize(int newSize)
	{
		Log.i(TAG, "setMAxCacheSize=" + newSize);
		m_maxCacheSize = newSize;
	}

	public boolean isInfinite()
	{
		return m_isInfinite;
	}

	public int getCorrectionLength()
	{
		return m_correctionLength;
	}

	public void setImageURLs(String[] imageURLs)
	{
		setImageURLs(imageURLs, false);
	}

	public synchronized void setWidth(float width)
	{
		this.m_width = width;
	}

	public synchronized void setHeight(float height)
	{
		this.m_height = height;
	}

	/**
	 * Sets whether anti-aliasing is turned on for the bitmaps shown in the
	 * cells.
	 * 
	 * @param value true to enable anti-aliasing
	 */
	public void setAntiAliasOnBitmaps(boolean value)
	{
		m_setAntiAliasOnBitmaps = value;
	}

	public Object getItem(int position)
	{
		return null;
	}

	public final synchronized long getItemId(int position)
	{
		return position;
	}

	public int getCount()
	{
		return m_isInfinite ? FAKE_COUNT : m_actualCount;
	}

	protected void setView(View convertView, int position)
	{
		// Nothing is loaded or reported to the delegate when the array is empty.
		if (imageURLs.length != 0)
		{
			ImageLoader.Load(convertView, imageURLs[position], position, true, this);

			if (delegate != null)
				delegate.cellDidLoad(convertView, position, this);
		}
	}

	protected final ImageView tryGetCachedView(int position)
	{
		// Positions that differ by a multiple of the cache size share a slot. With size 4,
		// positions 1 and 5 both map to slot 1, so position 5 reuses the view built for position
		// 1.
		WeakReference<ImageView> ref = m_cache.get(position % m_maxCacheSize);

		if (ref != null)
		{
			ImageView imageView = ref.get();

			if (imageView != null)
				return imageView;
			else
				m_cache.remove(position % m_maxCacheSize);
		}

		return null;
	}

	public synchronized View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView = tryGetCachedView(position);

		if (imageView == null)
		{
			imageView = new ImageView(parent.getContext());

			imageView.setBackgroundResource(m_cellBackgroundResId);
			imageView.setPadding(3, 3, 3, 3);
			imageView.setLayoutParams(new Gallery.LayoutParams((int) m_width, (int) m_height));
			// Weak references let the cache drop a view once nothing else holds it.
			m_cache.append(position % m_maxCacheSize, new WeakReference<ImageView>(imageView));

			if (m_cache.size() > this.getCount())
				Log.e(TAG, "Check memory management!");
		}
		else
		{
			// Clearing the recycled view stops the previous position's image from showing until
			// the new load completes.
			imageView.setImageDrawable(null);
		}

		if (m_isInfinite)
			setView(imageView, m_actualCount == 0 ? 0 : (position % m_actualCount));
		else
			setView(imageView, position);

		return imageView;
	}

	public void ImageReady(View v, String k, int idx, Drawable d, boolean isGarbage)
	{
		// Results flagged as garbage are ignored and leave the view unchanged.
		if (!isGarbage)
		{
			if (m_setAntiAliasOnBitmaps && d instanceof BitmapDrawable)
			{
				((BitmapDrawable) d).setAntiAlias(true);
			}
			if (v instanceof ImageView)
			{
				((ImageView) v).setImageDrawable(d);
			}
			else
			{
				// A view that is not an ImageView gets the image as its background.
				if (v != null)
					v.setBackgroundDrawable(d);
			}
		}
	}

	/**
	 * The three-view and pair callbacks from ImageLoaderDelegate do nothing in this adapter.
	 */
	@Override
	public void ImageReady(View v, View v2, View v3, String k, int idx, Drawable d, boolean isGarbage)
	{
	}

	@Override
	public void ImagePairReady(View v1, View v2, View v3, View v4, String k1, String k2, int idx, Drawable d1,
			Drawable d2, boolean isGarbage1, boolean isGarbage2)
	{
	}
}
