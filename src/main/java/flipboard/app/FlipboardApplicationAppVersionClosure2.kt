package flipboard.app

import flipboard.service.FlipboardManager

internal object FlipboardApplicationAppVersionClosure2 : Function0<String> {
    override fun invoke(): String {
        return FlipboardApplication.getVersionName() + "/" + 4114 + "," + FlipboardManager.versionSuffix()
    }
}
