/*
 * Turns a Picasso source bitmap into a new square ARGB_8888 bitmap whose side is the source's
 * shorter side. It fills a centered circle from the source through a clamped bitmap shader and
 * then recycles the source.
 */
package flipboard.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/** Crops a bitmap to a centered circle, drawing a white border around it when the border width is positive. */
public class ClipRoundTransformation implements Transformation {

    private int borderWidth;

    public ClipRoundTransformation(int stroke) {
        borderWidth = stroke;
    }

    @Override
    final public Bitmap transform(Bitmap src) {

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        // The output side is the shorter source side, so a 300x200 source gives a 200x200 result.
        int size = Math.min(srcWidth, srcHeight);

        Bitmap dst = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (srcWidth != srcHeight) {
            // source isn't square, move viewport to center
            Matrix matrix = new Matrix();
            // Shifts the shader by half the excess on each axis. For 300x200 the translation is
            // (-50, 0), so the middle 200 columns fill the circle.
            matrix.setTranslate(-(srcWidth - size) / 2, -(srcHeight - size) / 2);
            shader.setLocalMatrix(matrix);
        }
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);

        // The radius shrinks by half the border so the stroke, which is centered on the radius,
        // stays inside the bitmap. With size 200 and border 10 the radius is 95 and the stroke
        // covers 90 to 100.
        float r = (size - borderWidth) / 2f;
        Canvas canvas = new Canvas(dst);
        canvas.drawCircle(size / 2f, size / 2f, r, paint);

        // With a border of zero the filled circle reaches the square's edges and no ring is drawn.
        if (borderWidth > 0) {
            paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(borderWidth);
            canvas.drawCircle(size / 2f, size / 2f, r, paint);
        }

        // The source is recycled before returning, so callers must not draw or read it after
        // transform.
        src.recycle();

        return dst;
    }

    @Override
    final public String key() {
        return "ClipRoundTransformation()";
    }
}
