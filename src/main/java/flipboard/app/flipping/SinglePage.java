/*
 * Renders one page of a flip animation with OpenGL ES 1 as two textured, shaded quads, one for
 * each half of the page, that fold around a shared hinge line. setLayout and updateBuffers fix the
 * page size, texture size and texture coordinates; setBitmap stages a bitmap, and loadTexture
 * later uploads it on the GL thread and recycles it. startFlip prepares a flip's target angle and
 * start time, setAngle moves the page within zero to pi, and draw bends the front half by the
 * previous page's angle and the back half by this page's angle. The vertex, color and coordinate
 * arrays and buffers are static and shared by every page, so each draw refills them before it
 * hands them to GL.
 */
package flipboard.app.flipping;

import android.util.Log;

import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SinglePage {
    /**
     * Shading strength for the front side of a bent page
     */
    private static final float SLOPE = 0.6f;

    // Shading strength for the back side of a bent page
    private static final float SLOPEB = 0.15f / 2f;

    /**
     * Four vertices of x, y, z for one triangle strip; draw rewrites the bent coordinates on every
     * call.
     */
    protected static final float[] frontVertices = new float[12];
    protected static final float[] backVertices = new float[12];
    /**
     * Four vertices of RGBA; draw only writes the RGB entries, so each alpha stays at the 1 set by
     * the static initializer.
     */
    private static final float[] frontColors = new float[16];
    private static final float[] backColors = new float[16];
    /**
     * Four u, v pairs for the four vertices, in the same order as the vertex arrays.
     */
    private static final float[] frontTexCoords = new float[8];
    private static final float[] backTexCoords = new float[8];

    // Fraction of the flip duration by which synchronized flips are staggered
    public static float flipSpeed = .1f;

    /**
     * Counters bumped by draw and setAngle; nothing in this class reads them back.
     */
    public int drawCount = 0;
    public int updateCount = 0;
    public boolean bitmapMissing = true;
    public boolean contentMissing = true;
    public boolean textPage = false;

    protected int width;
    protected int height;
    protected int textureWidth;
    protected int textureHeight;
    protected float offsetX;
    protected float offsetY;
    protected int sourceWidth;
    protected long animationStartTime;
    protected float animationDuration;
    boolean vertical;
    int cachedIndex = -1;
    int pageIndex;
    boolean sizeAdjusted;
    FlipUtil.Direction direction;
    boolean turnedPage;
    volatile boolean pending;

    /**
     * Kept within zero to pi by setAngle: pi leaves the back half lying flat on its own side, zero
     * folds it fully over onto the front half.
     */
    protected float angle = (float) Math.PI;// starts completely flipped

    // This is the angle where flipping must stop
    float targetAngle;

    // This is the next angle to show
    float nextAngle;

    public boolean visible;

    public boolean animating;
    public boolean redrawPending;

    /**
     * One-element array so glGenTextures can write the id into it; zero means this page has no
     * texture.
     */
    protected int[] textureIds = new int[1];

    protected final FlipTransitionBase transition;
    /**
     * Direct buffers shared by all pages, because the GL pointer calls need native memory rather
     * than Java arrays.
     */
    private static final FloatBuffer frontColorBuffer;
    private static final FloatBuffer backColorBuffer;
    protected static final FloatBuffer frontTexCoordBuffer;
    protected static final FloatBuffer backTexCoordBuffer;
    protected static final FloatBuffer backVertexBuffer;
    protected static final FloatBuffer frontVertexBuffer;
    protected FlippingBitmap bitmap;
    protected OpenGLTransitionRenderer renderer;

    public SinglePage(FlipTransitionBase transition, OpenGLTransitionRenderer renderer) {
        this.transition = transition;
        this.renderer = renderer;
    }

    static {
        // Every channel starts at 1, and the alpha entries are never written again.
        for (int i = 0; i < frontColors.length; i++) {
            backColors[i] = 1;
            frontColors[i] = 1;
        }

        // Four bytes per float in native byte order, which the glXxxPointer calls expect.
        ByteBuffer cb = ByteBuffer.allocateDirect(frontColors.length * 4);
        cb.order(ByteOrder.nativeOrder());
        frontColorBuffer = cb.asFloatBuffer();

        ByteBuffer bb = ByteBuffer.allocateDirect(frontColors.length * 4);
        bb.order(ByteOrder.nativeOrder());
        backColorBuffer = bb.asFloatBuffer();

        // Thirty-two bytes hold the eight floats of one texture coordinate set.
        bb = ByteBuffer.allocateDirect(32);
        bb.order(ByteOrder.nativeOrder());
        frontTexCoordBuffer = bb.asFloatBuffer();

        bb = ByteBuffer.allocateDirect(32);
        bb.order(ByteOrder.nativeOrder());
        backTexCoordBuffer = bb.asFloatBuffer();

        bb = ByteBuffer.allocateDirect(frontVertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        frontVertexBuffer = bb.asFloatBuffer();

        bb = ByteBuffer.allocateDirect(backVertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        backVertexBuffer = bb.asFloatBuffer();
    }

    /**
     * Centers the page within the source area and then shifts it by the given offsets, before the
     * texture coordinates are rebuilt.
     */
    public final void setLayout(boolean vertical, int width, int height, int sourceWidth, int sourceHeight, float xOffset,
                          float yOffset) {
        this.vertical = vertical;
        this.width = width;
        this.height = height;
        this.sourceWidth = sourceWidth;

        // Example: source width 1080, page width 540 and xOffset 0 give offsetX = -540 + 270 =
        // -270.
        offsetY = -sourceHeight / 2f + height / 2f + yOffset;
        offsetX = -sourceWidth / 2f + width / 2f + xOffset;
        updateBuffers();
    }

    /**
     * Picks the texture size for the current layout and writes the scaled texture coordinates into
     * whichever coordinate buffers this page draws from.
     */
    void updateBuffers() {
        if (!renderer.supportsNpot) {
            // Without support for non-power-of-two textures, a 300 by 500 page needs a 512 by 512
            // texture, and the bitmap fills only its corner.
            textureWidth = JavaUtil.nextPowerOfTwo(width);
            textureHeight = JavaUtil.nextPowerOfTwo(height);

            // Texture is padded up to a power of two
            sizeAdjusted = true;
        } else {
            textureWidth = width;
            textureHeight = height;

            // Round odd sizes up to even ones
            if ((textureWidth & 1) == 1) {
                textureWidth++;
                sizeAdjusted = true;
            }

            if ((textureHeight & 1) == 1) {
                textureHeight++;
                sizeAdjusted = true;
            }
        }

        float textureCoordsWidth;
        float textureCoordsHeight;

        // Text pages sample from the renderer's shared texture, so they are scaled against
        // firstBounds rather than against their own texture.
        if (textPage) {
            textureCoordsWidth = sourceWidth / (float) renderer.firstBounds.width();
            textureCoordsHeight = height / (float) renderer.firstBounds.height();
        } else {
            textureCoordsWidth = width / (float) textureWidth;
            textureCoordsHeight = height / (float) textureHeight;
        }

        // In vertical mode the front half maps to the top half of the image (v from 0 to .5) and
        // the back half to the bottom (v from .5 to 1).
        if (vertical) {
            frontTexCoords[0] = 1;
            frontTexCoords[1] = 0;
            frontTexCoords[2] = 0;
            frontTexCoords[3] = 0;
            frontTexCoords[4] = 1;
            frontTexCoords[5] = .5f;
            frontTexCoords[6] = 0;
            frontTexCoords[7] = .5f;

            backTexCoords[0] = 1;
            backTexCoords[1] = .5f;
            backTexCoords[2] = 0;
            backTexCoords[3] = .5f;
            backTexCoords[4] = 1;
            backTexCoords[5] = 1;
            backTexCoords[6] = 0;
            backTexCoords[7] = 1;
        } else {
            // In horizontal mode the front half maps to the left half of the image (u from 0 to
            // .5) and the back half to the right (u from .5 to 1).
            frontTexCoords[0] = 0;
            frontTexCoords[1] = 0;
            frontTexCoords[2] = 0;
            frontTexCoords[3] = 1;
            frontTexCoords[4] = .5f;
            frontTexCoords[5] = 0;
            frontTexCoords[6] = .5f;
            frontTexCoords[7] = 1;

            backTexCoords[0] = .5f;
            backTexCoords[1] = 0;
            backTexCoords[2] = .5f;
            backTexCoords[3] = 1;
            backTexCoords[4] = 1;
            backTexCoords[5] = 0;
            backTexCoords[6] = 1;
            backTexCoords[7] = 1;
        }

        // Even indices are u and odd indices are v; e.g. width 300 in a 512 texture gives a scale
        // of about 0.586, so u = .5 becomes about 0.293.
        for (int i = 0; i < frontTexCoords.length; i++) {
            if (i % 2 == 0) {
                frontTexCoords[i] *= textureCoordsWidth;
                backTexCoords[i] *= textureCoordsWidth;
            } else {
                frontTexCoords[i] *= textureCoordsHeight;
                backTexCoords[i] *= textureCoordsHeight;
            }
        }

        // draw locks the same buffer while it reads it, so it never reads coordinates that are
        // only half written.
        FloatBuffer front = getFrontTexCoordBuffer();
        synchronized (front) {
            front.put(frontTexCoords);
            front.position(0);
        }

        FloatBuffer back = getBackTexCoordBuffer();
        synchronized (back) {
            back.put(backTexCoords);
            back.position(0);
        }
    }

    /**
     * Text pages share a coordinate buffer owned by TextPage; every other page uses the static
     * buffer in this class.
     */
    FloatBuffer getFrontTexCoordBuffer() {
        return textPage ? TextPage.sharedFrontTexCoordBuffer : frontTexCoordBuffer;
    }

    FloatBuffer getBackTexCoordBuffer() {
        return textPage ? TextPage.sharedBackTexCoordBuffer : backTexCoordBuffer;
    }

    /**
     * Takes ownership of the given bitmap under the renderer lock; a null bitmap changes nothing.
     */
    public final void setBitmap(FlippingBitmap bitmap) {
        renderer.lock("setBitmap");
        try {
            if (bitmap != null) {
                bitmapMissing = false;
                contentMissing = false;
                // The missing flags are already cleared, but the bitmap is recycled and not kept.
                if (renderer.bitmapsReleased) {
                    // Bitmaps have been released, so don't keep this one
                    ViewScreenshotCreator.recycleBitmap(bitmap);
                    return;
                }

                if (this.bitmap != null) {
                    // Release the bitmap being replaced
                    ViewScreenshotCreator.recycleBitmap(this.bitmap);
                }

                this.bitmap = bitmap;
                renderer.glView.requestRender();
            }
        } finally {
            renderer.unlock();
        }
    }

    protected void onAngleChanged(float angle) {

    }

    public final float getAngle() {
        return angle;
    }

    /**
     * Clamps the angle to zero through pi; when the value really changes it asks for a redraw and
     * tells the next page, whose front half follows this angle.
     */
    public void setAngle(float newAngle) {
        updateCount++;

        // Example: -0.2 becomes 0, and 4.0 becomes pi (about 3.1416).
        newAngle = Math.min((float) Math.PI, Math.max(0, newAngle));

        boolean changed = this.angle != newAngle;

        this.angle = newAngle;

        if (changed) {
            renderer.glView.requestRender();

            // Notify change of angle to next page.
            SinglePage next = getNextPage();
            if (next != null) {
                next.onAngleChanged(newAngle);
            }
        }
    }

    /**
     * Returns the angle of the previous page or 0 if there isn't one
     */
    private float getPreviousAngle() {
        SinglePage previousPage = getPreviousPage();
        // With no previous page the front half is drawn as if the previous angle were zero, which
        // lays it flat on its own side.
        return previousPage != null ? previousPage.angle : 0;
    }

    public final boolean hasTexture() {
        return textureIds[0] != 0;
    }

    public final boolean hasBitmap() {
        return bitmap != null;
    }


    /**
     * Draws this page to the screen in its current state
     */
    public void draw(GL10 gl) {
        if (frontVertices == null) {
            return;
        }

        // Builds both halves from the previous page's angle and this page's angle, shades them,
        // and draws each as a four-vertex strip in the page's translated frame.
        drawCount++;

        // Save current matrix
        gl.glPushMatrix();

        // Translate the page into position
        gl.glTranslatef(offsetX, -offsetY, 0);

        // Text pages bind the renderer's shared texture; other pages bind their own texture, or
        // draw untextured if they have none yet.
        if (textPage) {
            gl.glEnable(GL10.GL_TEXTURE_2D);

            // Bind the correct texture
            gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.textureIds[0]);
        } else if (textureIds[0] != 0) {
            gl.glEnable(GL10.GL_TEXTURE_2D);

            // Bind the correct texture
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        } else {
            gl.glDisable(GL10.GL_TEXTURE_2D);
        }

        // Angles are mirrored as pi minus the angle, so an angle of pi maps to zero, where the
        // sine is 0 and the half lies flat.
        float previousAngle = (float) Math.PI - getPreviousAngle();
        float currentAngle = (float) Math.PI - angle;
        float sinPrev;
        float cosPrev;
        float sinCurrent;
        float cosCurrent;
        float halfSize;

        if (vertical) {
            halfSize = height / 2f;
        } else {
            halfSize = width / 2f;
        }

        // Half of the folding dimension is the radius of the rotation around the hinge; e.g. a
        // page 600 wide in horizontal mode gives 300.
        sinPrev = (float) (Math.sin(previousAngle) * halfSize);
        cosPrev = (float) (-Math.cos(previousAngle) * halfSize);
        sinCurrent = (float) (Math.sin(currentAngle) * halfSize);
        cosCurrent = (float) (Math.cos(currentAngle) * halfSize);

        // Vertical mode hinges along the horizontal center line: vertices 2 and 3 of the front and
        // 0 and 1 of the back lie on it, and the far edges move in y and z.
        if (vertical) {
            frontVertices[7] = frontVertices[8] = frontVertices[10] = frontVertices[11] = 0;
            backVertices[1] = backVertices[2] = backVertices[4] = backVertices[5] = 0;

            float offsetXLocal = width / 2f;
            frontVertices[6] = frontVertices[0] = offsetXLocal;
            frontVertices[3] = frontVertices[9] = -offsetXLocal;

            backVertices[6] = backVertices[0] = offsetXLocal;
            backVertices[3] = backVertices[9] = -offsetXLocal;

            // With no previous page, cosPrev is +halfSize and sinPrev is 0, so the front's outer
            // edge sits flat at y = halfSize.
            frontVertices[1] = cosPrev;
            frontVertices[2] = sinPrev;
            frontVertices[4] = cosPrev;
            frontVertices[5] = sinPrev;

            backVertices[7] = -cosCurrent;
            backVertices[8] = sinCurrent;
            backVertices[10] = -cosCurrent;
            backVertices[11] = sinCurrent;
        } else {
            // Horizontal mode hinges along the vertical center line at x = 0, and the outer edges
            // move in x and z.
            frontVertices[6] = frontVertices[8] = frontVertices[9] = frontVertices[11] = 0;
            backVertices[3] = backVertices[2] = backVertices[5] = backVertices[0] = 0;

            float offsetYLocal = height / 2f;
            frontVertices[7] = frontVertices[1] = offsetYLocal;
            frontVertices[4] = frontVertices[10] = -offsetYLocal;

            backVertices[7] = backVertices[1] = offsetYLocal;
            backVertices[4] = backVertices[10] = -offsetYLocal;

            frontVertices[0] = -cosPrev;
            frontVertices[2] = sinPrev;
            frontVertices[3] = -cosPrev;
            frontVertices[5] = sinPrev;

            // Angle pi gives x = halfSize, z = 0 (flat on the right); pi/2 gives x = 0, z =
            // halfSize (standing upright); zero gives x = -halfSize (folded onto the left).
            backVertices[6] = cosCurrent;
            backVertices[8] = sinCurrent;
            backVertices[9] = cosCurrent;
            backVertices[11] = sinCurrent;
        }

        // The shared buffers are rewritten on each call because every page uses them with its own
        // angles.
        frontVertexBuffer.put(frontVertices);
        frontVertexBuffer.position(0);

        backVertexBuffer.put(backVertices);
        backVertexBuffer.position(0);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
                GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
                GL10.GL_REPEAT);
        // The client states are turned on here and off again at the end, so the enabled state does
        // not persist once draw returns.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        // Clockwise winding matches the vertex order used in both strips.
        gl.glFrontFace(GL10.GL_CW);

        // Shading factors depending on how far this page and the previous one are bent
        float backF = 1;
        float backB = 1;

        float f = 1;
        float b = 1;

        // Only one of f and b darkens: angle 0 gives f = 0.4, angle pi/2 gives b = 1 - 0.075 =
        // 0.925, and angle pi leaves both at 1.
        if (angle < (float) Math.PI / 2) {
            f = (float) (1 - SLOPE * Math.cos(angle));
        } else {
            b = (float) (1 - SLOPEB * Math.sin(angle));
        }

        float previousAngle2 = getPreviousAngle();
        // Previous angle pi gives backF = 1 - 0.6 = 0.4; previous angle zero leaves backF at 1,
        // and backB is also 1 because the sine of zero is 0.
        if (previousAngle2 > (float) Math.PI / 2) {
            backF = (float) (1 + SLOPE * Math.cos(previousAngle2));
        } else {
            backB = (float) (1 - SLOPEB * Math.sin(previousAngle2));
        }

        // The front's outer edge (vertices 0 and 1) gets f and its hinge edge (vertices 2 and 3)
        // gets f times backB, so the shade blends across the half.
        frontColors[0] = frontColors[1] = frontColors[2] = frontColors[4] = frontColors[5] = frontColors[6] = f;
        frontColors[8] = frontColors[9] = frontColors[10] = frontColors[12] = frontColors[13] = frontColors[14] =
                f * backB;

        frontColorBuffer.put(frontColors);
        frontColorBuffer.position(0);

        gl.glColorPointer(4, GL10.GL_FLOAT, 0, frontColorBuffer);
        // Locks the coordinate buffer that updateBuffers writes, for as long as GL reads it during
        // the draw.
        synchronized (getFrontTexCoordBuffer()) {
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, frontVertexBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, getFrontTexCoordBuffer());
            // Twelve floats over three coordinates per vertex gives a four-vertex strip, which
            // makes two triangles.
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, frontVertices.length / 3);
        }

        // On the back half the hinge vertices get b times backF and the outer vertices get backF
        // alone.
        backColors[0] = backColors[1] = backColors[2] = backColors[4] = backColors[5] = backColors[6] =
                b * backF;
        backColors[8] = backColors[9] = backColors[10] = backColors[12] = backColors[13] = backColors[14] = backF;

        backColorBuffer.put(backColors);
        backColorBuffer.position(0);

        gl.glColorPointer(4, GL10.GL_FLOAT, 0, backColorBuffer);
        synchronized (getBackTexCoordBuffer()) {
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, backVertexBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, getBackTexCoordBuffer());
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, backVertices.length / 3);
        }

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

        // Set matrix to same state than in the beginning
        gl.glPopMatrix();
    }

    /**
     * Loads bitmap in the bitmap staging area to an OpenGL texture
     */
    public final void loadTexture(GL10 gl) {
        long t0 = System.currentTimeMillis();
        boolean reusedTexture = false;

        // Recomputes the texture size first, so the zero check and the pool match below use the
        // current layout.
        updateBuffers();

        // Lock while the bitmap is in use
        renderer.lock("load gl texture");
        try {
            if (bitmap != null) {
                // Returning here runs the finally block, but also skips the off-screen draw at the
                // end.
                if (textureHeight == 0 || textureWidth == 0) {
                    Log.w("flipping", Format.format("Size is 0 for page %s while trying to load a bitmap", pageIndex));

                    return;
                }

                // Searches the pool from the end and takes the first free texture with the same
                // width and height; it is removed so no other page can take it.
                if (textureIds[0] == 0) {
                    // Reuse a pooled texture of the same size
                    int textureId = 0;
                    for (int index = renderer.texturePool.size() - 1; index >= 0; index--) {
                        OpenGLTransitionRenderer.Texture texture = renderer.texturePool.get(index);
                        if (texture.textureWidth == textureWidth && texture.textureHeight == textureHeight) {
                            renderer.texturePool.remove(index);
                            textureId = texture.textureId;
                            break;
                        }
                    }
                    if (textureId != 0) {
                        textureIds[0] = textureId;
                        reusedTexture = true;
                    }
                }

                // Texture is larger than the bitmap
                if (sizeAdjusted) {
                    // Generate blank texture to "fill in" if we haven't got one yet
                    if (textureIds[0] == 0) {
                        // Allocates storage for the whole padded texture with no pixel data; the
                        // bitmap is then copied into its top-left corner.
                        gl.glGenTextures(1, textureIds, 0);
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
                        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, textureWidth, textureHeight, 0,
                                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
                    } else {
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
                    }

                    // Update
                    gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap.width, bitmap.height,
                            GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bitmap.getPixels());
                } else {
                    // Create a texture sized to the bitmap if we haven't got one yet
                    if (textureIds[0] == 0) {
                        // The texture is created at the bitmap's own size, using the bitmap's
                        // pixels as its contents.
                        gl.glGenTextures(1, textureIds, 0);
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
                        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmap.width, bitmap.height, 0,
                                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bitmap.getPixels());
                    } else {
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
                        gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap.width, bitmap.height,
                                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bitmap.getPixels());
                    }
                }

                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

                // Once the pixels are in GL the bitmap is recycled and the reference dropped, so
                // hasBitmap turns false.
                ViewScreenshotCreator.recycleBitmap(bitmap);
                bitmap = null;
            }
        } finally {
            renderer.unlock();
        }

        // Also runs when there was no bitmap; the page is drawn once, shifted two source widths to
        // the side, and the matrix is restored afterwards.
        if (!reusedTexture) {
            // Draw the page once off screen
            gl.glPushMatrix();
            gl.glTranslatef(sourceWidth * 2, 0, 0);
            draw(gl);
            gl.glPopMatrix();
        }
    }

    /**
     * True only when this page and the previous one both lie flat (within 0.001 of zero or pi) and
     * this page has a texture; e.g. angle pi with no previous page counts as flat.
     */
    final boolean isVisible() {
        float previousAngle = getPreviousAngle();
        double limit = 0.001;
        boolean isPageVisible = (angle >= (float) Math.PI - limit || angle <= limit) && (previousAngle >= (float) Math.PI - limit || previousAngle <= limit);
        return isPageVisible && textureIds[0] != 0;
    }

    void reset(GL10 gl) {
        // Forget the texture
        textureIds[0] = 0;
        // With the id zeroed, hasTexture is false, and the next loadTexture takes a pooled texture
        // or generates a new one.
        releaseBitmap();
        redrawPending = false;
        bitmapMissing = true;
    }

    /**
     * Recycles any staged bitmap under the renderer lock, the same lock that setBitmap and
     * loadTexture hold.
     */
    void releaseBitmap() {
        renderer.lock("release bitmap");
        try {
            if (bitmap != null) {
                ViewScreenshotCreator.recycleBitmap(bitmap);
                bitmap = null;
            }
        } finally {
            renderer.unlock();
        }
    }

    /**
     * Initializes a flip starting from the current animation frame
     *
     * @param velocity Angle change per frame, limited to between 0.006 and 0.1 in either direction.
     * @param duration How many milliseconds should flipping this page take.
     */
    public final void startFlip(FlipUtil.Direction direction, boolean findTarget, float velocity, int duration,
                                boolean synchronize) {
        this.animationDuration = duration;
        this.direction = direction;

        // Example: a velocity of 0.003 at angle 1.0 is below the minimum and angle is under pi/2,
        // so it becomes -0.006, heading for zero.
        if (Math.abs(velocity) < 0.006f) {
            if (angle > (float) Math.PI / 2) {
                velocity = 0.006f;
            } else {
                velocity = -0.006f;
            }
        } else {
            if (velocity > 0) {
                // Example: 0.25 is capped to 0.1, and -0.4 becomes -0.1.
                velocity = Math.min(velocity, 0.1f);
            } else {
                velocity = Math.max(velocity, -0.1f);
            }
        }

        // A NEXT flip moving toward zero, or a PREVIOUS flip moving toward pi, counts as turning
        // the page and tells the transition; otherwise the page springs back.
        if (findTarget) {
            if (this.direction == flipboard.app.flipping.FlipUtil.Direction.NEXT) {
                if (velocity < 0) {
                    transition.onStartFlip(FlipUtil.Direction.NEXT);
                    turnedPage = true;
                } else {
                    turnedPage = false;
                }
            } else {
                if (velocity > 0) {
                    transition.onStartFlip(FlipUtil.Direction.PREVIOUS);
                    turnedPage = true;
                } else {
                    turnedPage = false;
                }
            }
            transition.setIdle();
        }

        // The sign of the final velocity alone picks the end angle: positive ends at pi, negative
        // or zero ends at 0.
        if (velocity > 0) {
            targetAngle = (float) Math.PI;
        } else {
            targetAngle = 0;
        }

        nextAngle = angle + velocity;
        animationStartTime = System.currentTimeMillis();

        // The neighbor checked is the page flipped just before this one: the previous page for
        // NEXT, the next page for PREVIOUS.
        SinglePage next = this.direction == FlipUtil.Direction.NEXT ? getPreviousPage() : getNextPage();

        if (next != null && next.animating) {
            if (synchronize) {
                // Example: duration 500 and flipSpeed 0.1 give 50, so this page starts at least 50
                // ms after its neighbor started.
                int flipDuration = (int) (flipSpeed * duration);
                int animationDurationMillis = flipDuration;

                animationStartTime = Math.max(System.currentTimeMillis(),
                        next.animationStartTime + animationDurationMillis);
            } else {
                animationStartTime = Math.max(System.currentTimeMillis(),
                        next.animationStartTime);
            }
        }
    }

    public final float getProgress() {
        // Elapsed time over duration, kept between 0.001 and 1; a start time still in the future
        // from staggering gives 0.001, and 250 ms of a 500 ms flip gives 0.5.
        return JavaUtil.clampFloat((System.currentTimeMillis() - animationStartTime) / animationDuration, 0.001f, 1);
    }

    /**
     * Neighbors are looked up by index through the renderer; callers in this class check for null
     * before using the result.
     */
    public SinglePage getNextPage() {
        return renderer.getPage(pageIndex + 1);
    }

    public SinglePage getPreviousPage() {
        return renderer.getPage(pageIndex - 1);
    }
}
