package flipboard.activities

import android.content.DialogInterface

internal class FLPreferenceFragmentClosure16(val fragment: FLPreferenceFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.setAppVersionOverride(FLPreferenceFragment.defaultOverride)
    }
}
