/*
 * Transformer that flatMaps every emitted item into a permission request on the given activity, so
 * an item continues only after the permission is granted.
 */
package flipboard.util;

import flipboard.activities.FlipboardActivity;

import rx.Observable;

final class PermissionTransformer implements Observable.Transformer {
    final FlipboardActivity activity;
    final String permission;

    PermissionTransformer(FlipboardActivity activity, String permission) {
        this.activity = activity;
        this.permission = permission;
    }

    @Override
    public final Object call(Object observable) {
        return ((Observable) observable).flatMap(new PermissionRequestFunc(this));
    }
}
