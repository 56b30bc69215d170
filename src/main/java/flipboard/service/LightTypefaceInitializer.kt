/*
 * Supplies the light typeface. It uses the system sans-serif-light font when system fonts are on
 * and the API is 16 or newer, and the normal typeface on older APIs. Otherwise it uses the bundled
 * light font asset.
 */
package flipboard.service

import android.graphics.Typeface
import android.os.Build

internal class LightTypefaceInitializer : () -> Typeface {

   override fun invoke() = if (FlipboardManager.useSystemFont) {
        if (Build.VERSION.SDK_INT >= 16) {
            Typeface.create("sans-serif-light", Typeface.NORMAL)
        } else {
            FlipboardManager.normalTypeface
        }
    } else {
        FlipboardManager.loadTypeface("fonts/FaktFlipboard-Light.otf")
    }

    companion object {
        val instance = LightTypefaceInitializer()
    }

}
