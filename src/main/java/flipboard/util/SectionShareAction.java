/*
 * Receives an invite text and URL pair from a shortened-section request and hands both to
 * ShareHelper, along with the activity, section and nav source. When isContributor is set,
 * ShareHelper renders the section cover and opens an email share.
 */
package flipboard.util;

import android.util.Pair;

import flipboard.activities.FlipboardActivity;
import flipboard.service.Section;

import rx.functions.Action1;

final class SectionShareAction implements Action1 {
    final FlipboardActivity activity;
    final Section section;
    final String nav;
    final boolean isContributor;

    SectionShareAction(FlipboardActivity activity, Section section, String nav) {
        this.activity = activity;
        this.section = section;
        this.nav = nav;
        // Set to true here, so call takes the cover-sharing branch.
        this.isContributor = true;
    }

    @Override
    public final void call(Object pair) {
        Pair<String, String> comanage = (Pair<String, String>) pair;
        String inviteText = comanage.first;
        String inviteUrl = comanage.second;
        if (isContributor) {
            ShareHelper.shareSectionWithCover(activity, section, inviteText, inviteUrl, nav);
        } else {
            ShareHelper.showInviteSent(activity, section, inviteText, inviteUrl, nav);
        }
    }
}
