/*
 * Runnable that has FlipboardManager remove the given user's data when run.
 */
package flipboard.service

internal class UserDataRemovalRunnable(private val user: User) : Runnable {
    override fun run() {
        FlipboardManager.removeUserData(user)
    }
}
