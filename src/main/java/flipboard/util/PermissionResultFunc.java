/*
 * Emits the upstream value unchanged when granted; otherwise it throws, which the Observable
 * delivers as an error naming the permission.
 */
package flipboard.util;

import rx.functions.Func1;

class PermissionResultFunc implements Func1<Boolean, Object> {

    final PermissionRequestFunc requestFunc;
    final Object value;

    PermissionResultFunc(PermissionRequestFunc requestFunc, Object value) {
        this.requestFunc = requestFunc;
        this.value = value;
    }

    @Override
    public Object call(Boolean isGranted) {
        if (isGranted) {
            return value;
        } else {
            throw new RuntimeException("Permission not granted: " + requestFunc.transformer.permission);
        }
    }
}
