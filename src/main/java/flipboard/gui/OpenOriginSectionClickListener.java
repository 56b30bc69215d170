/*
 * Click listener that opens a section's screen from its toc section remote id and the given
 * source, slides it in from below, and finishes the current activity.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import flipboard.app.R;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;

public class OpenOriginSectionClickListener implements View.OnClickListener {
    final SocialBarTablet tablet;
    final Section section;
    final String source;

    public OpenOriginSectionClickListener(SocialBarTablet tablet, Section section, String source) {
        this.tablet = tablet;
        this.section = section;
        this.source = source;
    }

    @Override
    public void onClick(View v) {
        // The bar's context must be an Activity, or this cast throws.
        Activity activity = (Activity) tablet.getContext();
        Intent intent = ActivityUtil.getSectionIntent(activity, section.tocSection.getRemoteid(), source);
        intent.putExtra("launched_by_flipboard_activity", false);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.exit_nothing);
        // Finishing here removes the current screen, so back from the section does not return to
        // it.
        activity.finish();
    }
}
