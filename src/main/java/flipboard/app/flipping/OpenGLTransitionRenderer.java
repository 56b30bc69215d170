/*
 * Renders a page-flip transition into a GLSurfaceView by turning pages and tiles through rotation
 * angles and drawing only what visibly differs. Each onDrawFrame first pools or deletes textures
 * of pages marked for redraw or recycling. It then steps page angles by the flip interpolator,
 * queues pages that stand apart from their predecessor, depth-sorts and draws them, then advances,
 * draws or drops flip tiles in left/right pairs and overlays the reordering page. Other threads
 * change this state only under the reentrant lock that onDrawFrame holds for the whole frame, and
 * hand over runnables that reach the UI thread a frame later. onSurfaceCreated and
 * onSurfaceChanged set the textures, depthScale and cameraZ that every frame relies on.
 */
package flipboard.app.flipping;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.JavaUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLTransitionRenderer implements GLSurfaceView.Renderer {

    /**
     * Ordered list walked by onDrawFrame, where each page is compared with the one before it, so
     * list order decides which pages get drawn.
     */
    final ArrayList<SinglePage> allPages; /* GL Thread only */
    /**
     * Indexed by getPage; index -1 and index size() map to the refresh and load-more pages
     * instead.
     */
    final ArrayList<SinglePage> visiblePages; /* GL Thread Only */

    public OpenGLTransitionRenderer(FlipTransitionBase transition, boolean pvIsNext, Drawable leftTile, Drawable rightTile) {
        isNextFlip = pvIsNext;
        firstDrawable = leftTile;
        secondDrawable = rightTile;
        allPages = new ArrayList<SinglePage>(); // GL Thread Only
        visiblePages = new ArrayList<SinglePage>(); // GL Thread Only
        drawQueue = new ArrayList<SinglePage>();
        // Orders two pages by index and angle: the lower-index page goes first while its angle is
        // below pi/2 and after the other once past it. Example: pages 2 and 5 with page 2 at 0.5
        // rad give -1, so page 2 is drawn first; at 2.0 rad the result is 1 and page 5 is drawn
        // first.
        pageDepthComparator = new Comparator() {
            // Scratch slot for the swap below, which makes the comparator stateful.
            private SinglePage lastPage;

            @Override
            public int compare(Object one, Object two) {
                SinglePage firstPage = (SinglePage) one;
                SinglePage secondPage = (SinglePage) two;

                int factor = 1;

                // The swap puts the lower index in firstPage, and factor flips the sign back to
                // the caller's argument order.
                if (secondPage.pageIndex < firstPage.pageIndex) {
                    lastPage = firstPage;
                    firstPage = secondPage;
                    secondPage = lastPage;
                    factor = -1;
                }

                // Equal angles give 1 or -1, never 0.
                if (firstPage.angle == secondPage.angle) {
                    return 1 * factor;
                }
                return (firstPage.angle < (float) Math.PI / 2 ? -1 : 1) * factor;
            }
        };
        // Pages whose textures are released at the start of the next frame; filled by
        // removeReorderingPage.
        recycledPages = new ArrayList<SinglePage>(4);
        flipTiles = new ArrayList<TileFlip>();
        pendingTasks = new ArrayList<Runnable>();
        currentTasks = new ArrayList<Runnable>();

        glView = transition.glView;

        this.transition = transition;

        // DecelerateInterpolator with factor f maps t to 1-(1-t)^(2f), so at t=0.5 forward flips
        // reach 0.891 and backward flips 0.565.
        if (pvIsNext) {
            flipInterpolator = new DecelerateInterpolator(1.6f);
        } else {
            flipInterpolator = new DecelerateInterpolator(0.6f);
        }
        tileInterpolator = new TileBounceInterpolator();
        // Both drawables must be BitmapDrawables, since onSurfaceCreated casts them; secondBounds
        // later scales texture coordinates when NPOT textures are unsupported.
        firstBounds = new Rect(0, 0, firstDrawable.getIntrinsicWidth(), firstDrawable.getIntrinsicHeight());
        secondBounds = new Rect(0, 0, secondDrawable.getIntrinsicWidth(), secondDrawable.getIntrinsicHeight());
    }

    private final boolean isNextFlip;
    private final Drawable firstDrawable; // GL Thread Only
    private final Drawable secondDrawable;
    /**
     * Filled, sorted, drawn and cleared within one onDrawFrame call.
     */
    private final ArrayList<SinglePage> drawQueue; // GL Thread Only
    private final Comparator<SinglePage> pageDepthComparator; // GL Thread Only
    private final List<SinglePage> recycledPages; // GL Thread Only
    /**
     * Even indexes hold left tiles and odd indexes right tiles; onDrawFrame reads them two at a
     * time, so the count must stay even.
     */
    private final ArrayList<TileFlip> flipTiles; // GL Thread Only
    private final List<Runnable> pendingTasks; // Lock on pendingTasks to add a task.
    /**
     * Tasks moved in during one frame and posted to the UI thread at the end of the next.
     */
    private final List<Runnable> currentTasks; // GL Thread only

    final FlipTransitionBase transition;
    final GLSurfaceView glView;
    TextPageRefresh refreshPage; // GL Thread Only
    TextPageLoadMore loadMorePage; // GL Thread Only
    private final Interpolator flipInterpolator; // GL Thread Only
    private final Interpolator tileInterpolator; // GL Thread Only
    /**
     * Z scale applied to the modelview each frame: 0.4 for forward flips, 0.45 for backward ones.
     */
    private float depthScale; // GL Thread Only

    /**
     * Negative camera distance from onSurfaceChanged; each frame translates the scene by it and
     * the projection planes derive from it.
     */
    protected float cameraZ;
    Rect firstBounds; // GL Thread Only
    Rect secondBounds;  // GL Thread Only
    /**
     * Fraction of the texture, in x and y, covered by the bitmap; (1, 1) when NPOT is supported.
     */
    PointF textureScale; // GL Thread Only, for non power-of-two textures

    private final static int texturesToCreate = 2;
    /**
     * Slot 0 holds the first drawable's texture, slot 1 the second's.
     */
    int[] textureIds = new int[texturesToCreate];
    /**
     * While set, turned pages stay animating at full progress and the last top page is redrawn on
     * frames that queue nothing.
     */
    boolean animating; // GL Thread only

    /**
     * Lasts one frame: every page texture is deleted instead of pooled, then the flag is cleared
     * after drawing.
     */
    boolean recycleAllPages; // GL Thread Only
    /**
     * releasePageTextures pools a texture only while the pool is smaller than this.
     */
    int maxTextures; // GL Thread Only, maximum number of pooled textures
    private SinglePage lastTopPage; // GL Thread Only. Last page drawn on top, redrawn while animating
    /**
     * Minimum angle gap, pi/20 or about 0.157 rad, for a page to count as apart from its neighbour
     * or a tile as lifted from flat.
     */
    public static float angleEpsilon = (float) (Math.PI / 20);

    boolean bitmapsReleased;
    /** The transition was laid out at a new size: page textures have to be made again */
    boolean sizeChanged; // GL Thread Only

    /**
     * One permit, taken by lock or tryLock and returned by unlock when lockDepth drops to zero;
     * glOwnerThread and lockDepth make it reentrant for its owner.
     */
    private final Semaphore glLock = new Semaphore(1, false);
    private Thread glOwnerThread;
    private long lockRequestTime;
    private long lockAcquireTime;
    private String lockReason;
    private AtomicInteger lockDepth = new AtomicInteger();

    /**
     * Read from GL_EXTENSIONS on surface creation; decides how the second texture is uploaded.
     */
    public boolean supportsNpot; // GLThread modifiable
    private static final String TAG = "OpenGL";

    /**
     * Drawn after everything else each frame, with depth testing off.
     */
    protected SinglePage reorderingPage;

    /**
     * Pooled GL texture id kept with its allocated size.
     */
    static class Texture {
        Texture(int textureId, int textureWidth, int textureHeight) {
            this.textureId = textureId;
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
        }

        int textureId;
        int textureWidth;
        int textureHeight;
    }

    List<Texture> texturePool = new ArrayList<Texture>();

    /**
     * Blocks until the lock is held; the owning thread only bumps lockDepth, so nested calls do
     * not deadlock. Each call needs one matching unlock.
     */
    public final void lock(final String reason) {
        Thread curThread = Thread.currentThread();
        if (curThread == glOwnerThread) {
            lockDepth.incrementAndGet();
            return;
        }

        // Taken before blocking, so lockRequestTime and lockAcquireTime bracket the wait.
        long requestTime = System.currentTimeMillis();
        glLock.acquireUninterruptibly();
        lockRequestTime = requestTime;
        lockAcquireTime = System.currentTimeMillis();
        lockReason = reason;
        glOwnerThread = curThread;
        lockDepth.incrementAndGet();
    }

    /**
     * Like lock, but waits at most 20 ms and returns false on timeout or interrupt; only a true
     * result needs an unlock.
     */
    public final boolean tryLock(final String reason) {
        boolean locked = true;
        Thread curThread = Thread.currentThread();
        if (curThread == glOwnerThread) {
            lockDepth.incrementAndGet();
        } else {
            long requestTime = System.currentTimeMillis();
            try {
                locked = glLock.tryAcquire(20, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                locked = false;
            }
            if (locked) {
                lockRequestTime = requestTime;
                lockAcquireTime = System.currentTimeMillis();
                lockReason = reason;
                glOwnerThread = curThread;
                lockDepth.incrementAndGet();
            }
        }
        return locked;
    }

    public final void unlock() {
        // Only the owner may release; any other thread gets a RuntimeException.
        if (Thread.currentThread() != glOwnerThread) {
            throw new RuntimeException("wrong thread!");
        }
        int count = lockDepth.decrementAndGet();
        // The permit returns only when the outermost hold ends; clearing the owner first stops
        // this thread from counting as owner.
        if (count == 0) {
            glOwnerThread = null;
            glLock.release();
        }
    }

    /**
     * Each tile is counted through FlipUtil.onTileAdded, and onDrawFrame makes one removal call
     * per tile. Tiles must be added left then right so the pairs line up.
     */
    public final void addTile(final TileFlip tile) {
        lock("add tile");
        try {
            FlipUtil.onTileAdded();
            flipTiles.add(tile);
        } finally {
            unlock();
        }
    }


    public final void setReorderingPage(final SinglePage reorderingPage) {
        lock("setReorderingTile");
        try {
            // The previous page goes to recycledPages; the nested lock in removeReorderingPage
            // succeeds because the lock is reentrant.
            if (this.reorderingPage != null) {
                removeReorderingPage();
            }
            this.reorderingPage = reorderingPage;
            glView.requestRender();
        } finally {
            unlock();
        }
    }

    public final void removeReorderingPage() {
        lock("removeReorderingTile");
        try {
            if (reorderingPage != null) {
                // The page is not freed here; onDrawFrame releases its textures on the GL thread
                // at the start of the next frame.
                recycledPages.add(reorderingPage);
                reorderingPage = null;
                glView.requestRender();
            }
        } finally {
            unlock();
        }
    }

    /**
     * Runs on the GL thread for each new surface; sets fixed GL state and uploads both drawables
     * as textures 0 and 1. The extension check comes first so supportsNpot is known before the
     * second upload.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        supportsNpot = extensions.contains("GL_OES_texture_npot");

        gl.glEnable(GL10.GL_TEXTURE_2D);			//Enable Texture Mapping
        gl.glShadeModel(GL10.GL_SMOOTH); 			//Enable Smooth Shading
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f); 	//Black Background
        gl.glClearDepthf(1.0f); 					//Depth Buffer Setup
        gl.glEnable(GL10.GL_DEPTH_TEST); 			//Enables Depth Testing
        // Source factor ONE with ONE_MINUS_SRC_ALPHA expects colours premultiplied by alpha;
        // onDrawFrame enables blending only for the reordering page.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        // The Type Of Depth Testing To Do
        gl.glDepthFunc(GL10.GL_LEQUAL);

        //Really Nice Perspective Calculations
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

        // Delete any previously generated textures
        gl.glDeleteTextures(texturesToCreate, textureIds, 0);


        //Get the textures out from the drawable in the Context
        // and extract the bitmaps
        // and store them in the textures array.
        gl.glGenTextures(1, textureIds, 0); 		//Generate the Textures

        // glDeleteTextures above removes ids left from an earlier surface; GL skips zero ids, so
        // on the first surface it has no effect.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

        // Throws ClassCastException unless the drawable is a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) firstDrawable).getBitmap();

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);


        gl.glGenTextures(1, textureIds, 1); // Generate the Second Texture


        // Create Second Texture
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[1]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

        bitmap = ((BitmapDrawable) secondDrawable).getBitmap();

        // Without NPOT support, each dimension is rounded up to a power of two and the bitmap
        // fills only the top-left corner, so textureScale trims texture coordinates. Example:
        // 600x800 bounds get a 1024x1024 texture and scale (0.586, 0.781).
        if (supportsNpot) {
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            textureScale = new PointF(1, 1);
        } else {
            // Allocate a power-of-two texture and upload the bitmap into its corner
            int textureWidth = JavaUtil.nextPowerOfTwo(bitmap.getWidth());
            int textureHeight = JavaUtil.nextPowerOfTwo(bitmap.getHeight());
            // Null data allocates storage without contents; texSubImage2D then fills the corner.
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, textureWidth, textureHeight, 0, GL10.GL_RGBA,
                    GL10.GL_UNSIGNED_BYTE, null);
            GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            textureScale = new PointF(secondBounds.width() / (float) textureWidth, secondBounds.height() / (float) textureHeight);
        }

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[1]);

        if (isNextFlip) {
            depthScale = 0.4f;
        } else {
            depthScale = 0.45f;
        }
    }

    /**
     * Runs for each new surface size, after onSurfaceCreated; sets the viewport, a 45-degree
     * perspective and cameraZ.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        //Sets the current view port to the new size.
        gl.glViewport(0, 0, width, height);

        //Select the projection matrix
        gl.glMatrixMode(GL10.GL_PROJECTION);

        //Reset the projection matrix
        gl.glLoadIdentity();

        float fieldOfView = 45f;
        float start = 0.1f;

        // Camera distance at which the full view height fits the field of view
        float distance = (float) (height / -2.0f / Math.sin(0.39269906282424927) * Math.sin(1.1780972480773926));


        // distance is -(height/2) x sin(1.1781)/sin(0.3927), about -2.414 x height/2. Example:
        // height 800 gives -400 x 0.92388/0.38268, about -965.7.
        cameraZ = distance;

        // The near and far planes bracket that depth: for height 800 they are 965.7-400-0.1 =
        // 565.6 and 965.7+0.1 = 965.8, leaving room up to height/2 in front of the page plane.
        GLU.gluPerspective(gl, fieldOfView, (float) width / height, -cameraZ - height / 2.0f - start, -cameraZ + start);

        //Select the modelview matrix
        gl.glMatrixMode(GL10.GL_MODELVIEW);

        //Reset the modelview matrix
        gl.glLoadIdentity();

        gl.glEnable(GL10.GL_CULL_FACE);
    }

    // Glthread
    final void releasePageTextures(GL10 gl, SinglePage page, boolean recycle) {
        // Only a visible page holding a texture gives it up, and a text page without one is still
        // reset. The id goes to texturePool when there is no GL, or when recycling is allowed and
        // the pool has room; otherwise it is deleted now.
        if (page.hasTexture()) {
            if (page.isVisible()) {
                int textureId = page.textureIds[0];
                int w = page.textureWidth;
                int h = page.textureHeight;
                if (gl == null || (recycle && texturePool.size() < maxTextures)) {
                    texturePool.add(new Texture(textureId, w, h));
                } else {
                    gl.glDeleteTextures(1, page.textureIds, 0);
                }
                page.reset(gl);
            }
        } else {
            if (page.textPage) {
                page.reset(gl);
            }
        }
    }

    /**
     * Holds the lock for the whole frame, so setters on other threads wait until it ends; the
     * animating field is copied once so every check in this frame sees one value.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        lock("onDrawFrame");
        boolean animating = this.animating;
        try {
            boolean hasFlipTiles = !flipTiles.isEmpty();
            // A size change becomes one frame of recycleAllPages.
            if (sizeChanged) {
                recycleAllPages = true;
                sizeChanged = false;
            }

            // release textures
            {
                for (int i = allPages.size() - 1; i >= 0; i--) {
                    SinglePage page = allPages.get(i);
                    // recycleAllPages deletes every texture outright, while a pending redraw
                    // returns the texture to the pool.
                    if (recycleAllPages) {
                        releasePageTextures(gl, page, false);
                    } else if (page.redrawPending) {
                        releasePageTextures(gl, page, true);
                    }
                }
                // Pages handed over by removeReorderingPage are freed here on the GL thread and
                // then forgotten.
                if (recycledPages.size() > 0) {
                    for (int i = recycledPages.size() - 1; i >= 0; i--) {
                        SinglePage page = recycledPages.get(i);
                        releasePageTextures(gl, page, false);
                    }
                    recycledPages.clear();
                }
            }

            gl.glClearColor(0f, 0f, 0f, 0f);

            gl.glLoadIdentity();

            // The modelview is rebuilt each frame: the scene moves back by cameraZ and depth
            // shrinks by depthScale.
            gl.glTranslatef(0.0f, 0.0f, cameraZ);
            gl.glScalef(1f, 1f, depthScale);

            int count = allPages.size();
            SinglePage lastPage = null;
            int drawnPages = 0;
            boolean flipping = hasFlipTiles;
            for (int i = 0; i < count; i++) {
                SinglePage page = allPages.get(i);

                if (page.hasBitmap()) {
                    page.loadTexture(gl);
                }

                float progress = 0;
                // Pending pages keep their angle; others interpolate from nextAngle to
                // targetAngle. Example: 0 to pi at progress 0.5 with the forward interpolator
                // gives 0.891 x pi, about 2.80 rad.
                if (page.animating && !page.pending) {
                    progress = page.getProgress();

                    float interpolation = flipInterpolator.getInterpolation(progress);
                    float nextAngle = page.nextAngle;
                    float angle = nextAngle + interpolation * (page.targetAngle - page.nextAngle);
                    // Angles within 0.001 of 0 or pi snap to the end for pages flipping that way
                    // or not turned, so they lie exactly flat.
                    if (angle < 0.001f && (page.direction == FlipUtil.Direction.NEXT || !page.turnedPage)) {
                        angle = 0;
                    } else if (angle >= Math.PI - 0.001f && (page.direction == FlipUtil.Direction.PREVIOUS || !page.turnedPage)) {
                        angle = (float) Math.PI;
                    }
                    page.setAngle(angle);
                    flipping = true;
                    // A turned page stays animating at progress 1 while the animating flag is set;
                    // other pages finish at once. onEndFlip fires only for turned pages,
                    // onPageFlipDone for every finishing page.
                    if (progress == 1.0f && (!animating || !page.turnedPage)) {
                        page.animating = false;
                        if (page.turnedPage) {
                            transition.onEndFlip(page.direction);
                        }
                        transition.onPageFlipDone(page);
                    }
                }

                float top = page.getAngle();
                // The first page is compared against angle 0.
                float angleDelta = top - (lastPage != null ? lastPage.getAngle() : 0f);
                // A page is queued only when it is at least angleEpsilon past the previous page
                // and one of the two is animating. Example: previous at 0, this at 0.1 rad is
                // skipped, at 0.2 rad it is queued.
                if (!(angleDelta < angleEpsilon) && (page.animating || lastPage != null && lastPage.animating)) {
                    flipping |= progress > 0 && progress < 1.0f;
                    drawQueue.add(page);
                    drawnPages++;
                }
                lastPage = page;
            }
            // When pages will be drawn or the last top page reused, only depth is cleared and the
            // old colour stays underneath; otherwise colour is cleared too.
            if (!drawQueue.isEmpty() || (animating && lastTopPage != null)) {
                gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
            } else {
                gl.glClear(GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT);
            }
            if (!drawQueue.isEmpty()) {
                // After sorting, the last page is drawn last and kept as lastTopPage for frames
                // that queue nothing.
                Collections.sort(drawQueue, pageDepthComparator);
                count = drawQueue.size();
                for (int i = 0; i < count; i++) {
                    SinglePage page = drawQueue.get(i);
                    page.draw(gl);
                }
                lastTopPage = drawQueue.get(drawQueue.size() - 1);
                drawQueue.clear();
            } else if (animating && lastTopPage != null && !lastTopPage.contentMissing) {
                // reuse the last top drawable until flipping is done
                lastPage = lastTopPage;
                // Redraws the remembered page only while animating and only if its content is
                // present.
                lastPage.draw(gl);
            }
            recycleAllPages = false;
            // Once any page is queued, all flip tiles are released and dropped; the count is
            // captured before clear so the UI thread reports how many went.
            if (drawnPages > 0) {
                for (int i = flipTiles.size() - 1; i >= 0; i--) {
                    TileFlip tile = flipTiles.get(i);
                    releasePageTextures(gl, tile, false);
                }
                final int tileCount = this.flipTiles.size();
                AndroidUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FlipUtil.onTilesRemoved(tileCount);

                    }
                });
                flipTiles.clear();
            }

            // Walks pairs from the end in steps of two, so removing a pair never shifts unvisited
            // ones. A pair lives while its left tile's progress is below 1, or it keeps animating
            // unstopped, and its owner is active; its angle is pi times the bounce interpolation.
            for (int i = flipTiles.size() - 2; i >= 0; i -= 2) {
                final TileFlip leftTile = flipTiles.get(i);
                final TileFlip rightTile = flipTiles.get(i + 1);

                float h = leftTile.getProgress();
                float delta = tileInterpolator.getInterpolation(h);
                if ((h < 1f || (leftTile.keepAnimating && !leftTile.stopped)) && leftTile.owner != null && leftTile.owner.active) {
                    leftTile.setAngle((float) Math.PI * delta);
                } else {
                    releasePageTextures(gl, leftTile, false);
                    releasePageTextures(gl, rightTile, false);
                    flipTiles.remove(i + 1);
                    flipTiles.remove(i);
                    // Two removal calls match the two onTileAdded calls made when the pair was
                    // added.
                    AndroidUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FlipUtil.onTileRemoved();
                            FlipUtil.onTileRemoved();
                        }
                    });
                }
            }

            // Second pass over surviving pairs: uploads pending bitmaps and draws each pair.
            for (int i = flipTiles.size() - 2; i >= 0; i -= 2) {
                final TileFlip leftTile = flipTiles.get(i);
                final TileFlip rightTile = flipTiles.get(i + 1);

                if (leftTile.hasBitmap()) {
                    leftTile.loadTexture(gl);
                }
                if (rightTile.hasBitmap()) {
                    rightTile.loadTexture(gl);
                }

                // Below pi/2 the left tile is drawn first, skipped while within angleEpsilon of
                // flat, then the right; past pi/2 the order reverses and the right is skipped once
                // the left is within angleEpsilon of pi.
                if (leftTile.angle < (float) Math.PI / 2) {
                    if (leftTile.getAngle() > angleEpsilon) {
                        leftTile.draw(gl);
                    }
                    rightTile.draw(gl);
                } else {
                    if (leftTile.getAngle() < Math.PI - angleEpsilon) {
                        rightTile.draw(gl);
                    }
                    leftTile.draw(gl);
                }
            }

            // draw the reorderingPage
            if (reorderingPage != null) {
                if (reorderingPage.hasBitmap()) {
                    reorderingPage.loadTexture(gl);
                }
                // With depth testing off and blending on, the reordering page lands over
                // everything; both states are restored to what onSurfaceCreated set.
                gl.glDisable(GL10.GL_DEPTH_TEST);
                gl.glEnable(GL10.GL_BLEND);
                reorderingPage.draw(gl);
                gl.glDisable(GL10.GL_BLEND);
                gl.glEnable(GL10.GL_DEPTH_TEST);
            }

            // Any animation this frame requests another, which keeps the flip moving.
            if (flipping) {
                glView.requestRender();
            }

            // glGetError returns one pending error; known codes are logged and others ignored.
            int error = gl.glGetError();
            if (error != GL10.GL_NO_ERROR) {
                if (error == GL10.GL_OUT_OF_MEMORY) {
                    Log.w(TAG, "OpenGL is out of memory, that's bad");
                } else if (error == GL10.GL_INVALID_OPERATION) {
                    Log.w(TAG, "OpenGL says invalid operation");
                } else if (error == GL10.GL_INVALID_VALUE) {
                    Log.w(TAG, "OpenGL says invalid value");
                } else if (error == GL10.GL_INVALID_ENUM) {
                    Log.w(TAG, "OpenGL says invalid enum");
                } else if (error == GL10.GL_STACK_OVERFLOW) {
                    Log.w(TAG, "OpenGL says stack overflow");
                } else if (error == GL10.GL_STACK_UNDERFLOW) {
                    Log.w(TAG, "OpenGL says stack underflow");
                }
            }

            // Two-stage handoff: tasks moved to currentTasks in one frame reach the UI thread at
            // the end of the next, after it has drawn; requestRender guarantees that next frame.
            // Holding the monitor keeps queueRunnable out during the move.
            synchronized (pendingTasks) { // let done tasks drain
                for (Runnable task : currentTasks) {
                    AndroidUtil.runOnUiThread(task);
                }
                currentTasks.clear();
                if (!pendingTasks.isEmpty()) {
                    currentTasks.addAll(pendingTasks);
                    pendingTasks.clear();
                    glView.requestRender();
                }
            }
        } finally {
            unlock();
        }
    }

    /**
     * Example: with 3 visible pages, 3 yields loadMorePage, -1 yields refreshPage and 4 yields
     * null.
     */
    public final SinglePage getPage(int i) {
        SinglePage page;
        if (i >= 0 && i < visiblePages.size()) {
            page = visiblePages.get(i);
        } else if (i == -1) {
            page = refreshPage;
        } else if (i == visiblePages.size()) {
            page = loadMorePage;
        } else {
            page = null;
        }
        return page;
    }

    /**
     * Callable from any thread; onDrawFrame moves the task over in one frame and posts it to the
     * UI thread at the end of the following one.
     */
    public final void queueRunnable(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    /**
     * bitmapsReleased is set before locking, so it is already true while a running frame finishes.
     * Tiles are reported to FlipUtil on the calling thread, not posted to the UI thread as in
     * onDrawFrame. Each page drops its bitmap and first texture id, and the texture pool is
     * emptied.
     */
    final void releaseBitmaps() {
        bitmapsReleased = true;
        lock("noBitmaps");
        try {
            if (!flipTiles.isEmpty()) {
                FlipUtil.onTilesRemoved(flipTiles.size());
                flipTiles.clear();
            }
            for (SinglePage page : allPages) {
                page.releaseBitmap();
                page.textureIds[0] = 0;
            }
            if (texturePool.size() > 0) {
                int[] textureid = new int[1];
                for (Texture texture : texturePool) {
                    textureid[0] = texture.textureId;
                }
                texturePool.clear();
            }
        } finally {
            unlock();
        }
    }
}
