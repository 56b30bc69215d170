/*
 * Full-screen search page whose content starts pushed down by the action-bar height. onStart
 * slides it up once, then focuses the search box and shows the keyboard. The results list stays
 * gone while the box is empty and appears once it has text. A search_text extra pre-fills the
 * query. Finishing, whether from the back button or a touch-up that no view consumes, skips the
 * exit animation.
 */
package flipboard.gui.discovery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLSearchEditText;
import flipboard.gui.FLSearchView;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.ColorFilterUtil;

public class SearchActivity extends FlipboardActivity {
    FLSearchView searchView;
    ListView searchList;
    FLSearchEditText searchBox;
    ImageButton leftButton;
    /**
     * Pixel height of the action bar. It is used both for the initial downward offset and for the
     * upward slide that cancels it.
     */
    private int searchBarHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_activity);
        ButterKnife.bind(this);

        searchBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        // The content starts shifted down by one bar height, and onStart animates it back to zero.
        getContentView().setTranslationY(searchBarHeight);
        searchList.setVisibility(View.GONE);

        // give the separator a right margin
        View separator = findViewById(R.id.search_bar_separator);
        // The cast assumes the separator's parent supplies margin layout parameters; only the
        // right margin is set and the others become zero.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) separator.getLayoutParams();
        layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.search_bar_right_margin), 0);
        separator.setLayoutParams(layoutParams);

        leftButton.setColorFilter(ColorFilterUtil.getColorFilterForResource(getApplicationContext(), R.color.search_icon));

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the box hides the results and refocuses the box, restoring the white
                // background, keyboard and back icon.
                if (s.length() > 0) {
                    searchList.setVisibility(View.VISIBLE);
                } else {
                    focusSearchBox();
                    searchList.setVisibility(View.GONE);
                }
            }
        });

        Intent intent = getIntent();
        if (intent.hasExtra("search_text")) {
            String searchQuery = intent.getStringExtra("search_text");
            searchView.setSearchQuery(searchQuery);
        }

        defaultTransitionsEnabled = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // This animates only while the content still sits at the offset set in onCreate, so a
        // later onStart after the slide does not move it again.
        if (getContentView().getY() == searchBarHeight) {
            getContentView().animate().setDuration(100).translationYBy(-searchBarHeight).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Focus and the keyboard wait for the slide to end.
                    focusSearchBox();
                }
            });
        }
    }

    /**
     * Called at the end of the slide-in and whenever the text becomes empty; it switches the left
     * button to the back icon.
     */
    public final void focusSearchBox() {
        int color = ContextCompat.getColor(this, R.color.white);
        searchBox.setBackgroundColor(color);
        searchBox.requestFocus();
        AndroidUtil.showSoftKeyboard(this, searchBox, 0);
        leftButton.setImageResource(R.drawable.search_back);
    }

    public void onBackButtonClicked(View v) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing zero for both animations makes the activity close without a transition, matching
        // how DiscoveryFragment opens it.
        overridePendingTransition(0, 0);
    }

    @Override
    public final String getPageName() {
        return "search";
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean b;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                finish();
                b = true;
                break;
            default:
                b = super.onTouchEvent(event);
                break;
        }
        return b;
    }
}
