/*
 * Builds a faded, upside-down copy of the bottom strip of an image, taken either from a drawable's
 * bitmap or from a view rendered off-screen. Both variants flip the last totalHeight rows
 * vertically and then mask them with a vertical gradient. The gradient's alpha runs from 0x50 at
 * the top of the strip to fully transparent at totalHeight.
 */
package ro.garnerio.android.commonlibrary.images;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

public class ImageReflection {
    public static Bitmap CreateReflection(Drawable image, int totalHeight) {
	Log.i("GarneRio", "starting reflection");
	// Only a BitmapDrawable works here; any other drawable throws ClassCastException, which this
	// variant does not catch.
	Bitmap bm = ((BitmapDrawable) image).getBitmap();

	Matrix matrix2 = new Matrix();
	matrix2.preScale(1, -1);
	// Rows start at height minus totalHeight, so a 200-pixel bitmap with totalHeight 50 copies
	// rows 150 to 199, and the flip puts row 199 at the top.
	Bitmap reflectionImage = Bitmap.createBitmap(bm,
		0,
		bm.getHeight()-totalHeight,
		bm.getWidth(),
		totalHeight,
		matrix2, false);
	Canvas reflectionCanvas = new Canvas(reflectionImage);
	Paint pp = new Paint();
	Shader sh = new LinearGradient(
		0,
		0,
		0,
		totalHeight,
		0x50FFFFFF,
		0x00FFFFFF,
		Shader.TileMode.CLAMP);
	pp.setShader(sh);
	// DST_IN keeps the reflection's own colours and scales their alpha by the gradient's alpha.
	pp.setXfermode(new PorterDuffXfermode(
		PorterDuff.Mode.DST_IN));
	reflectionCanvas.drawRect(
		0,
		0,
		bm.getWidth(),
		totalHeight,
		pp);
	
	Log.v("GarneRio", "ending reflection");
	return reflectionImage;
    }

    public static Bitmap CreateReflection(View v, int totalHeight, int w, int h, final int mLeft, final int mTop, final int mRight, final int mBottom) {
	try {
	    // An exact measure and layout let the view draw at w by h without being attached to a
	    // window.
	    v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
	    v.layout(0, 0, w, h);
	    
	    // The canvas is enlarged by the margins, and the crop starts at mLeft across and at
	    // mTop+h-totalHeight down.
	    Bitmap bitmap = Bitmap.createBitmap(w + mLeft + mRight, h + mTop + mBottom, Bitmap.Config.ARGB_8888);
	    Canvas canvasOriginal = new Canvas( bitmap );
	    v.draw(canvasOriginal);
	    canvasOriginal.save();
    
	    Matrix matrix = new Matrix();
	    matrix.preScale(1, -1);
	    Bitmap reflectionImage = Bitmap.createBitmap(bitmap, mLeft, mTop+h-totalHeight, w, totalHeight, matrix, false);
	    Canvas reflectionCanvas = new Canvas(reflectionImage);
	    Paint pp = new Paint();
	    Shader sh = new LinearGradient(0, 0, 0, totalHeight, 0x50FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
	    pp.setShader(sh);
	    pp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	    reflectionCanvas.drawRect(0,0, w, totalHeight, pp);
	    Log.v("GarneRio", "ending reflection");
	    return reflectionImage;
	} catch (Exception e) {
	    Log.i("ImageReflection", "Exception on CreateReflection: "+e.getMessage());
	    e.printStackTrace();
	    return null;
	}
    }
}
