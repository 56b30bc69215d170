/*
 * Packs two bitmaps into a two-slot array, first then second, which WidgetItemViewsSetup reads as
 * image and avatar.
 */
package flipboard.widget;

import android.graphics.Bitmap;

import rx.functions.Func2;

class WidgetBitmapsZipper implements Func2 {

    final FlipboardWidget widget;

    WidgetBitmapsZipper(FlipboardWidget widget) {
        this.widget = widget;
    }

    @Override
    public final Object call(Object first, Object second) {
        return new Bitmap[]{(Bitmap)first, (Bitmap)second};
    }
}
