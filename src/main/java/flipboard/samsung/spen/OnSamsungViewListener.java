/*
 * Callbacks a view uses to report that hovering over it started or ended.
 */
package flipboard.samsung.spen;

import android.view.View;

public abstract interface OnSamsungViewListener
{
    public abstract void onHoverEnter(View view);

    public abstract void onHoverExit(View view);
}
