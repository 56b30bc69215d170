/*
 * Handles a debounced tap on the cover's invite button by asking FlapClient for a shortened link
 * to the cover's section; once the link arrives, InviteContributorAction opens the email invite.
 */
package flipboard.gui.section.cover;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import flipboard.activities.FlipboardActivity;
import flipboard.service.FlapClient;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;

class InviteButtonClickListener extends DebouncingOnClickListener {

    InviteButtonClickListener(SectionCover_ViewBinder binder, SectionCover view) {
        this.binder = binder;
        this.cover = view;
    }

    @Override
    public final void doClick(View view) {
        SectionCover cover = this.cover;
        // Precondition: the cover must live in a FlipboardActivity, or this cast throws.
        FlipboardActivity flipboardActivity = (FlipboardActivity) cover.getContext();
        // Binding to the view's lifetime drops a link that arrives after the cover is detached.
        FlapClient.shortenSection(flipboardActivity, cover.section.tocSection.getRemoteid(), cover.section.getDisplayTitle(), cover.section.tocSection.getImageUrl(), true)
                .doOnNext(new InviteContributorAction(cover, flipboardActivity))
                .compose(BindTransformer.bindUntilViewDetached(cover))
                .subscribe(new ObserverAdapter<>());
    }

    final SectionCover_ViewBinder binder;

    final SectionCover cover;
}
