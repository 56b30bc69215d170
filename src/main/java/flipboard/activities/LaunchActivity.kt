/*
 * Decides where the app opens and then closes itself, so it never stays on screen or in the back
 * stack. If it is not the task root it just finishes. Otherwise it sets the screen orientation and
 * records widget taps. On a first launch it either opens a stored Play Store referral link or
 * starts the main screen. On later launches it starts the screen chosen by getLaunchIntent.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle

import flipboard.app.FlipboardApplication
import flipboard.gui.board.HomeCarouselActivity
import flipboard.json.JsonSerializationWrapper
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.util.ActivityUtil
import flipboard.util.FlipItUtil
import flipboard.util.Log
import flipboard.widget.FlipboardWidgetManager

class LaunchActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When another activity already roots this task, this one finishes without routing, so the
        // existing stack is left as it is.
        if (!isTaskRoot) {
            finish()
            return
        }

        // Portrait is forced only when isTablet2 is false and the "always_allow_rotation" pref is
        // false or missing. Either flag being true lets the user rotate.
        if (!FlipboardApplication.getInstance().isTablet2 && !FlipboardManager.getSharedPrefs().getBoolean(
                        "always_allow_rotation", false)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }

        if (intent.getStringExtra("launch_from") == "widget") {
            FlipboardWidgetManager.trackWidgetTap(intent, null, null, null)
        }

        if (FlipboardManager.isFirstLaunch()) {
            var responseJSON = FlipboardManager.getSharedPrefs().getString("key_playstore_flipit_redirect", null)
            // A null or blank stored string gives a null response. Only a non-blank string is
            // parsed, and isValidResponse decides whether the result is usable.
            val lengthenURLResponse: LengthenURLResponse? = if (responseJSON.isNullOrBlank())
                null
            else {
                Log.main.info("LaunchActivity has a playstore referral")
                JsonSerializationWrapper.fromJson(responseJSON, LengthenURLResponse::class.java)
            }
            if (FlipItUtil.isValidResponse(lengthenURLResponse)) {
                Log.main.info("LaunchActivity handling flipit referral")
                FlipItUtil.openLengthenedUrl(this, lengthenURLResponse!!.result, "firstlaunch", null)
                // The stored referral is removed only after its link has been opened. On the other
                // branch it is left in prefs untouched.
                FlipboardManager.getSharedPrefs().edit().remove("key_playstore_flipit_redirect").apply()
            } else {
                Log.main.info("LaunchActivity - either no or not a valid lengthenURLResponse")
                val nextActivityIntent = ActivityUtil.buildMainIntent(this)
                nextActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                // Only this first-launch, no-referral path marks the main intent with
                // playStoreReferralKey set to true.
                nextActivityIntent.putExtra(LaunchActivity.playStoreReferralKey, true)
                startActivity(nextActivityIntent)
            }
        } else {
            startActivity(getLaunchIntent(this))
        }
        finish()
    }

    companion object {
        @JvmField
        var playStoreReferralKey = "subscribe_to_play_store_referral"

        @JvmStatic
        fun getLaunchIntent(context: Context): Intent {
            var launchIntent: Intent
            if (FlipboardManager.getRootScreenStyle() == FlipboardManager.RootScreenStyle.HOME_CAROUSEL) {
                launchIntent = HomeCarouselActivity.createIntent(context, "startup")
            } else {
                launchIntent = Intent(context, TOCActivity::class.java)
            }
            return launchIntent
        }
    }
}
