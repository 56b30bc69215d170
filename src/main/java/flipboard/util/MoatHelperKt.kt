@file:JvmName("MoatHelperKt")

package flipboard.util

import flipboard.model.Ad

private val MOAT_PARTNER_CODE = "YOUR_MOAT_PARTNER_CODE"
private val MOAT_PLC_LEVEL1 = "moatClientLevel1"
private val MOAT_PLC_LEVEL2 = "moatClientLevel2"
private val MOAT_PLC_LEVEL3 = "moatClientLevel3"

// Moat tracking is turned off, so no ad is tracked.
fun Ad.shouldTrackMoat(): Boolean {
    // Because this is false, handleMoatEvent never starts tracking for a visible ad.
    return false
}
