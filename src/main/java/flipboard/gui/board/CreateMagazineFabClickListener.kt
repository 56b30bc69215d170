package flipboard.gui.board

import android.content.Context
import android.view.View

import flipboard.activities.FlipboardActivity

internal class CreateMagazineFabClickListener(private val context: Context) : View.OnClickListener {

    override fun onClick(v: View) {
        // The cast requires the clicked view's context to be a FlipboardActivity.
        makeCustomMagazine(context as FlipboardActivity, false, "profile")
    }
}
