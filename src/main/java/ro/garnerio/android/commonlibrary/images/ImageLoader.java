/*
 * Downloads images from URLs on a pool of ten worker threads, keeps them in a two-generation cache
 * of soft references, and reports each result to a delegate through a Handler. The public Load and
 * LoadPair calls go through load, which answers empty URLs and cache hits at once; otherwise
 * tryRequestDownload records the URL as the latest request for its view and submits a
 * LoadImageTask. The task takes a per-URL lock, checks the cache again, downloads, and checks
 * before and after the download whether its view still wants that URL, delivering null if not. The
 * Handler is created by the first load call, so that first call must run on a thread with a
 * Looper, and results are then posted back to that thread.
 */
package ro.garnerio.android.commonlibrary.images;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import ro.garnerio.android.commonlibrary.common.Common;

@SuppressWarnings("deprecation")
public class ImageLoader
{
	// ****** CONSTANTS ****** //
	private static final String TAG = "ImageLoader";
	/**
	 * Byte limit for the new cache generation; when its estimated size reaches 6*1024*1024 =
	 * 6291456 bytes, clearCache swaps the generations.
	 */
	public static final int CACHE_SIZE = 6*1024*1024;  // 6 MB
	
	/**
	 * Selects the five-argument ImageReady callback; DELEGATE_PARENT selects the seven-argument
	 * one that also carries the parent and reflection views.
	 */
	private static final int DELEGATE_SIMPLE = 0;
	private static final int DELEGATE_PARENT = 1;
	
	
	public interface ImageLoaderDelegate
	{
		void ImageReady(View view, String url, int index, Drawable image, boolean isGarbage);
		void ImageReady(View view, View parent, View reflection, String url, int index, Drawable image, boolean isGarbage);
		void ImagePairReady(View view1, View view2, View parent, View reflection, String url1, String url2, int index, Drawable image1, Drawable image2, boolean isGarbage1, boolean isGarbage2);
	}
	

	
	/**
	 * One lock per URL, so tasks for the same URL download it one after another and the later ones
	 * find it in the cache. Keys are weak, so an entry can vanish once its key string is
	 * unreachable, and getLockForUri then makes a new lock.
	 */
	private static final Map<String, ReentrantLock> s_uriLocks = new WeakHashMap<String, ReentrantLock>();
	
	/**
	 * Maps a view id to the URL most recently requested for that view; tasks compare against it to
	 * decide whether their result is still wanted.
	 */
	@SuppressLint("UseSparseArrays")
	private static final Map<Integer, String> s_currentRequests = Collections.synchronizedMap(new HashMap<Integer, String>());
	
	/**
	 * Makes new requests skip the age check, so tasks that are no longer the latest for their view still deliver their image
	 */
	public static boolean s_skipAgeCheck = false;
	
	
	/**
	 * Chooses which createFromResourceStream overload is used, since only the newer one accepts
	 * decode options.
	 */
	private static interface VersionDependentDownloader
	{
		Drawable createFromResourceStream(Resources res, TypedValue value, InputStream is, String srcName, BitmapFactory.Options opts);
	}
	
	private static class EclairDownloader implements VersionDependentDownloader
	{
		@Override
		public Drawable createFromResourceStream(Resources res, TypedValue value, InputStream is, String srcName, BitmapFactory.Options opts)
		{
			return BitmapDrawable.createFromResourceStream(res, value, is, srcName, opts);
		}
	}
	
	/**
	 * Drops opts, so s_opts.inScaled has no effect on this path.
	 */
	private static class PreEclairDownloader implements VersionDependentDownloader
	{
		@Override
		public Drawable createFromResourceStream(Resources res, TypedValue value, InputStream is, String srcName, BitmapFactory.Options opts)
		{
			return BitmapDrawable.createFromResourceStream(res, value, is, srcName);
		}
	}
	
