package flipboard.gui.section.header

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * Header asking the user to confirm their email address. A "verify email" link prepares it with
 * [prepareForVerification]; the header then shows the next time it is attached, once.
 */
class ConfirmEmailHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        visibility = if (verificationRequested) VISIBLE else GONE
        verificationRequested = false
    }

    companion object {
        /** Set when the user followed a link asking them to verify their email */
        @Volatile
        private var verificationRequested = false

        @JvmStatic
        fun prepareForVerification() {
            verificationRequested = true
        }
    }
}
