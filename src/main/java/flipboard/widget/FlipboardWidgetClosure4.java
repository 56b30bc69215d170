package flipboard.widget;

import android.graphics.Bitmap;

import rx.functions.Func1;

class FlipboardWidgetClosure4 implements Func1 {

    final FlipboardWidget widget;

    FlipboardWidgetClosure4(FlipboardWidget widget) {
        this.widget = widget;
    }

    @Override
    public Object call(Object input) {
        return new Bitmap[2];
    }
}
