/*
 * Holds the intent extra key under which an invite reaches the login screen.
 */
package flipboard.gui.section

object GroupMagazineHelper {
    @JvmField
    var extraKey = "extra_invite"
}
