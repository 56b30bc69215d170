package flipboard.util

import flipboard.service.FlipboardManager

object OnboardingTracker {

    private fun savePref(key: String, value: Int) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        FlipboardManager.sharedPrefs.edit().putInt(key, value).apply()
    }

    private val prefKey = "flipboard.app.PREF_KEY_ONBOARDING_STATE"

    const val STATE_ONE = 1
    const val STATE_TWO = 2
    const val STATE_THREE = 3
    private val unsetState = 0
    private val defaultState = STATE_ONE

    // a saved state that is not above the unset state is reset to the default state
    @JvmStatic
    var state: Int
        get() {
            // A missing key reads as STATE_ONE. A stored value of zero or below is rewritten as
            // STATE_ONE, so this getter can write.
            var savedState = FlipboardManager.sharedPrefs.getInt(prefKey, defaultState)
            if (savedState <= unsetState) {
                savePref(prefKey, defaultState)
                savedState = defaultState
            }
            return savedState
        }
        set(state: Int) {
            // Any value is stored unchecked. Zero or a negative value reads back as STATE_ONE.
            savePref(prefKey, state)
        }

    private val launchCountKey = "flipboard.app.PREF_KEY_LAUNCH_COUNT"

    /** Launches of the app before the profile hints are shown. */
    const val MIN_LAUNCH_COUNT_FOR_HINTS = 2

    /** How many times the app was launched. */
    val launchCount: Int
        get() = FlipboardManager.sharedPrefs.getInt(launchCountKey, 0)

    /** Counts one launch of the app. */
    fun recordLaunch() {
        // Starts from 0, so the first launch stores 1.
        savePref(launchCountKey, launchCount + 1)
    }

    fun clearState() {
        // After clearing, state reads as STATE_ONE without rewriting the key.
        FlipboardManager.sharedPrefs.edit().remove(prefKey).apply()
    }
}