	/**
	 * Holds one request: its target view, URL and delegate, plus the age that checkTaskIsActual
	 * sets when the request goes stale.
	 */
	static class Requester
	{
		final View view;
		final String url;
		final int delegateType;
		final int id;
		final int index;
		final ImageLoaderDelegate delegate;
		public static final int AGE_NORMAL = 0;
		public static final int AGE_OLD = 1;
		public static final int AGE_TOO_OLD = 2;
		final View parent;
		final View reflection;
		public int age = AGE_NORMAL;
		/**
		 * Copied when the request is built, so changing s_skipAgeCheck later leaves already queued
		 * requests unaffected.
		 */
		public boolean skipAgeCheck = ImageLoader.s_skipAgeCheck;
		
		Requester(View v, String url, ImageLoaderDelegate d, int index, View parent, View reflection, int delegateType)
		{
			// A null URL becomes an empty string so the compareTo calls in the task and in
			// tryRequestDownload never run on null.
			this.url = (url != null) ? url : "";
			this.delegateType = delegateType;
			delegate = d;
			view = v;
			this.parent = parent;
			this.reflection = reflection;
			this.index = index;
			this.id = getIdForView(view);
		}
		
		/**
		 * Posts the result to the Handler thread. A normal request passes the image; AGE_OLD
		 * passes null with isGarbage false; AGE_TOO_OLD passes null with isGarbage true.
		 */
		public void tryNotifyDelegate(final Drawable image)
		{
			if (delegate == null || m_handler == null) return;
			
			final Drawable drawable = (age == Requester.AGE_NORMAL) ? image : null;
			
			m_handler.post
			(
				new Runnable()
				{
					public void run()
					{
						if (delegateType == DELEGATE_PARENT)
						{
							delegate.ImageReady(view, parent, reflection, url, index, drawable, age == Requester.AGE_TOO_OLD);
						}
						else
						{
							delegate.ImageReady(view, url, index, drawable, age == Requester.AGE_TOO_OLD);
						}
					} 	
				}
			);
		}
	}
	
	
	
	/**
	 * Runs one request on a worker thread; the finally block always clears its pending entry if
	 * still its own, releases the URL lock and notifies the delegate.
	 */
	final static class LoadImageTask implements Runnable
	{
		Requester requester;
		boolean useCache;
		
		LoadImageTask(Requester r, boolean useCache)
		{
			requester = r;
			this.useCache = useCache;
		}
		
		@Override
		public void run()
		{
			ReentrantLock uriLock = getLockForUri(requester.url);
			// The timestamp is taken only when another task already holds the lock, so the wait is
			// logged only when there was one.
			long ts = 0;
			if (uriLock.isLocked())
			{
				ts = System.currentTimeMillis();
			}
			uriLock.lock();

			if (ts > 0)
			{
				long waited = System.currentTimeMillis() - ts;
				Log.i(TAG, Thread.currentThread().getId() + "waited: " + (waited) + " for url=" + requester.url);
			}
			
			
			Drawable result = null;

			
			try
			{
				// Checked before any network work, so a view that has since asked for another URL
				// costs no download.
				checkTaskIsActual();
				
				if (useCache)
				{
					// Looked up again after taking the lock: a task that waited behind another
					// task for the same URL finds the drawable that task cached.
					result = getCachedDrawable(requester.url);
					if (result == null)
					{
						result = DownloadImage(requester.url, requester.view.getContext().getResources());
						tryAddToCache(requester.url, result);
					}
					else
					{
						Log.i("ImageLoader", "after waiting, drawable was found in cache.");
					}
				}
				else
				{
					result = DownloadImage(requester.url, requester.view.getContext().getResources());
				}
				
				// The view may have moved on during the download; a stale result is then thrown
				// away in the catch below.
				checkTaskIsActual();
			}
			catch (TaskEligibleException e)
			{
				Log.i(TAG, "Failed to load image from url: " + requester.url + " reason: " + e.getMessage() + " for " + requester.id);
				result = null;
			}
			catch (Throwable e)
			{
				// Any other failure is only logged; the delegate still gets whatever result holds
				// at that point.
				Log.w(TAG, "Failed to load image from url: " + requester.url + " reason: " + e.getMessage() + " for " + requester.id);
			}
			finally
			{
				// Removes the entry only if it is absent or still this request's URL, so a newer
				// URL for the same view is kept. Example: view 42 asks for A then B; task A sees
				// B, becomes AGE_OLD, delivers null and leaves B in the map.
				synchronized (s_currentRequests)
				{
					String currentURL = s_currentRequests.get(requester.id);
					if (currentURL == null || currentURL.compareTo(requester.url) == 0)
					{
						s_currentRequests.remove(requester.id);
					}
				}
				
				uriLock.unlock();
				requester.tryNotifyDelegate(result);
			}
		}

