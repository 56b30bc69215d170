package flipboard.app.flipping;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A screenshot of a page, kept as RGBA pixels ready to be uploaded as an OpenGL texture by {@link SinglePage}.
 * Instances come from {@link ViewScreenshotCreator} and go back to it through
 * {@link ViewScreenshotCreator#recycleBitmap(FlippingBitmap)}.
 */
public class FlippingBitmap {
    /** Width of the screenshot in pixels */
    public int width;
    /** Height of the screenshot in pixels */
    public int height;

    Bitmap bitmap;
    private ByteBuffer pixels;
    private boolean pixelsValid;
    final ViewScreenshotCreator creator;

    FlippingBitmap(ViewScreenshotCreator creator) {
        this.creator = creator;
    }

    /**
     * Makes the bitmap {@code width} x {@code height}, reusing the current one if it already has that size, and
     * clears it.
     */
    final Canvas prepare(int width, int height) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        this.width = width;
        this.height = height;
        pixelsValid = false;
        bitmap.eraseColor(Color.TRANSPARENT);
        return new Canvas(bitmap);
    }

    /**
     * Draws {@code view} as it is laid out.
     *
     * @return false if the view has no size yet
     */
    final boolean renderView(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }
        Canvas canvas = prepare(view.getWidth(), view.getHeight());
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        return true;
    }

    /**
     * Draws the sub-page {@code page} of {@code child}.
     */
    public final void renderChildPage(FlippableChild child, int page) {
        View view = child.getView();
        int w = Math.max(1, view.getWidth());
        int h = Math.max(1, view.getHeight());
        Canvas canvas = prepare(w, h);
        child.drawPage(canvas, page);
    }

    /**
     * @return the pixels in RGBA byte order, positioned at 0
     */
    public final Buffer getPixels() {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int size = bitmap.getRowBytes() * bitmap.getHeight();
        if (pixels == null || pixels.capacity() < size) {
            pixels = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
            pixelsValid = false;
        }
        if (!pixelsValid) {
            pixels.clear();
            bitmap.copyPixelsToBuffer(pixels);
            pixelsValid = true;
        }
        pixels.position(0);
        return pixels;
    }

    final void release() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        pixels = null;
        pixelsValid = false;
    }
}
