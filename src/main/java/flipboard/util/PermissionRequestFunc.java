/*
 * Maps each upstream value to a permission request on the activity, then passes the value on
 * through PermissionResultFunc.
 */
package flipboard.util;

import rx.functions.Func1;

class PermissionRequestFunc implements Func1 {

    final PermissionTransformer transformer;

    PermissionRequestFunc(PermissionTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    public Object call(Object value) {
        return transformer.activity.requestPermission(transformer.permission)
                .map(new PermissionResultFunc(this, value));
    }
}
