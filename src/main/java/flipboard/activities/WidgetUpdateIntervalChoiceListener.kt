/*
 * Handles a pick in the widget update interval list. It stores the interval in milliseconds under
 * widget_updates, resets the widget alarm for a nonzero interval, refreshes the summary, and may
 * finish the activity.
 */
package flipboard.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.SharedPreferences
import flipboard.widget.FlipboardWidgetManager

internal class WidgetUpdateIntervalChoiceListener(val fragment: FLPreferenceFragment, val preferences: SharedPreferences, val manager: FlipboardWidgetManager) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        var newValue = 0
        // Choice 1 is one hour (3,600,000 ms) and choice 2 is twelve hours (43,200,000 ms). Any
        // other index, such as 0, stores 0 and leaves the alarm alone.
        when (which) {
            1 -> newValue = 1 * 60 * 60 * 1000
            2 -> newValue = 12 * 60 * 60 * 1000
        }
        preferences.edit()
                .putInt("widget_updates", newValue).apply()
        if (newValue > 0) {
            manager.resetAlarm(newValue.toLong())
        }
        fragment.updateSummary("pref_widget_updates")
        if (fragment.finishWhenDone) {
            fragment.flipboardActivity!!.setResult(Activity.RESULT_OK)
            fragment.flipboardActivity!!.finish()
        }
    }
}
