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

public class JsonExplorerActivity$$ViewBinder<T extends JsonExplorerActivity> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        JsonExplorerActivity t = (JsonExplorerActivity) target;
        Unbinder innerUnbinder = new InnerUnbinder(t);
        t.listView = (ListView) finder.castView((View) finder.findRequiredView(source, R.id.list_view, "field 'listView'"), R.id.list_view, "field 'listView'");
        t.jsonView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.json, "field 'json'"), R.id.json, "field 'json'");
        t.loadingIndicator = (ProgressBar) finder.castView((View) finder.findRequiredView(source, R.id.loading_indicator, "field 'loadingIndicator'"), R.id.loading_indicator, "field 'loadingIndicator'");
        t.toolbar = (FLToolbar) finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
        t.searchView = (SearchView) finder.castView((View) finder.findRequiredView(source, R.id.search_view, "field 'searchView'"), R.id.search_view, "field 'searchView'");
        return innerUnbinder;
    }

    protected static class InnerUnbinder<T extends JsonExplorerActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target2) {
            this.target = target2;
        }

        @Override
        public void unbind() {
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
