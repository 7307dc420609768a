/*
 * Models one page of a page-flip animation and draws it with fixed-function OpenGL ES as two
 * textured quads, a front half and a back half, that meet on a hinge line through the origin.
 * setLayout stores the sizes and calls updateBuffers, which picks the texture size and fills the
 * texture-coordinate buffers. setBitmap hands over a PageBitmap under the view lock, and
 * loadTexture, given the GL10 context, uploads it into a texture and returns the bitmap to
 * BitmapPool. startFlip sets the animation's target angle, end angle and start time, and setAngle
 * moves the page and notifies the next page. draw turns this page's angle and the previous page's
 * angle into vertex positions and shading. The vertex, colour and texture-coordinate arrays and
 * buffers are static, so every instance writes to the same storage and each draw rebuilds them
 * before drawing.
 */
package flipboard.app.flip;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import app.util.MathUtil;
import app.util.StringFormatter;

public class FlipPage {
    /**
     * Fraction of a flip's duration that a fixed flip waits after its neighbour's start: with 0.1
     * and a 300 ms flip the delay is 30 ms. It is public, static and mutable, so a change affects
     * every page.
     */
    public static float timeScale = 0.1f;
    /** vertices of the front quad */
    protected static final float frontVertices[] = new float[12];
    /** vertices of the back quad */
    protected static final float backVertices[] = new float[12];

