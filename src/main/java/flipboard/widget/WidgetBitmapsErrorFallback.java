/*
 * Returns a two-slot array of nulls whatever the input, so WidgetItemViewsSetup shows its
 * placeholder image and avatar.
 */
package flipboard.widget;

import android.graphics.Bitmap;

import rx.functions.Func1;

class WidgetBitmapsErrorFallback implements Func1 {

    final FlipboardWidget widget;

    WidgetBitmapsErrorFallback(FlipboardWidget widget) {
        this.widget = widget;
    }

    @Override
    public Object call(Object input) {
        return new Bitmap[2];
    }
}
