package flipboard.gui.board

import android.content.Context

import flipboard.activities.FlipboardActivity

/**
 * Provides the context as a [FlipboardActivity].
 */
internal class ProfileTocActivityProvider(private val context: Context): () -> FlipboardActivity {
    /**
     * The context must be a FlipboardActivity. The cast is checked on every call and throws
     * ClassCastException otherwise.
     */
    override fun invoke(): FlipboardActivity = context as FlipboardActivity
}
