/*
 * Renders a WebView's current drawing into a new ARGB bitmap the size of the view, giving callers
 * a snapshot of the page.
 */
package co.evdara;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

public class Capturas {
    /**
     * The view as it is drawn now, at its own size. Returns null when it has no size or can't be
     * drawn.
     */
    public static Bitmap captureWebView(WebView v) {
        if (v == null) return null;
        try {
            // Bitmap.createBitmap throws IllegalArgumentException when the width or height is
            // zero, as before layout; the catch turns that into null.
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            return b;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
