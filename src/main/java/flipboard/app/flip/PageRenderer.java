package flipboard.app.flip;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Trace;
import android.util.SparseArray;

import java.util.ArrayDeque;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the pages of a {@link FlipView2} with OpenGL: uploads each page's pixels as a texture, moves turning pages
 * on towards the angle they were flipped to, and tells the view when a turn is done. Pages far from the current
 * one give their textures back for reuse.
 */
public class PageRenderer implements GLSurfaceView.Renderer {

    /** What the flip view allows at its edges. */
    public static class Config {
        /** Letting go of the last page before it turned far enough asks for more stories. */
        public boolean nextRefreshEnabled = true;
    }

    private final FlipView2 controller;
    private final boolean vertical;
    private final Config config = new Config();
    private final ReentrantLock lock = new ReentrantLock();
    private final ArrayDeque<int[]> freeTextures = new ArrayDeque<>(); // {id, width, height}
    private FlipPage[] pages = new FlipPage[0];
    private int textureCount = 4;

    /** Set while the surface is paused: pixels handed to pages are dropped. */
    volatile boolean released;
    boolean supportsNpotTextures;
    final Rect sharedTextureBounds = new Rect();
    private final int[] sharedTextureIds = new int[1];

    public PageRenderer(FlipView2 controller, Context context, boolean vertical, Drawable front, Drawable back) {
        this.controller = controller;
        this.vertical = vertical;
    }

    public Config getConfig() {
        return config;
    }

    /** How many pages around the current one keep their textures. */
    public void setTextureCount(int count) {
        textureCount = count;
    }

    public void beginTrace(String name) {
        Trace.beginSection(name);
    }

    public void endTrace() {
        Trace.endSection();
    }

    /** Renders continuously while a page turns, else only when asked. */
    public void setRendering(boolean rendering) {
        released = false;
        getSurfaceView().setRenderMode(rendering ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /** The surface is going away: the pages drop their textures and pixels. */
    public void releaseTextures() {
        lock("release textures");
        try {
            released = true;
            freeTextures.clear();
            for (FlipPage page : pages) {
                page.releaseTexture(null);
            }
        } finally {
            unlock();
        }
    }

    /** The surface is back: pages upload their pixels again. */
    public void prepare() {
        released = false;
        for (FlipPage page : pages) {
            page.textureId[0] = 0;
            page.stale = true;
        }
    }

    /** Makes a page for each page of the view, laid out over the view's size. */
    public void initPages() {
        lock("init pages");
        try {
            int count = controller.getNumberOfPages();
            FlipPage[] newPages = new FlipPage[count];
            for (int i = 0; i < count; i++) {
                FlipPage page = i < pages.length ? pages[i] : new FlipPage(controller, this);
                page.index = i;
                page.setLayout(vertical, controller.viewWidth, controller.viewHeight, controller.viewWidth, controller.viewHeight, 0, 0);
                newPages[i] = page;
            }
            pages = newPages;
        } finally {
            unlock();
        }
        getSurfaceView().requestRender();
    }

    public int getPageCount() {
        return pages.length;
    }

    public FlipPage getPage(int index) {
        FlipPage[] current = pages;
        return index >= 0 && index < current.length ? current[index] : null;
    }

    void lock(String reason) {
        lock.lock();
    }

    void unlock() {
        lock.unlock();
    }

    GLSurfaceView getSurfaceView() {
        return controller.glView;
    }

    int[] getSharedTextureIds() {
        return sharedTextureIds;
    }

    /** A texture of this size given back by a page far away, or 0 when there is none. */
    int reuseTexture(int width, int height) {
        for (java.util.Iterator<int[]> it = freeTextures.iterator(); it.hasNext(); ) {
            int[] texture = it.next();
            if (texture[1] == width && texture[2] == height) {
                it.remove();
                return texture[0];
            }
        }
        return 0;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        supportsNpotTextures = extensions != null && (extensions.contains("GL_OES_texture_npot") || extensions.contains("GL_ARB_texture_non_power_of_two"));
        gl.glClearColor(0, 0, 0, 0);
        gl.glDisable(GLES20.GL_DEPTH_TEST);
        gl.glEnable(GLES20.GL_BLEND);
        gl.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        prepare();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        float depth = Math.max(width, height);
        gl.glOrthof(-width / 2f, width / 2f, -height / 2f, height / 2f, -depth, depth);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        SparseArray<FlipPage> done = new SparseArray<>();
        lock("draw");
        try {
            int current = controller.getCurrentViewIndex();
            for (FlipPage page : pages) {
                if (Math.abs(page.index - current) > textureCount / 2 && page.hasTexture()) {
                    freeTextures.add(new int[]{page.textureId[0], page.textureWidth, page.textureHeight});
                    page.textureId[0] = 0;
                    continue;
                }
                if (page.hasBitmap()) {
                    page.loadTexture(gl);
                }
                if (page.startTime > 0 && turn(page)) {
                    done.put(page.index, page);
                }
                page.draw(gl);
            }
        } finally {
            unlock();
        }
        for (int i = 0; i < done.size(); i++) {
            controller.onPageDone(done.valueAt(i));
        }
    }

    /** Moves a turning page on towards its target angle; true once it got there. */
    private boolean turn(FlipPage page) {
        if (System.currentTimeMillis() < page.startTime) {
            return false;
        }
        float progress = page.getProgress();
        float target = page.getTargetAngle();
        page.setAngle(page.getAngle() + (target - page.getAngle()) * progress);
        if (progress >= 1f || Math.abs(target - page.getAngle()) < 0.001f) {
            page.setAngle(target);
            page.startTime = 0;
            page.idle = true;
            return true;
        }
        return false;
    }
}
