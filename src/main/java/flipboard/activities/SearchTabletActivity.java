/*
 * Hosts a search view that is driven by intent extras, both at creation and whenever a new intent
 * reaches the running instance. handleSearchIntent acts only when "search_requested" is true: a
 * given "search_term" is put into the view, and without one the view's search action is triggered.
 * Pressing back, tapping outside and prepareNavigation all end in finishWithAnimation, but back
 * first gives the search view a chance to reset. The view's state is saved and restored along with
 * the activity, and its listeners are removed on destroy.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.FLSearchView;

public class SearchTabletActivity extends ContentDrawerActivity {
    protected FLSearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_tablet_activity);
        this.searchView = (FLSearchView) findViewById(R.id.searchView);
        setupContentDrawer(savedInstanceState);
        handleSearchIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSearchIntent(intent);
    }

    protected final void overrideEnterTransition() {
        overridePendingTransition(R.anim.stay, R.anim.slide_out_to_left);
    }

    @Override
    public void onBackPressed() {
        // When resetSearch returns true the press counts as handled and the activity stays open;
        // only false closes it.
        if (!this.searchView.resetSearch()) {
            finishWithAnimation();
        }
    }

    public void onClickOutside(View v) {
        finishWithAnimation();
    }

    /**
     * Leaving the search goes back to the screen below it, the way it came.
     */
    @Override
    public final void prepareNavigation() {
        finishWithAnimation();
    }

    public final void finishWithAnimation() {
        finish();
        // Called right after finish so that this exit uses these animations instead of the default
        // transition.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_to_left);
    }

    @Override
    public final String getPageName() {
        return "search_tablet";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.searchView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.searchView.restoreState(savedInstanceState);
    }

    private void handleSearchIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getBoolean("search_requested")) {
            String query = extras.getString("search_term");
            if (query != null) {
                this.searchView.setSearchQuery(query);
            } else {
                this.searchView.onSearchClicked();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.searchView.removeListeners();
    }
}
