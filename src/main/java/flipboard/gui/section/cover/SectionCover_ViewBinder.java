/*
 * Binds the cover of a SectionCover, all views required: background image, gradient, title,
 * subtitle, the contributor row with its author text and avatars, invite button, info text, metric
 * bar and privacy icon. The invite button gets an InviteButtonClickListener built from this binder
 * and the cover. The button is also kept on the unbinder as inviteView. The returned
 * InnerUnbinder's unbind only drops its reference to the cover.
 */
package flipboard.gui.section.cover;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.MetricBar;
import flipboard.gui.comments.OverlappingFacePileView;

public class SectionCover_ViewBinder<T extends SectionCover> implements ViewBinder<T> {
    @Override
    public final Unbinder bind(final Finder finder, final T view, Object source) {
        SectionCover_ViewBinder.InnerUnbinder<T> unbinder = new SectionCover_ViewBinder.InnerUnbinder<T>(view);

        view.backgroundImageView = (FLMediaView) finder.castView((View) finder.findRequiredView(source, R.id.section_cover_image_view, "field 'backgroundImageView'"), R.id.section_cover_image_view, "field 'backgroundImageView'", FLMediaView.class);
        // bottomGradient and privacyIcon are plain View fields, so they are found but not cast.
        view.bottomGradient = (View) finder.findRequiredView(source, R.id.section_cover_bottom_gradient, "field 'bottomGradient'");
        view.titleTextView = (FLTextView) finder.castView((View) finder.findRequiredView(source, R.id.section_title, "field 'titleTextView'"), R.id.section_title, "field 'titleTextView'", FLTextView.class);
        view.subtitleTextView = (FLTextView) finder.castView((View) finder.findRequiredView(source, R.id.section_description, "field 'subtitleTextView'"), R.id.section_description, "field 'subtitleTextView'", FLTextView.class);
        view.contributorInfo = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.contributor_info, "field 'contributorInfo'"), R.id.contributor_info, "field 'contributorInfo'", LinearLayout.class);
        view.authorTextView = (FLTextView) finder.castView((View) finder.findRequiredView(source, R.id.contributor_author, "field 'authorTextView'"), R.id.contributor_author, "field 'authorTextView'", FLTextView.class);
        view.contributorAvatars = (OverlappingFacePileView) finder.castView((View) finder.findRequiredView(source, R.id.contributor_avatars, "field 'contributorAvatars'"), R.id.contributor_avatars, "field 'contributorAvatars'", OverlappingFacePileView.class);
        // If a lookup before this one throws, no listener has been set; if one after it throws,
        // the invite listener stays attached while bind fails.
        View inviteButton = (View) finder.findRequiredView(source, R.id.invite_contributor, "field 'inviteButton' and method 'inviteContributors'");
        // One chained assignment stores the button both in the cover's inviteButton field and in
        // the unbinder's inviteView.
        unbinder.inviteView = view.inviteButton = inviteButton;
        // The listener is constructed with this binder and the cover; what it does on a click is
        // decided inside InviteButtonClickListener.
        inviteButton.setOnClickListener(new InviteButtonClickListener(this, view));
        view.infoTextView = (FLTextView) finder.castView((View) finder.findRequiredView(source, R.id.cover_info_text, "field 'infoTextView'"), R.id.cover_info_text, "field 'infoTextView'", FLTextView.class);
        view.metricBar = (MetricBar) finder.castView((View) finder.findRequiredView(source, R.id.metric_bar, "field 'metricBar'"), R.id.metric_bar, "field 'metricBar'", MetricBar.class);
        view.privacyIcon = (View) finder.findRequiredView(source, R.id.privacy_icon, "field 'privacyIcon'");

        return unbinder;
    }

    protected static class InnerUnbinder<T extends SectionCover> implements Unbinder {

        /**
         * @param target Target view for binding.
         */
        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // Only the reference to the cover is dropped; unlike the other unbinders in this
            // package, a repeated call does not throw.
            target = null;
        }

        View inviteView;
        private T target;
    }
}
