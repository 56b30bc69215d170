package flipboard.gui.section.cover;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import flipboard.activities.FlipboardActivity;
import flipboard.service.FlapClient;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;

class InviteButtonClickListener extends DebouncingOnClickListener {

    InviteButtonClickListener(SectionCover$$ViewBinder binder, SectionCover view) {
        this.binder = binder;
        this.cover = view;
    }

    @Override
    public final void doClick(View view) {
        SectionCover cover = this.cover;
        FlipboardActivity flipboardActivity = (FlipboardActivity) cover.getContext();
        FlapClient.shortenSection2(flipboardActivity, cover.section.tocSection.getRemoteid(), cover.section.getDisplayTitle(), cover.section.tocSection.getImageUrl(), true)
                .b(new InviteContributorAction(cover, flipboardActivity))
                .a(BindTransformer.bindUntilViewDetached(cover))
                .a(new ObserverAdapter<>());
    }

    final SectionCover$$ViewBinder binder;

    final SectionCover cover;
}
