package flipboard.app.flip;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The pixels (RGBA) of a drawn page, ready to become the texture a {@link FlipPage} is drawn with. */
public class PageBitmap {
    private final int width;
    private final int height;
    private final ByteBuffer buffer;

    public PageBitmap(int width, int height) {
        this.width = width;
        this.height = height;
        buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
    }

    /** Takes the pixels of [bitmap] (of this size). */
    public void copyFrom(Bitmap bitmap) {
        buffer.position(0);
        bitmap.copyPixelsToBuffer(buffer);
        buffer.position(0);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }
}
