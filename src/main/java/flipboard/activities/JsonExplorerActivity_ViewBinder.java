/*
 * Binds five required views of a JsonExplorerActivity by R.id, casting each to its widget type: a
 * ListView, the TextView at R.id.json, a ProgressBar, the FLToolbar and a support-library
 * SearchView. The InnerUnbinder sets those five fields back to null.
 */
package flipboard.activities;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;

public class JsonExplorerActivity_ViewBinder<T extends JsonExplorerActivity> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        JsonExplorerActivity t = (JsonExplorerActivity) target;
        Unbinder innerUnbinder = new InnerUnbinder(t);
        // Every lookup is required, so a layout missing any of these ids fails at bind time rather
        // than leaving a field null.
        t.listView = finder.castView((View) finder.findRequiredView(source, R.id.list_view, "field 'listView'"), R.id.list_view, "field 'listView'", ListView.class);
        t.jsonView = finder.castView((View) finder.findRequiredView(source, R.id.json, "field 'json'"), R.id.json, "field 'json'", TextView.class);
        t.loadingIndicator = finder.castView((View) finder.findRequiredView(source, R.id.loading_indicator, "field 'loadingIndicator'"), R.id.loading_indicator, "field 'loadingIndicator'", ProgressBar.class);
        t.toolbar = finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'", FLToolbar.class);
        t.searchView = finder.castView((View) finder.findRequiredView(source, R.id.search_view, "field 'searchView'"), R.id.search_view, "field 'searchView'", SearchView.class);
        return innerUnbinder;
    }

    protected static class InnerUnbinder<T extends JsonExplorerActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target2) {
            this.target = target2;
        }

        @Override
        public void unbind() {
            // A second unbind does nothing instead of throwing, because target is already null
            // after the first.
            if (this.target != null) {
                this.target.listView = null;
                this.target.jsonView = null;
                this.target.loadingIndicator = null;
                this.target.toolbar = null;
                this.target.searchView = null;
                this.target = null;
            }
        }
    }
}
