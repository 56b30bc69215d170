/*
 * Hosts the profile screen: a toolbar titled with the profile string, with a white background (-1
 * is opaque white in ARGB) and a divider, above a container holding a ProfileFragment.
 */
package flipboard.activities;

import flipboard.app.R;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.gui.actionbar.FLToolbar;

public class ProfileActivity extends FlipboardActivity {
    View fragmentContainer;
    FLToolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        ButterKnife.bind(this);
        setToolbar(this.toolbar);
        this.toolbar.setTitle(R.string.profile);
        this.toolbar.setBackgroundColor(-1);
        this.toolbar.setDividerEnabled(true);
        // The fragment is added only on a fresh start. After recreation, the fragment manager
        // restores the existing fragment, and adding again would place a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(this.fragmentContainer.getId(), new ProfileFragment(), "PROFILE").commit();
        }
    }

    @Override
    public final String getPageName() {
        return "profile";
    }
}
