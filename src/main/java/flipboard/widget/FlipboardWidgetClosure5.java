package flipboard.widget;

import android.graphics.Bitmap;

import rx.functions.Func2;

class FlipboardWidgetClosure5 implements Func2 {

    final FlipboardWidget widget;

    FlipboardWidgetClosure5(FlipboardWidget widget) {
        this.widget = widget;
    }

    @Override
    public final Object call(Object first, Object second) {
        return new Bitmap[]{(Bitmap)first, (Bitmap)second};
    }
}
