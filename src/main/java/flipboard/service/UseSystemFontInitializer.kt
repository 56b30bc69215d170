/*
 * Decides whether to use the system font. This happens only below Lollipop, and only when the
 * config lists no languages or includes the device's default language. On Lollipop and later the
 * answer is always false.
 */
package flipboard.service

import android.os.Build
import java.util.Locale

internal object UseSystemFontInitializer : Function0<Boolean> {
    override fun invoke(): Boolean {
        var useSystemFont = false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val systemFontLangs = FlipboardManager.configSetting.SystemFontLanguages
            useSystemFont = systemFontLangs == null || systemFontLangs.contains(Locale.getDefault().language)
        }
        return useSystemFont
    }
}
