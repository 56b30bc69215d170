package flipboard.service;

/**
 * Runs on the main thread after the user's muted sources changed: the sections are laid out again without the muted
 * items, and the user's screens are told that a source was muted.
 */
public class UserRefreshTask implements Runnable {
    private final User user;

    public UserRefreshTask(User user) {
        this.user = user;
    }

    @Override
    public void run() {
        user.refreshAllSections();
        user.userBus.post(new User.SourceMuted());
    }
}
