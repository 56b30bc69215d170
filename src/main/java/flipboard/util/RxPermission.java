/*
 * Returns a transformer that lets an Observable's items through only after the given runtime
 * permission is granted.
 */
package flipboard.util;

import flipboard.activities.FlipboardActivity;

import rx.Observable;

public class RxPermission {
    public static <T> Observable.Transformer<T, T> requirePermission(FlipboardActivity activity, String permission) {
        return new PermissionTransformer(activity, permission);
    }
}
