/*
 * Runs once for each shortened link emitted after an invite tap. It opens an email share of the
 * magazine through SocialHelper, signed with the Flipboard account's name. It then records a
 * tap_invite_contributor usage event with the magazine id, the link, the partner id and the email
 * target.
 */
package flipboard.gui.section.cover;

import android.util.Pair;
import android.view.View;

import flipboard.activities.FlipboardActivity;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.SocialHelper;

import rx.functions.Action1;

class InviteContributorAction implements Action1 {

    InviteContributorAction(SectionCover cover, FlipboardActivity activity) {
        this.cover = cover;
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void call(Object objectObserverAndView) {
        // The emitted value must be a Pair of the full URL and its short form; any other type
        // throws here.
        Pair<String, String> pair = (Pair<String, String>) objectObserverAndView;
        String url = pair.first;
        String shortUrl = pair.second;
        // If no account is found under this key, the getName call below throws.
        Account flipboardAccount = FlipboardManager.INSTANCE.getUser().getAccount("flipboard");
        cover.inviteButton.setVisibility(View.INVISIBLE);
        SocialHelper.shareByEmail(activity, flipboardAccount.getName(), cover.section.getDisplayTitle(), url, shortUrl);
        cover.inviteButton.setVisibility(View.VISIBLE);

        UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.magazine_id, cover.section.tocSection.getRemoteid())
                .set(UsageEvent.CommonEventData.url, url)
                .set(UsageEvent.CommonEventData.partner_id, cover.section.getMeta2().getPartnerId())
                .set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email)
                .set(UsageEvent.CommonEventData.nav_from, "magazine_cover")
                .submit();
    }

    final SectionCover cover;
    final FlipboardActivity activity;
}
