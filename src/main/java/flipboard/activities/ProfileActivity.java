package flipboard.activities;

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
        ButterKnife.a(this);
        a(this.toolbar);
        this.toolbar.setTitle(R.string.profile);
        this.toolbar.setBackgroundColor(-1);
        this.toolbar.setDividerEnabled(true);
        d().a().a(this.fragmentContainer.getId(), new ProfileFragment(), "PROFILE").b();
    }

    @Override
    public final String getPageName() {
        return "profile";
    }
}
