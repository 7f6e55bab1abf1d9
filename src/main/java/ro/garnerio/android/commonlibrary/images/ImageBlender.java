package ro.garnerio.android.commonlibrary.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class ImageBlender
{
	/**
	 * Shared by every decode in this class; inScaled false keeps resources at their stored pixel
	 * size instead of scaling them to the screen density. Changing it affects all callers.
	 */
	public static BitmapFactory.Options s_opts = new BitmapFactory.Options();
	static
	{
		// this will make sure density is not scaled
		s_opts.inScaled = false;
	}
	
	/**
	 * Masks the resource given by its resource id with color 'filterColor' using default multiply blend mode
	 */
	public static Bitmap ColorFilteredResource(Activity self, int resourceID, int filterColor)
	{
		return ColorFilteredResource(self, resourceID, filterColor, PorterDuff.Mode.MULTIPLY);
	}
	
	/**
	 * Masks the resource given by its resource id with color 'filterColor' using the given blend mode
	 */
	public static Bitmap ColorFilteredResource(Activity self, int resourceID, int filterColor, PorterDuff.Mode filterMode)
	{
		Bitmap original = BitmapFactory.decodeResource(self.getResources(), resourceID, s_opts);
		int width = original.getWidth();
		int height = original.getHeight();
		
		// The output is always ARGB_8888, so it keeps an alpha channel whatever the source config
		// was.
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		// Order matters: the colour is applied over the pixels already drawn. With MULTIPLY, a red
		// channel of 200 under a filter red of 128 becomes about 200*128/255 = 100.
		canvas.drawBitmap(original, 0f, 0f, null);
		canvas.drawColor(filterColor, filterMode);
		
		return output;
	}
	
	/**
	 * Fills a bitmap of the resource's size with color 'maskedColor' and draws the
	 * resource given by its resource id on top of it
	 */
	public static Bitmap ColorMaskedResource(Activity self, int resourceID, int maskedColor)
	{
		Bitmap original = BitmapFactory.decodeResource(self.getResources(), resourceID, s_opts);
		int width = original.getWidth();
		int height = original.getHeight();
		
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		// The colour is drawn first so that it shows through the resource's transparent areas.
		// Drawing it second would cover the resource.
		canvas.drawColor(maskedColor);
		canvas.drawBitmap(original, 0f, 0f, null);

		return output;
	}
	
	
	/**
	 * Chooses the reference point that xOffset and yOffset are added to.
	 */
	public static enum Alignment
	{
		CENTER,
		TOP_LEFT
	}
	
	/**
	 * Places the given image over the given bitmap. If Alignment is Alignment.CENTER the offset
	 * is relative to the centered position, otherwise it is relative to the left-top corner
	 */
	public static Bitmap BitmapWithBitmapOnTop(Activity self, Bitmap original, Bitmap onTop, int xOffset, int yOffset, Alignment align)
	{
		// The output always has the original's size. Any part of onTop placed beyond its edges is
		// clipped.
		int width = original.getWidth();
		int height = original.getHeight();

		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		canvas.drawBitmap(original, 0, 0, null);
		
		// Integer division truncates. Example: a 100x80 original, a 40x20 onTop and offsets (5,
		// -3) give a position of (30+5, 30-3) = (35, 27).
		if (align == Alignment.CENTER)
			canvas.drawBitmap(onTop, (width - onTop.getWidth()) / 2 + xOffset, (height - onTop.getHeight()) / 2 + yOffset, paint);
		else
			canvas.drawBitmap(onTop, 0 + xOffset, 0 + yOffset, paint);

		return output;
	}
	
	
	/**
	 * Places the given image over the bitmap resource given by its resource id.
	 * If Alignment is Alignment.CENTER the offset is relative to the centered position,
	 * otherwise it is relative to the left-top corner
	 */
	public static Bitmap ResourceWithBitmapOnTop(Activity self,int resourceID, Bitmap onTop, int xOffset, int yOffset, Alignment align)
	{
		Bitmap original = BitmapFactory.decodeResource(self.getResources(), resourceID, s_opts);
		return BitmapWithBitmapOnTop(self, original, onTop, xOffset, yOffset, align);
	}
	
	/**
	 * Place the bitmap resource given by its resource id over the given bitmap.
	 * If Alignment is Alignment.CENTER the offset is relative to the centered position,
	 * otherwise it is relative to the left-top corner
	 */
	public static Bitmap BitmapWithResourceOnTop(Activity self, Bitmap original, int resourceID, int xOffset, int yOffset, Alignment align)
	{
		Bitmap onTop = BitmapFactory.decodeResource(self.getResources(), resourceID, s_opts);
		return BitmapWithBitmapOnTop(self, original, onTop, xOffset, yOffset, align);
	}
	
	
	
	/**
	 * Creates a masked mixture from the given bitmap, by using the alpha of the resource bitmap as mask
	 */
	public static Bitmap BitmapWithAlphaMaskResource(Activity self, Bitmap original, int resourceID)
	{
		Bitmap alphaMask = BitmapFactory.decodeResource(self.getResources(), resourceID, s_opts);
		
		int width = original.getWidth();
		int height = original.getHeight();
		
		Paint paint = new Paint();
		// DST_ATOP keeps the original only where the mask has alpha, weighted by that alpha. Where
		// the original is transparent and the mask is opaque, the mask's own colour shows. Pixels
		// outside the mask's bounds are left as drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
		
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		canvas.drawBitmap(original, 0, 0, null);
		canvas.drawBitmap(alphaMask, 0, 0, paint);
		
		return output;
	}
}
