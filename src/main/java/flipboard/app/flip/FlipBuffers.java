package flipboard.app.flip;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** The texture coordinates of pages that draw from the renderer's one shared texture instead of their own. */
final class FlipBuffers {
    static final FloatBuffer sharedFrontTexCoordBuffer = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    static final FloatBuffer sharedBackTexCoordBuffer = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    private FlipBuffers() {
    }
}
