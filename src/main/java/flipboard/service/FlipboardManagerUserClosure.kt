package flipboard.service

internal class FlipboardManagerUserClosure(private val user: User) : Runnable {
    override fun run() {
        FlipboardManager.removeUserData(user)
    }
}