    /**
     * RGBA for each of the four vertices of a quad. draw rewrites only the RGB entries, so the
     * alpha entries keep the 1 set in the static block.
     */
    private static final float[] frontColors = new float[16];
    private static final float[] backColors = new float[16];
    /**
     * Direct, native-order buffers, so GL can read them as client arrays. draw copies the colour
     * arrays into them before each quad is drawn.
     */
    private static final FloatBuffer frontColorBuffer = ByteBuffer.allocateDirect(frontColors.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private static final FloatBuffer backColorBuffer = ByteBuffer.allocateDirect(frontColors.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    static {
        Arrays.fill(frontColors, 1.f);
        Arrays.fill(backColors, 1.f);
    }

    /**
     * Scratch arrays that updateBuffers fills and scales, then copies into the texture-coordinate
     * buffers.
     */
    private static final float frontTexCoords[] = new float[8];
    private static final float backTexCoords[] = new float[8];
    /**
     * Used when sharedBuffers is false. It is static, so the last page to run updateBuffers
     * decides the coordinates every such page draws with.
     */
    protected static final FloatBuffer frontTexCoordBuffer = ByteBuffer.allocateDirect(4 * (2 * 4)).order(ByteOrder.nativeOrder()).asFloatBuffer(); // 2 coords, 4 vertices, float takes 4 bytes
    protected static final FloatBuffer backTexCoordBuffer = ByteBuffer.allocateDirect(4 * (2 * 4)).order(ByteOrder.nativeOrder()).asFloatBuffer();

    /**
     * Refilled from the vertex arrays on every draw call.
     */
    protected static final FloatBuffer frontVertexBuffer = ByteBuffer.allocateDirect(frontVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    protected static final FloatBuffer backVertexBuffer = ByteBuffer.allocateDirect(backVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    protected final FlipView2 controller;
    protected PageRenderer view;

    protected int textureWidth;
    protected int textureHeight;
    protected int bitmapWidth;
    protected int bitmapHeight;
    /**
     * Used for the side-shifted draw in loadTexture and, with shared buffers, to scale texture
     * coordinates.
     */
    protected int frameWidth;

    /**
     * Pixels waiting for loadTexture. It is read and replaced under the view lock, and it goes
     * back to BitmapPool once uploaded, replaced or released.
     */
    protected PageBitmap bitmap;

    /**
     * setAngle keeps this in [0, pi]. isSettled treats values within 0.001 of either end as lying
     * flat.
     */
    protected float angle = (float)Math.PI; // Start at the back of the page
    private float targetAngle;
    /**
     * angle plus the clamped rate at flip start. It is not clamped, so it can fall outside [0,
     * pi].
     */
    private float endAngle;
    /**
     * One-element array because glGenTextures writes ids into an array; 0 means no texture.
     */
    protected int[] textureId = new int[1];
    /**
     * Set by startFlip. It may lie in the future when the flip is staggered behind a neighbour,
     * and getProgress clamps that case.
     */
    protected long startTime;
    protected float duration;
    int cachedIndex;
    /**
     * Position used to look up neighbouring pages through view.getPage(index ± 1).
     */
    int index;
    FlipEvents.Direction direction;
    /**
     * leftSide picks the rotation axis and the texture halves. directionChanged records whether
     * the last startFlip with allowToggleHalf ran against its direction.
     */
    boolean leftSide, directionChanged;
    public boolean dirty;
    public boolean hasContent;
    public boolean recycled;
    public boolean idle = true;
    public boolean stale = true;
    public boolean sharedBuffers = false;
    /**
     * Counts draw calls, including the side-shifted draw in loadTexture.
     */
    public int drawCount = 0;

    /**
     * Counts every setAngle call, including those that leave the angle unchanged.
     */
    public int angleChangeCount = 0;

    /**
     * Volatile, so a value written by setReady on one thread is seen by isReady on another.
     */
    private volatile boolean ready;
    protected float offsetX, offsetY;
    /**
     * Set when the texture is larger than the bitmap. Nothing here sets it back to false, so later
     * loads keep using the padded upload path.
     */
    boolean padded;

    public FlipPage(FlipView2 controller, PageRenderer view) {
        this.controller = controller;
        this.view = view;
    }

    /** set the layout of the page */
    @SuppressWarnings("hiding")
    public void setLayout(boolean leftSide, int bitmapWidth, int bitmapHeight, int frameWidth, int frameHeight,
                          float offsetX, float offsetY) {
        this.leftSide = leftSide;
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;
        this.frameWidth = frameWidth;
        // Centres the bitmap in the frame and then adds the caller's offset. A frame 1000 high
        // with a bitmap 800 high and offset 0 gives -500 + 400 = -100. draw negates offsetY when
        // it translates.
        this.offsetY = -frameHeight / 2.0f + bitmapHeight / 2.0f + offsetY;
        this.offsetX = -frameWidth / 2.0f + bitmapWidth / 2.0f + offsetX;
        // Texture size and coordinates depend on the new sizes and side, so they are recomputed at
        // once.
        updateBuffers();
    }

    /**
     * get the angle of the page in radians, between 0 and pi
     *
     */
    public float getAngle() {
        return angle;
    }

    /** forget the page's texture and release its bitmap */
    void releaseTexture(GL10 gl) {
        // Only the id is cleared, and no GL call is made here. hasTexture turns false, and the
        // next loadTexture obtains a texture again.
        textureId[0] = 0;
        // Make sure bitmap is released if this hasn't happened yet
        releaseBitmap();
        recycled = false;
        idle = true;
    }

    public float getProgress() {
        // Elapsed time divided by duration, clamped to [0.001, 1]. 150 ms into a 300 ms flip gives
        // 0.5, and a start time still in the future gives 0.001.
        long now = System.currentTimeMillis();
        return MathUtil.clamp((now - startTime) / duration, 0.001f, 1.0f);
    }

    /**
     * Returns the FlipBuffers buffer when sharedBuffers is set, else this class's static one.
     * updateBuffers and draw both lock on the result.
     */
    FloatBuffer getFrontTexCoordBuffer() {
        if (sharedBuffers) {
            return FlipBuffers.sharedFrontTexCoordBuffer;
        } else {
            return frontTexCoordBuffer;
        }
    }

    public FlipPage getNextPage() {
        // Returns whatever view.getPage gives for the neighbouring index; getPrevAngle treats null
        // as no page.
        return view.getPage(index + 1);
    }

    public FlipPage getPrevPage() {
        return view.getPage(index - 1);
    }

    public float getPrevAngle() {
        FlipPage prev = getPrevPage();
        // With no previous page, draw places the front quad as if the previous page were at angle
        // 0.
        return prev != null ? prev.getAngle() : 0;
    }

    FloatBuffer getBackTexCoordBuffer() {
        if (sharedBuffers) {
            return FlipBuffers.sharedBackTexCoordBuffer;
        } else {
            return backTexCoordBuffer;
        }
    }

    public float getTargetAngle() {
        return targetAngle;
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    public boolean hasTexture() {
        return textureId[0] != 0;
    }

    /**
     * Both this page and the previous one must lie within 0.001 of 0 or pi; the upper bound equals
     * pi minus 0.001. A missing previous page counts as 0, so it counts as flat.
     */
    public boolean isSettled() {
        float prev = getPrevAngle();
        // check that this page and the previous page are both lying flat
        return (angle >= 3.1405927410125734 || angle <= 0.001) &&
               (prev >= 3.1405927410125734 || prev <= 0.001);
    }

    public boolean isReady() {
        return ready;
    }

    void releaseBitmap() {
        // Takes the same lock as setBitmap and loadTexture, and clears the field so the bitmap is
        // returned to the pool only once from here.
        view.lock("release bitmap");
        try {
            if (bitmap != null) {
                BitmapPool.release(bitmap);
                bitmap = null;
            }
        } finally {
            view.unlock();
        }
    }

    protected void updateBuffers() {
        // Without non-power-of-two support, each dimension grows to a power of two and the bitmap
        // fills only a corner of the texture.
        if (!view.supportsNpotTextures) {
            textureWidth = MathUtil.nextPowerOfTwo(bitmapWidth);
            textureHeight = MathUtil.nextPowerOfTwo(bitmapHeight);
            padded = true;
        } else {
            textureWidth = bitmapWidth;
            textureHeight = bitmapHeight;

            // make sure width and height are even
            if ((textureWidth & 1) == 1) {
                textureWidth++;
                padded = true;
            }
            if ((textureHeight & 1) == 1) {
                textureHeight++;
                padded = true;
            }
        }

        float dx, dy;

        // dx and dy are the fraction of the texture the bitmap covers: a 601-wide bitmap in a
        // 602-wide texture gives about 0.998. With shared buffers the fraction is taken against
        // the shared texture bounds instead.
        if (sharedBuffers) {
            dx = ((float) frameWidth) / view.sharedTextureBounds.width();
            dy = ((float) bitmapHeight) / view.sharedTextureBounds.height();
        } else {
            dx = ((float) bitmapWidth) / textureWidth;
            dy = ((float) bitmapHeight) / textureHeight;
        }

        // determine texture mapping coordinates to map correct half of bitmap onto given side.
        if (leftSide) {
            frontTexCoords[0] = 1.0f; frontTexCoords[1] =  0.0f;
            frontTexCoords[2] =  0.0f; frontTexCoords[3] =  0.0f;
            frontTexCoords[4] =  1.0f; frontTexCoords[5] =  0.5f;
            frontTexCoords[6] =  0.0f; frontTexCoords[7] =  0.5f;

            backTexCoords[0] =  1.0f; backTexCoords[1] =  0.5f;
            backTexCoords[2] =  0.0f; backTexCoords[3] =  0.5f;
            backTexCoords[4] =  1.0f; backTexCoords[5] =  1.0f;
            backTexCoords[6] =  0.0f; backTexCoords[7] =  1.0f;
        } else {
            frontTexCoords[0] =  0.0f; frontTexCoords[1] =  0.0f;
            frontTexCoords[2] =  0.0f; frontTexCoords[3] =  1.0f;
            frontTexCoords[4] =  0.5f; frontTexCoords[5] =  0.0f;
            frontTexCoords[6] =  0.5f; frontTexCoords[7] =  1.0f;

            backTexCoords[0] =  0.5f; backTexCoords[1] =  0.0f;
            backTexCoords[2] =  0.5f; backTexCoords[3] =  1.0f;
            backTexCoords[4] =  1.0f; backTexCoords[5] =  0.0f;
            backTexCoords[6] =  1.0f; backTexCoords[7] =  1.0f;
        }

        // Even indices hold s and odd indices hold t, so s is scaled by dx and t by dy. On a
        // right-side page with dx 0.5, the back's s range of 0.5 to 1 becomes 0.25 to 0.5.
        for (int i = 0; i < frontTexCoords.length; i++) {
            if (i % 2 == 0) {
                frontTexCoords[i] *= dx;
                backTexCoords[i] *= dx;
            } else {
                frontTexCoords[i] *= dy;
                backTexCoords[i] *= dy;
            }
        }

        // put writes from position 0 because every writer resets the position afterwards.
        FloatBuffer fb = getFrontTexCoordBuffer();
        synchronized (fb) {
            fb.put(frontTexCoords);
            fb.position(0);
        }
        fb = getBackTexCoordBuffer();
        synchronized (fb) {
            fb.put(backTexCoords);
            fb.position(0);
        }
    }

    /**
     * Clamps the angle to [0, pi]. Only a real change requests a render and tells the next page
     * through onAngleChanged.
     */
    public void setAngle(float angle) {
        angleChangeCount += 1;
        angle = Math.min((float)Math.PI, Math.max(0, angle));
        boolean changed = this.angle != angle;
        this.angle = angle;
        if (changed) {
            view.getSurfaceView().requestRender();
            FlipPage next = getNextPage();
            if (next != null) {
                next.onAngleChanged(angle);
            }
        }
    }

    /**
     * Empty hook, called on the next page after this page's angle changes.
     */
    protected void onAngleChanged(float angle) {
    }

    public float getEndAngle() {
        return endAngle;
    }

    /**
     * A null bitmap is ignored. Otherwise the page becomes neither idle nor stale. If the view has
     * been released, the new bitmap goes straight back to BitmapPool; otherwise it replaces the
     * pending one, which is returned to the pool first.
     */
    public void setBitmap(PageBitmap pb) {
        view.lock("setBitmap");
        try {
            if (pb != null) {
                idle = false;
                stale = false;
                if (!view.released) {
                    if (bitmap != null) BitmapPool.release(bitmap);
                    bitmap = pb;
                    view.getSurfaceView().requestRender();
                } else {
                    BitmapPool.release(pb);
                }
            } else {
                return;
            }
        } finally {
            view.unlock();
        }
    }

    public void loadTexture(GL10 gl) {
        System.currentTimeMillis();
        // Recomputes the texture size first, so the reuse request and the upload both use the
        // current layout.
        updateBuffers();
        boolean bitmapSet = false;
        view.lock("load gl texture");
        try {
            if (bitmap != null) {
                // Returning here also skips the side-shifted draw below; the finally block still
                // unlocks.
                if (textureHeight == 0 || textureWidth == 0) {
                    Log.w("flipping", StringFormatter.format("Size is 0 for page %s while trying to load a bitmap", index));
                    return;
                } else {
                    // Asks the view for a texture of this size. Only a reused texture sets
                    // bitmapSet, and that skips the draw after the upload.
                    if (textureId[0] == 0) { // Texture hasn't been generated yet
                        textureId[0] = view.reuseTexture(textureWidth, textureHeight);
                        if (textureId[0] != 0) {
                            bitmapSet = true;
                        }
                    }

                    // A padded texture is allocated at full size with no data, and the bitmap is
                    // then copied into its corner at (0,0). That corner is the area the scaled
                    // texture coordinates address.
                    if (padded) {     // non 2^n sized bitmap
                        if (textureId[0] == 0) { // Texture hasn't been generated yet
                            gl.glGenTextures(1, textureId, 0);
                            gl.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
                            gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                            gl.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                                    textureWidth, textureHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                        } else {
                            gl.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
                        }
                        gl.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bitmap.getBuffer());
                    } else {
                        // An unpadded texture matches the bitmap size. A new one is created
                        // directly from the bitmap's pixels, and an existing one is overwritten in
                        // place.
                        if (textureId[0] == 0) { // Texture hasn't been generated yet
                            gl.glGenTextures(1, textureId, 0);
                            gl.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
                            gl.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0,
                                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bitmap.getBuffer());
                        } else {
                            gl.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
                            gl.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap.getWidth(), bitmap.getHeight(), GLES20.GL_RGBA,
                                    GLES20.GL_UNSIGNED_BYTE, bitmap.getBuffer());
                        }
                    }
                    gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

                    // The pixels now live in GL, so the bitmap goes back to the pool and hasBitmap
                    // turns false.
                    BitmapPool.release(bitmap);
                    bitmap = null;
                }
            }
        } finally {
            view.unlock();
        }
        // Runs whenever no texture was reused, including when no bitmap was pending.
        if (!bitmapSet) {
            gl.glPushMatrix();
            // Draw the page off-screen so its texture is in use before the page is shown.
            gl.glTranslatef(frameWidth * 2, 0, 0);
            draw(gl);
            gl.glPopMatrix();
        }
    }

    public void draw(GL10 gl) {
        if (frontVertices == null) return;
        drawCount ++;
        gl.glPushMatrix();

        gl.glTranslatef(offsetX, -offsetY, 0);
        // Binds the shared texture when sharedBuffers is set, else this page's own texture. With
        // neither, texturing is turned off and the quads show only vertex colour.
        if (sharedBuffers) {
            gl.glEnable(GLES20.GL_TEXTURE_2D);
            gl.glBindTexture(GLES20.GL_TEXTURE_2D, view.getSharedTextureIds()[0]);
        } else if (textureId[0] != 0) {
            gl.glEnable(GLES20.GL_TEXTURE_2D);
            gl.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
        } else {
            gl.glDisable(GLES20.GL_TEXTURE_2D);
        }

        // rotation should be rotated 180 degrees, so some angles and sines need to be compensated accordingly
        float totalAngle = (float)Math.PI - getPrevAngle(); // angle of the previous page
        float angle = (float)Math.PI - this.angle;          // angle to draw
        // r is the length of the half that swings: half the height when the page turns about the
        // horizontal axis (left side), half the width otherwise. The front quad's free edge
        // follows the previous page's angle and the back quad's free edge follows this page's. For
        // example, a previous angle of pi gives totalAngle 0, so frontX1 = 0 and frontY1 = -r,
        // which is a flat front half.
        float r = leftSide ? bitmapHeight / 2f : bitmapWidth / 2f;
        float frontX1 = (float) (r * Math.sin(totalAngle));
        float frontY1 = (float) (-r * Math.cos(totalAngle));
        float backX2  = (float) (r * Math.sin(angle));
        float backY2  = (float) (r * Math.cos(angle));

        // create the vertices for drawing the quads of the front and back page
        if (leftSide) {
            // Left-side quads span the full width in x and swing in y and z. The first two front
            // vertices and the last two back vertices form the free edges; the others lie on the
            // hinge at y = 0.
            frontVertices[0] =  bitmapWidth / 2f;   frontVertices[1] = frontY1;  frontVertices[2] = frontX1;
            frontVertices[3] = -bitmapWidth / 2f;   frontVertices[4] = frontY1;  frontVertices[5] = frontX1;
            frontVertices[6] =  bitmapWidth / 2f;   frontVertices[7] = 0f;       frontVertices[8] = 0f;
            frontVertices[9] = -bitmapWidth / 2f;   frontVertices[10]= 0f;       frontVertices[11]= 0f;

            backVertices[0]  =  bitmapWidth / 2f;  backVertices[1] = 0f;       backVertices[2] = 0f;
            backVertices[3] = -bitmapWidth / 2f;  backVertices[4] = 0f;       backVertices[5] = 0f;
            backVertices[6] =  bitmapWidth / 2f;  backVertices[7] = -backY2;  backVertices[8] = backX2;
            backVertices[9] = -bitmapWidth / 2f;  backVertices[10] = -backY2; backVertices[11]= backX2;
        } else {
            // Right-side quads span the full height in y and swing in x and z about the line x =
            // 0. With this page at angle 0, angle is pi and backY2 = -r, so the back half lies
            // flat at x = -r.
            frontVertices[0] = -frontY1;          frontVertices[1] = bitmapHeight / 2f;  frontVertices[2] = frontX1;
            frontVertices[3] = -frontY1;          frontVertices[4] = -bitmapHeight / 2f; frontVertices[5] = frontX1;
            frontVertices[6] = 0f;              frontVertices[7] = bitmapHeight / 2f;  frontVertices[8] = 0f;
            frontVertices[9] = 0f;              frontVertices[10]= -bitmapHeight / 2f; frontVertices[11]= 0f;

            backVertices[0] = 0f;             backVertices[1] = bitmapHeight / 2f;   backVertices[2] = 0f;
            backVertices[3] = 0f;             backVertices[4] = -bitmapHeight / 2f;  backVertices[5] = 0f;
            backVertices[6] = backY2;         backVertices[7]= bitmapHeight / 2f;    backVertices[8] = backX2;
            backVertices[9] = backY2;         backVertices[10]= -bitmapHeight / 2f;  backVertices[11]= backX2;
        }
        // The position is reset after each put so GL reads from the first vertex.
        frontVertexBuffer.put(frontVertices);
        frontVertexBuffer.position(0);
        backVertexBuffer.put(backVertices);
        backVertexBuffer.position(0);

        // define how textures work
        gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glFrontFace(GL10.GL_CCW);

        // compute shading of the front and the back pages
        // the shade of a page depend on the degree to which it is bent and if it is front or back facing
        float frontShade = 1f;
        float backShade = 1f;
        float prevFrontShade = 1f;
        float prevBackShade = 1f;

        // Shade the bent part of the page from its angle instead of using a light source.
        if (this.angle < (float) Math.PI / 2f) {
            // The front darkens as the page nears angle 0: at 0 the shade is 1 - 0.6 = 0.4, and at
            // pi/3 it is 0.7.
            frontShade -= 0.6f * Math.cos(this.angle);
        } else {
            // At exactly pi/2 this branch runs, giving 1 - 0.075 = 0.925.
            backShade -= 0.075f * Math.sin(this.angle);
        }
        float previousPageAngle = getPrevAngle();
        if (previousPageAngle > (float) Math.PI / 2f) {
            // cos is negative past pi/2, so this darkens the page: a previous page at pi gives
            // 0.4.
            prevBackShade += 0.6f * Math.cos(previousPageAngle);
        } else {
            prevFrontShade -= 0.075f * Math.sin(previousPageAngle);
        }

        // brightness of the front quad
        frontColors[0] = frontColors[1] = frontColors[2] = frontShade;
        frontColors[4] = frontColors[5] = frontColors[6] = frontShade;
        // The two free-edge vertices take frontShade alone, and the two hinge vertices also take
        // the previous page's front shade.
        frontColors[8] = frontColors[9] = frontColors[10] = frontShade * prevFrontShade;
        frontColors[12]= frontColors[13]= frontColors[14]= frontShade * prevFrontShade;
        frontColorBuffer.put(frontColors);
        frontColorBuffer.position(0);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, frontColorBuffer);

        // Draw the image on the front quad
        synchronized (getFrontTexCoordBuffer()) {
            // Holding the buffer's lock keeps updateBuffers from rewriting the coordinates while
            // the quad is drawn from them.
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, frontVertexBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, getFrontTexCoordBuffer());
            // 12 floats at 3 per vertex give 4 vertices, one quad as a triangle strip.
            gl.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, frontVertices.length / 3);
        }

