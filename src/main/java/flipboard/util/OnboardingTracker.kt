package flipboard.util

import flipboard.service.FlipboardManager

object OnboardingTracker {

    private fun savePref(key: String, value: Int) {
        FlipboardManager.sharedPrefs2.edit().putInt(key, value).apply()
    }

    private val prefKey = "flipboard.app.PREF_KEY_ONBOARDING_STATE"

    const val STATE_ONE = 1
    const val STATE_TWO = 2
    const val STATE_THREE = 3
    private val unsetState = 0
    private val defaultState = STATE_ONE

    // a saved state that is not above the unset state is reset to the default state
    var state: Int
        get() {
            var savedState = FlipboardManager.sharedPrefs2.getInt(prefKey, defaultState)
            if (savedState <= unsetState) {
                savePref(prefKey, defaultState)
                savedState = defaultState
            }
            return savedState
        }
        set(state: Int) {
            savePref(prefKey, state)
        }

    fun clearState() {
        FlipboardManager.sharedPrefs2.edit().remove(prefKey).apply()
    }
}
