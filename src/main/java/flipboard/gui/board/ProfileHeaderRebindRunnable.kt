package flipboard.gui.board

internal class ProfileHeaderRebindRunnable(private val observer: ProfilePage.SectionsAndAccountObserver) : Runnable {

    override fun run() {
        // rebind the profile header once sections and account have changed
        observer.profilePage.profileHeaderView.bindProfile(observer.profilePage.context)
    }
}
