/*
 * Supplies the HockeyApp crash reporter with logging for each stage of a crash upload, the user id
 * for the report and a multi-line description of app version, device, screen, crash info and the
 * current user.
 */
package flipboard.service;

import flipboard.app.FlipboardApplication;
import flipboard.model.CrashInfo;
import flipboard.toolbox.Format;
import flipboard.util.Log;

import net.hockeyapp.android.CrashManagerListener;

public class FlCrashListener extends CrashManagerListener {

    @Override
    public final boolean onCrashesFound() {
        Log.main.warn("hockeyapp, crashes found");
        return true;
    }

    @Override
    public final void onCrashesSent() {
        Log.main.warn("hockeyapp, crashes sent");
    }

    @Override
    public final void onCrashesNotSent() {
        Log.main.warn("hockeyapp, crashes not sent");
    }

    @Override
    public final String getUserID() {
        return CrashInfo.getUserIdForCrash();
    }

    @Override
    public final String getDescription() {
        // The platform separator is used between the header fields, while the user summary and the
        // extra info are separated by literal newlines.
        String LINE_SEPARATOR = System.getProperty("line.separator");
        FlipboardApplication app = FlipboardApplication.getInstance();
        final User user = FlipboardManager.INSTANCE.getUser();
        return Format.format("flap ver: %s%sbuild ver: %s%ssystem: %s%sscreen: %s%sinfo: %s%suser: %s\n\n%s",
                FlipboardManager.INSTANCE.getFlapVersion(), LINE_SEPARATOR,
                FlipboardApplication.getVersionName(), LINE_SEPARATOR,
                app.describeDevice(), LINE_SEPARATOR,
                app.describeScreen(), LINE_SEPARATOR,
                FlipboardManager.getCrashInfo().toString(), LINE_SEPARATOR,
                Format.format("User[uid=%s: %d sections, %d accounts]\n\naccounts=%s\n", user.uid, user.sections.size(), user.accounts.size(), user.accounts),
                getExtraInfo()
        );
    }

    /**
     * The class and this method are not final, so a subclass can append extra text to the end of
     * every description.
     */
    public String getExtraInfo() {
        return "";
    }
}
