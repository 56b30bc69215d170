package flipboard.service;

import flipboard.model.UserState;

/**
 * Mutes a source (a web domain) for the user: its items are no longer shown in any section.
 */
public class UserMuteSourceAction implements User.StateChanger {
    private final User user;
    private final String sourceDomain;

    public UserMuteSourceAction(User user, String sourceDomain) {
        this.user = user;
        this.sourceDomain = sourceDomain;
    }

    @Override
    public boolean apply() {
        UserState state = user.userState;
        if (sourceDomain == null || state == null || state.state == null || state.state.data == null) {
            return false;
        }
        if (state.state.data.mutedSourceDomains.contains(sourceDomain)) {
            return false;
        }
        state.state.data.mutedSourceDomains.add(sourceDomain);
        return true;
    }
}
