/*
 * Share and magazine helpers built on FlipboardManager and FlapClient. Add, remove, subscribe and
 * delete requests report to the caller's observer; deletion also updates the local user's magazine
 * list and subscriptions and posts change events. Share targets travel between activities as a
 * flat key/value string list in an Intent extra. Section sharing shortens the section link, then
 * either renders a section cover into a bitmap for an email share or shows an invite-sent toast,
 * and sends a usage event in both cases.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.view.View;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.ShareActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.board.MagazineHelperKt;
import flipboard.gui.section.cover.SectionCover;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShareHelper {
    public static final Log log = ShareActivity.log;

    /**
     * Downscales to a byte budget of 2 MB on a fast connection and 576 KB otherwise; returns null
     * after logging when downscaling throws an IOException.
     */
    public static String loadShareImage(Activity activity, String imageURL) {
        // ensure we load a properly sized share image
        int outBytes = NetworkManager.instance.hasFastConnection() ? 2048 * 1024 : 576 * 1024;
        String path = null;
        try {
            path = FlipboardUtil.downscaleImage(activity, imageURL, outBytes);
        } catch (IOException e) {
            Log.main.warnException(e);
        }
        return path;
    }

    public static void removeItemFromMagazine(final Section section, final FeedItem item,
                                              Flap.TypedResultObserver<Map<String, Object>> result) {
        final FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        String magazineTarget = FlipboardUtil.getMagazineTargetFor(section, item);

        // Stops with only a warning, and no callback to result, when no magazine target is found
        // or the user neither owns the section nor wrote the item.
        if (magazineTarget == null || (!section.isOwnedBy(flipboardManager.getUser()) && !item.isAuthor(flipboardManager.getUser()))) {
            Log.main.warn("can't remove item %s from magazine %s", item.getTitle(), magazineTarget);
            return;
        }

        flipboardManager.getFlapClient().new RemoveFromMagazineRequest(flipboardManager.getUser()).submit(magazineTarget, item, result);
    }

    public static void addItemToMagazine(Section section, FeedItem item, Flap.TypedResultObserver<Map<String, Object>> result) {
        final FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        // The target comes from the section's own metadata, not from the item.
        flipboardManager.addToMagazine(flipboardManager.getUser(), section.getMeta2().getMagazineTarget(), item, result);
    }

    public static void subscribeToMagazine(final Magazine magazine, final Flap.TypedResultObserver<Map<String, Object>> result) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        // Subscribing is sent as an add-to-magazine call with a null item.
        flipboardManager.addToMagazine(flipboardManager.getUser(), magazine.magazineTarget, null, result);
    }

    /**
     * On success, removes the first local magazine with a matching target and unsubscribes its
     * section if present; the change and removal events are posted even when no local magazine
     * matched. On failure it shows an error toast.
     */
    public static void deleteMagazine(final FlipboardActivity activity, final String magazineTarget) {
        final FlipboardManager manager = FlipboardManager.INSTANCE;
        manager.getFlapClient().new DeleteMagazineRequest(manager.getUser()).submit(magazineTarget, new Flap.TypedResultObserver<Map<String, Object>>() {
            @Override
            public final void notifySuccess(Map<String, Object> result) {
                Map<String, Object> response = result;
                log.debug("magazine deleted %s", response);
                // Find the corresponding magazine among the user's magazines, and remove it:
                User user = manager.getUser();
                Magazine m = null;
                if (user.magazines != null) {
                    for (Magazine mag : user.magazines) {
                        if (mag.magazineTarget.equals(magazineTarget)) {
                            m = mag;
                            break;
                        }
                    }
                }
                if (m != null) {
                    // Magazine was found
                    user.magazines.remove(m);

                    // Then, if the user is subscribed to this magazine, unsubscribe it:
                    Section section = user.findSection(m.remoteid);
                    // The debug line runs only when removeSection reports success.
                    if ((section != null && user.removeSection(section, true, true, null))) {

                        User.log.debug("Removed magazine from subscriptions because it was removed from 'My magazines'");
                    }
                }
                user.eventBus.post(new User.UserEvent(User.Message.MAGAZINES_CHANGED, user, null));
                user.sendMessage(User.Message.MAGAZINES_CHANGED, null);
                FlipboardManager.INSTANCE.getUser().eventBus.post(new User.UserEvent(User.Message.MAGAZINE_REMOVED, FlipboardManager.INSTANCE.getUser(), null));
            }

            @Override
            public final void notifyFailure(String message) {
                // failure - deleting magazine
                MagazineHelperKt.showErrorToast(activity);
                log.debug("deleting magazine failed %s", message);
            }
        });
    }

    /**
     * Flattens the map into alternating key and value strings, e.g. {a=1, b=2} becomes [a, 1, b,
     * 2]; a null or empty map writes no extra, and values are stored through toString.
     */
    public static void putShareTargets(Intent intent, Map<String, Object> targets) {
        if (targets != null && targets.size() > 0) {
            ArrayList<String> list = new ArrayList<>(targets.size() * 2);
            for (Map.Entry<String, Object> entry : targets.entrySet()) {
                list.add(entry.getKey());
                list.add(entry.getValue().toString());
            }
            intent.putStringArrayListExtra("flipboard.extra.selectedShareTargets", list);
        }
    }

    /**
     * Reverses putShareTargets into an ArrayMap with String values; returns null when the extra is
     * missing or empty.
     */
    public static Map<String, Object> getShareTargets(Intent intent) {
        Map<String, Object> targets = null;
        List<String> list = intent.getStringArrayListExtra("flipboard.extra.selectedShareTargets");
        if (list != null && list.size() > 0) {
            targets = new ArrayMap<>();
            // Stepping by two and stopping before the last index drops a trailing unpaired key;
            // e.g. [a, 1, b] yields {a=1}.
            for (int i = 0; i < list.size() - 1; i += 2) {
                String id = list.get(i);
                String value = list.get(i + 1);
                if (value != null) {
                    targets.put(id, value);
                }
            }
        }
        return targets;
    }

    public static void shareSection(final FlipboardActivity activity, Section section, String method) {
        // The shortened invite text and URL go to SectionShareAction, and binding to the
        // activity's lifecycle stops delivery once the activity is destroyed.
        FlapClient.shortenSection(activity, section.tocSection.getRemoteid(), section.getDisplayTitle(), section.tocSection.getImageUrl(), true)
                .doOnNext(new SectionShareAction(activity, section, method))
                .compose(BindTransformer.bindUntilActivityDestroy(activity))
                .subscribe(new ObserverAdapter());
    }

    /**
     * Inflates a detached section card, sizes it to the screen and binds the section. When the
     * cover is ready it is drawn into a bitmap that is saved and attached to an email share, then
     * recycled, and a usage event with the email target is sent.
     */
    static void shareSectionWithCover(final FlipboardActivity activity, final Section section,
                                      final String inviteText, final String inviteUrl, final String navFrom) {
        final SectionCover cover = (SectionCover) View.inflate(activity, R.layout.section_card, null);
        cover.setOnSectionCoverReadyListener(new SectionCover.OnSectionCoverReadyListener() {
            @Override
            public void onSectionCoverReady() {
                // The inflated view has no parent to lay it out, so it is measured and laid out at
                // screen size before drawing.
                cover.measure(
                        View.MeasureSpec.makeMeasureSpec(AndroidUtil.getScreenWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(AndroidUtil.getScreenHeight(), View.MeasureSpec.EXACTLY));

                cover.layout(0, 0, cover.getMeasuredWidth(), cover.getMeasuredHeight());

                // RGB_565 stores two bytes per pixel and has no alpha channel.
                Bitmap bmp = Bitmap.createBitmap(cover.getWidth(), cover.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bmp);
                cover.draw(canvas);

                Uri uri = SocialHelper.saveBitmapForShare(activity, bmp);
                SocialHelper.buildEmailShare(activity, section.getMeta().getAuthorDisplayName(),
                        section.getDisplayTitle(), inviteText, inviteUrl, uri);
                // Recycled only after saveBitmapForShare has written it out and the share has been
                // built.
                bmp.recycle();
                UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.magazine_id, section.tocSection.getRemoteid())
                        .set(UsageEvent.CommonEventData.url, inviteUrl)
                        .set(UsageEvent.CommonEventData.partner_id, section.getMeta2().getPartnerId())
                        .set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .submit();
            }
        });
        // Given its screen size before bind, since no parent will size this detached view.
        cover.measure(
                View.MeasureSpec.makeMeasureSpec(AndroidUtil.getScreenWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(AndroidUtil.getScreenHeight(), View.MeasureSpec.EXACTLY));
        cover.layout(0, 0, cover.getMeasuredWidth(), cover.getMeasuredHeight());
        cover.bind(section, section.coverItem);
    }

    /**
     * Shows a toast with the section title and invite text, and sends the invite event without a
     * target id.
     */
    static void showInviteSent(final FlipboardActivity activity, final Section section, String inviteText, final String inviteUrl, final String navFrom) {
        AndroidUtil.showToast(activity, String.format(FlipboardApplication.instance.getString(R.string.invite_team_invite_sent_toast_fmt), section.getDisplayTitle(), inviteText));
        UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.magazine_id, section.tocSection.getRemoteid())
                .set(UsageEvent.CommonEventData.url, inviteUrl)
                .set(UsageEvent.CommonEventData.partner_id, section.getMeta2().getPartnerId())
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit();
    }
}
