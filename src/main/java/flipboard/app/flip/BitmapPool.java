package flipboard.app.flip;

import java.util.ArrayDeque;
import java.util.Iterator;

/** Keeps the pixel buffers of pages that were uploaded or dropped, to be used again for pages of the same size. */
public final class BitmapPool {
    private static final int MAX_KEPT = 4;
    private static final ArrayDeque<PageBitmap> kept = new ArrayDeque<>();

    private BitmapPool() {
    }

    /** A buffer for a page of this size: a kept one, else a new one. */
    public static synchronized PageBitmap obtain(int width, int height) {
        for (Iterator<PageBitmap> it = kept.iterator(); it.hasNext(); ) {
            PageBitmap bitmap = it.next();
            if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
                it.remove();
                return bitmap;
            }
        }
        return new PageBitmap(width, height);
    }

    public static synchronized void release(PageBitmap bitmap) {
        if (kept.size() >= MAX_KEPT) {
            kept.removeLast();
        }
        kept.addFirst(bitmap);
    }
}
