/*
 * Provides the app's branded splash, header and logo images and color-tinted football graphics.
 * Init runs after DolceGlobal has parsed the branding. For each image, it reads the cached file
 * when the URL matches the one saved last run, and otherwise downloads the image and writes it to
 * the cache. Any failure falls back to the bundled drawable. getImage builds each tinted bitmap on
 * its first request and returns the same bitmap afterwards.
 */
package com.belvitor.android.dolce.phonelib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.commonlibrary.images.ImageBlender;
import ro.garnerio.android.commonlibrary.images.ImageLoader;

public class ResGen
{
	public static final int STANDINGS_INFO_BOX = 1;
	public static final int FOOTBALL_HEADER = 2;
	public static final int FOOTBALL_LIVE_OVERLAY = 3;
	
	public static BitmapDrawable appSplash, appHeader, appLogo;
	/**
	 * Set when the splash came from the cache or a download rather than the bundled resource.
	 */
	public static boolean splashChanged = false;
	
	/**
	 * inScaled = false keeps decoded bitmaps at their pixel size, without density scaling.
	 */
	public static BitmapFactory.Options s_opts;
	
	
	public static void Init(Activity self)
	{
		splashChanged = false;
		
		s_opts = new BitmapFactory.Options();
		s_opts.inScaled = false;
		
		// set up splash, header and logo images
		appSplash = DownloadAndCache(DolceGlobal.s_splashURL, DolceGlobal.s_splashURLStored, "splash.jpg", R.drawable.splash_image, self);
		appHeader = DownloadAndCache(DolceGlobal.s_headerURL, DolceGlobal.s_headerURLStored, "header.png", R.drawable.top_toolbar, self);
		appLogo   = DownloadAndCache(DolceGlobal.s_logoURL,   DolceGlobal.s_logoURLStored,   "logo.png",    R.drawable.logo,        self);
	}
	
	private static BitmapDrawable DownloadAndCache(String url, String storedURL, String cacheFileName, int originalResourceID, Activity self)
	{
		BitmapDrawable rd;
		try
		{
			// An empty URL is sent to the catch, so the bundled drawable is used.
			if (Common.stringIsEmpty(url)) throw new Exception("empty string");
			
			File file = new File(self.getCacheDir(), cacheFileName);
			// When the URL is unchanged, the cache file is read. If that file is missing, the
			// exception leads to the bundled image; no new download is attempted.
			if (url.equals(storedURL))
			{
				FileInputStream is = new FileInputStream(file);
				rd = (BitmapDrawable) BitmapDrawable.createFromResourceStream(self.getResources(), null, is, "image", s_opts);
				is.close();
				if (originalResourceID == R.drawable.splash_image)
					splashChanged = true;
			}
			else
			{
				rd = (BitmapDrawable) ImageLoader.DownloadImage(url, self.getResources());
				OutputStream os = new FileOutputStream(file);
				// The file is always written as PNG, including "splash.jpg".
				rd.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, os);
				os.flush();
				os.close();
				if (originalResourceID == R.drawable.splash_image)
					splashChanged = true;
			}
		}
		catch (Exception e)
		{
			Log.i("ResGen", "Failed to download/cache " + cacheFileName);
			e.printStackTrace();
    		// Any failure in reading, downloading or writing ends here, so the method always
    		// returns a drawable.
    		rd = new BitmapDrawable(BitmapFactory.decodeResource(self.getResources(), originalResourceID, s_opts));
		}
		return rd;
	}
	
	/**
	 * Keyed by image id only: later calls with another color get the bitmap built with the first
	 * color.
	 */
	private static Map<Integer, Bitmap> s_blendedCache = null;

	@SuppressLint("UseSparseArrays")
    public static Bitmap getImage(int id, int color, Activity self)
	{
		if (s_blendedCache == null) s_blendedCache = new HashMap<Integer, Bitmap>();
		
		Bitmap res = s_blendedCache.get(id);
		if (res == null)
		{
			switch (id)
			{
				case STANDINGS_INFO_BOX:
					// Tints the color mask, then applies the alpha mask to shape the tinted
					// result.
					res = ImageBlender.ColorMaskedResource(self, R.drawable.football_info_box_colormask, color);
					res = ImageBlender.BitmapWithAlphaMaskResource(self, res, R.drawable.football_info_box_alphamask);
					break;
				case FOOTBALL_HEADER:
					res = ImageBlender.ColorFilteredResource(self, R.drawable.football_header_overlay, color);
					break;
				case FOOTBALL_LIVE_OVERLAY:
					res = ImageBlender.ColorFilteredResource(self, R.drawable.football_live_overlay, color);
					break;
				default:
					// Any unknown id yields the transparent pixel, which is cached under that id
					// like the others.
					res = BitmapFactory.decodeResource(self.getResources(), R.drawable.transparent_pixel, s_opts);
			}
			s_blendedCache.put(id, res);
		}
		
		return res;
	}
}