        // apply brightness for back page
        backColors[0] = backColors[1] = backColors[2] = backShade * prevBackShade;
        backColors[4] = backColors[5] = backColors[6] = backShade * prevBackShade;
        // The hinge vertices combine both shades, and the free edge takes only the previous page's
        // back shade.
        backColors[8] = backColors[9] = backColors[10]= prevBackShade;
        backColors[12]= backColors[13]= backColors[14]= prevBackShade;
        backColorBuffer.put(backColors);
        backColorBuffer.position(0);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, backColorBuffer);
        synchronized (getBackTexCoordBuffer()) {
            // draw the image on the back page
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, backVertexBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, getBackTexCoordBuffer());
            gl.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, backVertices.length / 3);
        }

        // Client states are turned off again, so later GL drawing does not read these arrays.
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

        gl.glPopMatrix();
    }

    /** Check if the page is settled and if there is a texture for it */
    boolean isDrawable() {
        return isSettled() && textureId[0] != 0;
    }

    public void startFlip(FlipEvents.Direction direction, boolean allowToggleHalf, float rate) {
        // Left-side pages flip in 375 ms and other pages in 300 ms, both with the fixed stagger.
        startFlip(direction, allowToggleHalf, rate, leftSide ? 375 : 300, true);
    }

	/**
	 * Start the animation for flipping this page
	 *
	 * @param direction the direction to start flipping
	 * @param allowToggleHalf true to notify the controller when the rate goes against the flip direction
	 * @param duration the duration of the flip in milliseconds
	 */
    public void startFlip(FlipEvents.Direction direction, boolean allowToggleHalf, float rate, int duration, boolean fixed) {
        this.duration = duration;     // duration of the flip
        this.direction = direction;
        // Rates smaller than 0.006 in size become ±0.006 toward the nearer flat side, so an angle
        // above pi/2 gives +0.006 and a target of pi. Larger rates are capped at ±0.1, so 0.25
        // becomes 0.1.
        float rateMag = Math.abs(rate);
        if (rateMag < 0.006f) {
            rate = (getAngle() > (float)Math.PI / 2f) ? 0.006f : -0.006f;
        } else {
            // limit the rate to 0.1
            if (rate > 0) {
                rate = Math.min(rate, 0.1f);
            } else {
                rate = Math.max(rate, -0.1f);
            }
        }

        // A NEXT flip with a negative rate, or a PREVIOUS flip with a positive rate, counts as a
        // change of direction. The controller is told, and its idle flag is set to match. Without
        // allowToggleHalf, directionChanged keeps its earlier value.
        if (allowToggleHalf) {
            if (this.direction == FlipEvents.Direction.NEXT) {
                if (rate < 0) {
                    directionChanged = true;
                    controller.notifyFlip(FlipEvents.Direction.NEXT);
                } else {
                    directionChanged = false;
                }
            } else {
                if (rate > 0) {
                    directionChanged = true;
                    controller.notifyFlip(FlipEvents.Direction.PREVIOUS);
                } else {
                    directionChanged = false;
                }
            }
            controller.setIdle(directionChanged);
        }

        // The sign of the rate picks the flat side the page heads for: positive goes to pi, and
        // zero or negative goes to 0.
        if (rate > 0) {
            this.targetAngle = (float) Math.PI;
        } else {
            this.targetAngle = 0;
        }
        // Not clamped, so near either end it can fall outside [0, pi].
        this.endAngle = angle + rate;
        startTime = System.currentTimeMillis();

        // Do not start before the neighbouring page that is already flipping
        FlipPage previous = direction == FlipEvents.Direction.NEXT ? getPrevPage() : getNextPage();
        if (previous != null && previous.hasContent) {
            if (fixed) {
                // Fixed flips start at least timeScale × duration after the neighbour: 0.1 × 375 =
                // 37.5, which truncates to 37 ms.
                startTime = Math.max(System.currentTimeMillis(), previous.startTime + (int)(timeScale * this.duration));
            } else {
                startTime = Math.max(System.currentTimeMillis(), previous.startTime);
            }
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
