/*
 * Creates a new ARGB_8888 bitmap of w by h pixels filled with a single colour.
 */
package ro.garnerio.android.commonlibrary.images;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class ImageUtils {
    public static Bitmap ColoredBitmap(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cc = new Canvas(b);
        cc.drawColor(color);
        return b;
    }
}
