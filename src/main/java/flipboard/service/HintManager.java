package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;

import flipboard.app.FlipboardApplication;
import flipboard.model.HintType;

import java.util.Set;

/**
 * Centralized place to keep track of hints that are shown to the user inline or on top of items.
 */
// locally cached set of ids of hints that have been seen already
public class HintManager {
    private static HintManager instance = null;

    private final SharedPreferences prefs;

    public static HintManager getInstance() {
        if (instance == null) {
            instance = new HintManager();
        }

        return instance;
    }

    private HintManager() {
        // FlipboardApplication.instance must be set before the first getInstance call.
        prefs = FlipboardApplication.instance.getSharedPreferences("flipboard_local_usage_2", Context.MODE_PRIVATE);
    }

    public final boolean hasHint(@HintType.Id String hintId) {
        // Only the key's presence counts; the stored value is never read.
        return prefs.contains(hintId);
    }

    public final void markHintSeen(String hintId) {
        prefs.edit().putInt(hintId, 1).apply(); // we need some value
    }

    public final void clearHints() {
        // Removes every key in this preferences file, not only known hint ids.
        Set<String> hints = prefs.getAll().keySet();
        SharedPreferences.Editor prefsEditor = prefs.edit();
        for (String hint : hints ) {
            prefsEditor.remove(hint);
        }
        prefsEditor.apply();
    }

    public final boolean shouldShowHint(@HintType.Id String hintId) {
        // The profile magazine-options hint also needs the user to own at least one magazine; this
        // assumes getUser() returns a user.
        return !hasHint(hintId) && (!hintId.equals("hint_profile_toc_magazine_options") || FlipboardManager.INSTANCE.getUser().getMagazines().size() > 0);
    }
}
