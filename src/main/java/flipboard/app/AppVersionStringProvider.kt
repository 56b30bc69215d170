/*
 * Returns the version name, "/", a fixed number, ",", then FlipboardManager's version suffix.
 */
package flipboard.app

import flipboard.service.FlipboardManager

internal object AppVersionStringProvider : Function0<String> {
    override fun invoke(): String {
        return FlipboardApplication.getVersionName() + "/" + 4114 + "," + FlipboardManager.versionSuffix()
    }
}