		/**
		 * A missing entry means the view's request was already settled, for example by a cache hit
		 * in load, and marks the task AGE_TOO_OLD; a different URL marks it AGE_OLD.
		 */
		private void checkTaskIsActual() throws TaskEligibleException
		{
			// check if this is the last request for the given view and we should bother to load this image
			String currentUrlForView = s_currentRequests.get(requester.id);
			if (!requester.skipAgeCheck && (currentUrlForView == null || requester.url.compareTo(currentUrlForView) != 0))
			{
				// the requested image is not the last one submitted for download, so we mark it as too old or old
				requester.age = (currentUrlForView == null) ? Requester.AGE_TOO_OLD : Requester.AGE_OLD;
				throw new TaskEligibleException("Task is old (" + ((currentUrlForView == null) ? "current url is null" : "current url is different") + ")");
			}
		}
		
		class TaskEligibleException extends Exception
		{
			private static final long serialVersionUID = 1L;
			
			public TaskEligibleException(String message)
			{
				super(message);
			}
		}
	}
	
	final static int maxAppMemory = (int)Runtime.getRuntime().maxMemory();
	/**
	 * Additions go into m_cacheNew; m_cacheOld holds the previous generation, still searched until
	 * the next swap. The sizes are byte estimates from getBytes.
	 */
	private static Map<String, CacheEntry> m_cacheNew = Collections.synchronizedMap(new HashMap<String, CacheEntry>());
	private static Map<String, CacheEntry> m_cacheOld = Collections.synchronizedMap(new HashMap<String, CacheEntry>());
	private static int m_cacheNewSize = 0;
	private static int m_cacheOldSize = 0;
	
	private static ExecutorService m_threader = Executors.newFixedThreadPool(10);
	private static Handler m_handler = null;
	
	/**
	 * Scaling to the device density applies only through the Eclair path, which passes these
	 * options.
	 */
	static BitmapFactory.Options s_opts = new BitmapFactory.Options();
	static
	{
		// downloaded images are scaled to the device density
		s_opts.inScaled = true;
	}
	
	
	private static VersionDependentDownloader s_versionDependentDownloader;

