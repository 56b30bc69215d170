@file:JvmName("LogKt")

package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import flipboard.app.FlipboardApplication

/**
 * Opened on first use, which needs the application instance to exist already.
 */
val logPrefs: SharedPreferences by lazy {
    FlipboardApplication.getInstance().getSharedPreferences("logs", Context.MODE_PRIVATE)
}

/** The preferences that hold which logs are turned on. */
fun getLogPreferences(): SharedPreferences = logPrefs