	static
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
		{
			s_versionDependentDownloader = new EclairDownloader();
		}
		else
		{
			s_versionDependentDownloader = new PreEclairDownloader();
		}
	}
	
	/**
	 * Opens the URL and decodes through the version-specific path; on a non-memory failure it
	 * reopens the stream and decodes once more without resources or options. On OutOfMemoryError
	 * it calls clearCache, which only swaps if the new generation is already at CACHE_SIZE, and
	 * returns null.
	 */
	public static Drawable DownloadImage(String url, Resources res)
	{
		Drawable d = null;
		try
		{
			InputStream in = new URL(url).openStream();
			try
			{
				d = s_versionDependentDownloader.createFromResourceStream(res, null, in, "image", s_opts);
			}
			finally
			{
				in.close();
			}
		}
		catch(Throwable e)
		{
			if (e instanceof OutOfMemoryError)
			{
				Log.i("ImageLoader", "Not enaugh memory for images. Will clear cache and cancel current request this time");
				clearCache();
				d = null;
			}
			else
			{
				Log.i(TAG, "Try again after createFromResourceStream failed with: " + e.getMessage());
				try
				{
					InputStream in = new URL(url).openStream();
					try
					{
						d = BitmapDrawable.createFromStream(in, "image");
					}
					finally
					{
						in.close();
					}
				} catch (Throwable e1)
				{
					if (e1 instanceof OutOfMemoryError)
					{
						Log.i("ImageLoader", "Not enaugh memory for images.Will clear cache and cancel current request this time");
						clearCache();
						d = null;
					}
					else
					{
						Log.i(TAG, "createFromStream failed with: " + e1.getMessage());
					}
				}
			}
		}
		
		return d;
	}
	
	public static void Load(View v, String url, int viewIndex, boolean useCache, ImageLoaderDelegate d)
	{
		load(v, null, null, url, viewIndex, useCache, d, DELEGATE_SIMPLE);
	}
	
	public static void Load(View v, View parent, View reflection,  String url, int viewIndex, boolean useCache, ImageLoaderDelegate d)
	{
		load(v, parent, reflection, url, viewIndex, useCache, d, DELEGATE_PARENT);
	}
	
	public static void LoadPair(View v1, View v2, View parent, View reflection, String url1, String url2, int viewIndex, boolean useCache, ImageLoaderDelegate d)
	{
		TwoStepDelegate internalDelegate = new TwoStepDelegate(v1, v2, parent, reflection, url1, url2, viewIndex, d);
		// The inner indexes 1 and 2 tell TwoStepDelegate which image arrived, while the caller's
		// viewIndex is kept inside it; DELEGATE_SIMPLE is used because TwoStepDelegate only acts
		// on the five-argument callback.
		load(v1, parent, reflection, url1, TwoStepDelegate.INDEX_IMAGE_1, useCache, internalDelegate, DELEGATE_SIMPLE);
		load(v2, parent, reflection, url2, TwoStepDelegate.INDEX_IMAGE_2, useCache, internalDelegate, DELEGATE_SIMPLE);
	}
	
	/**
	 * Empty URLs and cache hits call the delegate synchronously on the caller's thread; all other
	 * cases go to a worker thread.
	 */
	private static void load(View v, View parent, View reflection, String url, int viewIndex, boolean useCache, ImageLoaderDelegate d, int delegateType)
	{
		if (m_handler == null)
		{
			m_handler = new Handler();
		}

		if (Common.stringIsEmpty(url))
		{
			if(d != null)
			{
				if (delegateType == DELEGATE_PARENT)
				{
					d.ImageReady(v, parent, reflection, url, viewIndex, null, false);
				}
				else
				{
					d.ImageReady(v, url, viewIndex, null, false);
				}
			}
		}
		else if (useCache)
		{
			Drawable d1 = getCachedDrawable(url);
			if(d1 != null)
			{
				if(d != null)
				{
					if (delegateType == DELEGATE_PARENT)
					{
						d.ImageReady(v, parent, reflection, url, viewIndex, d1, false);
					}
					else
					{
						d.ImageReady(v, url, viewIndex, d1, false);
					}
				}
				// Dropping the view's pending entry makes any task still running for this view see
				// no entry, mark itself AGE_TOO_OLD and deliver null as garbage.
				int reqId = getIdForView(v);
				s_currentRequests.remove(reqId);
			}
			else
			{
				tryRequestDownload( new Requester(v, url, d, viewIndex, parent, reflection, delegateType), useCache);
			}
		}
		else
		{
			tryRequestDownload( new Requester(v, url, d, viewIndex, parent, reflection, delegateType), useCache);
		}
	}

	
	
	/**
	 * put returns the view's previous URL. If it equals this non-empty URL, a task for the same
	 * view and URL is already pending, so no second task starts and the delegate gets null at
	 * once.
	 */
	private static void tryRequestDownload(Requester requester, boolean useCache)
	{
		boolean isHungryView = false;
		String oldUrl = s_currentRequests.put(requester.id, requester.url);
		if ( oldUrl != null)
		{
			if ( oldUrl.compareTo(requester.url) == 0 && oldUrl.length() > 0 && requester.url.length() > 0)
			{
				isHungryView = true;
				Log.w("ImageLoaderRQ", "Hungry view ignored. Url=" + oldUrl + " id=" + requester.id);
			}
			else
			{
				Log.i("ImageLoaderRQ", "override task for id=" + requester.id + " with " + requester.url);
			}
		}
		
		if (!isHungryView)
		{
			m_threader.submit(new LoadImageTask(requester, useCache));
		}
		else
		{
			requester.tryNotifyDelegate(null);
		}
	}
	
	/**
	 * Views are keyed by hashCode; every null view shares id 0.
	 */
	private static int getIdForView(View v)
	{
		if(v != null)
			return v.hashCode();
		else
			return 0;
	}
	
	/**
	 * Acts only when the new generation has reached CACHE_SIZE: discards the old generation,
	 * detaching drawable callbacks, promotes the new one to old and starts an empty new one.
	 * Example: new at 6.1 MB, old at 5 MB gives old 6.1 MB and new 0.
	 */
	private static synchronized void clearCache()
	{
		if(m_cacheNewSize >= CACHE_SIZE)
		{
			for(Map.Entry<String, CacheEntry> e: m_cacheOld.entrySet())
			{
				if(e.getValue().getDrawable() != null)
					e.getValue().getDrawable().setCallback(null);
			}
			m_cacheOld.clear();

			m_cacheOld = m_cacheNew;
			m_cacheNew = new HashMap<String, CacheEntry>();
			m_cacheOldSize = m_cacheNewSize;
			m_cacheNewSize = 0;
			
			Log.i(TAG, "swapped caches");
		}
	}
	
	/**
	 * A null drawable adds nothing, but the size check still runs.
	 */
	private static synchronized void tryAddToCache(String url, Drawable d)
	{
		int newDrawableSize = 0;
		if(d != null)
		{
			CacheEntry entry = new CacheEntry(d);
			m_cacheNew.put(url, entry);
			newDrawableSize += getBytes(d);
			m_cacheNewSize += newDrawableSize;
			Log.v("ImageLoader", String.format("added drawable | new-cache size: %.2f (items: %d) | old-cache size: %.2f (items: %d)", m_cacheNewSize/1024.0, m_cacheNew.size(), m_cacheOldSize/1024.0, m_cacheOld.size()) + "\n url=" + url);
		}
		
		if(m_cacheNewSize >= CACHE_SIZE)
		{
			clearCache();
		}
	}
	
	/**
	 * Searches the new generation first, then the old; entries whose drawable was reclaimed are
	 * removed and their recorded size subtracted. Hits in the old generation stay there.
	 */
	private static synchronized Drawable getCachedDrawable(String url)
	{
		Drawable d = null;
		if(m_cacheNew.containsKey(url))
		{
			CacheEntry entry = m_cacheNew.get(url);
			d = entry.getDrawable();
			if(d == null)
			{
				m_cacheNew.remove(url);
				m_cacheNewSize -= entry.getLastKnownSize();
			}
		}
		
		if(d == null && m_cacheOld.containsKey(url))
		{
			CacheEntry entry = m_cacheOld.get(url);
			d = entry.getDrawable();
			if(d == null)
			{
				m_cacheOld.remove(url);
				m_cacheOldSize -= entry.getLastKnownSize();
			}
		}
		
		return d;
	}
	
	/**
	 * The soft reference lets the garbage collector reclaim the drawable under memory pressure;
	 * the last known size stays so the cache total can still be reduced afterwards.
	 */
	private static class CacheEntry
	{
		private SoftReference<Drawable> m_softRef = null;
		private int m_lastKnownSize = 0;
		
		public CacheEntry(Drawable d)
		{
			setDrawable(d);
		}
		
		public Drawable getDrawable()
		{
			Drawable d = null;
			if(m_softRef != null)
				d = m_softRef.get();
			return d;
		}
		
		public void setDrawable(Drawable d)
		{
			if(d == null)
			{
				m_softRef = null;
				m_lastKnownSize = 0;
			}
			else
			{
				m_softRef = new SoftReference<Drawable>(d);
				m_lastKnownSize = getBytes(d);
			}
		}
		
		public int getLastKnownSize()
		{
			return m_lastKnownSize;
		}
	}
	
	/**
	 * Synchronized so two threads asking for the same URL cannot each create their own lock.
	 */
	private static synchronized ReentrantLock getLockForUri(String uri)
	{
		ReentrantLock r = s_uriLocks.get(uri);
		if (r == null)
		{
			r = new ReentrantLock();
			s_uriLocks.put(uri, r);
		}
		
		return r;
	}
	
	/**
	 * Estimates memory use as width times height times bytes per pixel, e.g. 100x50 ARGB_8888
	 * gives 20000. Non-bitmap drawables with an intrinsic size count 4 bytes per pixel; -1 means
	 * no intrinsic size, and those or null give 0.
	 */
	static int getBytes(Drawable d)
	{
		if(d instanceof BitmapDrawable)
		{
			Bitmap b = ((BitmapDrawable)d).getBitmap();
			if(b != null)
			{
				int bpp = 1; // bytes per pixel
				Bitmap.Config c = b.getConfig();
				if(c == Bitmap.Config.ARGB_8888)
					bpp = 4;
				else if(c == Bitmap.Config.RGB_565)
					bpp = 2;
				else if(c == Bitmap.Config.ARGB_4444)
					bpp = 2;
				else if(c == Bitmap.Config.ALPHA_8)
					bpp = 1;
				return b.getWidth()*bpp * b.getHeight();
			}
		}
		else if (d != null && d.getIntrinsicHeight() != -1 && d.getIntrinsicWidth() != -1)
		{
			return d.getIntrinsicWidth() * 4 * d.getIntrinsicHeight();
		}
		
		return 0;
	}
	
	/**
	 * Collects the two results of LoadPair and forwards them together to the wrapped delegate once
	 * both have arrived, whatever their order.
	 */
	private static class TwoStepDelegate implements ImageLoaderDelegate
	{
		public static final int INDEX_IMAGE_1 = 1;
		public static final int INDEX_IMAGE_2 = 2;
		
		String url1;
		String url2;
		public Drawable drawable1;
		public Drawable drawable2;
		private boolean drawable1IsGarbage;
		private boolean drawable2IsGarbage;
		private boolean drawable1IsLoaded;
		private boolean drawable2IsLoaded;
		private View view1;
		private View view2;
		private View parent;
		private View reflection;
		private ImageLoaderDelegate wrappedDelegate;
		int wrappedIndex;
		
		public TwoStepDelegate(View v1, View v2, View parent, View reflection, String url1, String url2, int viewIndex, ImageLoaderDelegate wrappedDelegate)
		{
			this.wrappedDelegate = wrappedDelegate;
			wrappedIndex = viewIndex;
			
			this.view1 = v1;
			this.view2 = v2;
			
			this.url1 = url1;
			this.url2 = url2;
			
			this.parent = parent;
			this.reflection = reflection;
			
		}
		
		@Override
		public void ImagePairReady(View view1, View view2, View parentView, View reflectionView, String url1, String url2, int index, Drawable image1, Drawable image2, boolean isGarbage1, boolean isGarbage2)
		{
		}
		
		@Override
		public void ImageReady(View view, View parentView, View reflectionView, String url, int index, Drawable image, boolean isGarbage)
		{
		}
		
		@Override
		public void ImageReady(View view, String url, int index, Drawable image, boolean isGarbage)
		{
			// Any index other than INDEX_IMAGE_1 is stored as the second image.
			if (index == INDEX_IMAGE_1)
			{
				this.drawable1 = image;
				this.drawable1IsLoaded = true;
				this.drawable1IsGarbage = isGarbage;
			}
			else
			{
				this.drawable2 = image;
				this.drawable2IsLoaded = true;
				this.drawable2IsGarbage = isGarbage;
			}
			
			if (this.drawable1IsLoaded && this.drawable2IsLoaded)
			{
				wrappedDelegate.ImagePairReady(this.view1, this.view2, this.parent, this.reflection, url1, url2, wrappedIndex, this.drawable1, this.drawable2, this.drawable1IsGarbage, this.drawable2IsGarbage);
			}
		}
	}
}
