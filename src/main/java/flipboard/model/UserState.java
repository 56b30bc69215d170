/*
 * Holds the user's saved preferences: hidden URLs, muted authors, share services and push
 * settings, inside a State whose Data keeps unknown JSON keys in _more. Mutators set the transient
 * modified flag when they change something. The UserState(UserState) constructor gives the copy
 * new lists, so edits to it leave the old state's lists alone. Many methods use state and
 * state.data without checks. Only isHiddenURL, isAuthorMuted and setPushNotificationSettings check
 * state for null.
 */
package flipboard.model;

import android.support.v4.util.ArrayMap;

import flipboard.json.JsonSerializable;
import flipboard.json.PreserveUnknownElements;
import flipboard.toolbox.JavaUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserState extends FlapObjectResult {
    static final String USER = "user".intern();

    public String type = USER;
    public int userid;
    public State state;
    public UserStatistics statistics;
    public String revision;

    /**
     * Set by the mutators; marked transient, so it is not among the serialized fields.
     */
    public transient boolean modified;

    public UserState() {
    }

    /**
     * Takes the first State from get(). states must be non-null and non-empty (see UserInfo.empty)
     * or this throws. The State object is shared, not copied; type stays USER and userid stays 0.
     */
    public UserState(UserInfo userInfo) {
        this.state = userInfo.get().states.get(0);
    }

    /**
     * The State copy constructor builds new lists. A null oldState, or one with a null state,
     * gives a State with empty hidden-URL, muted-author and toc lists.
     */
    public UserState(UserState oldState) {
        State oldInternalState = oldState == null ? null : oldState.state;
        this.state = new State(oldInternalState);
    }

    public boolean empty() {
        return state == null;
    }

    /**
     * Returns false and changes nothing when the list is null. The lists State builds are
     * ArrayLists, whose add always returns true, so a URL that is already there is appended again.
     */
    public boolean addHiddenURL(String url) {
        if ((state.data.hiddenURLStrings != null) && state.data.hiddenURLStrings.add(url)) {
            modified = true;
            return true;
        }
        return false;
    }

    public boolean isHiddenURL(String url) {
        return state != null && state.data != null && state.data.hiddenURLStrings != null && state.data.hiddenURLStrings.contains(url);
    }

    public void addSection(TocSection tocSection) {
        state.data.tocSections.add(tocSection);
    }

    /**
     * Skips any author without a service name, or without both an id and a username, and any
     * already muted under MutedAuthor.equals. For example, three authors where one has no
     * serviceName and one is already muted add one and return true.
     */
    public boolean muteAuthors(List<MutedAuthor> authors) {
        int addedCount = 0;
        for (MutedAuthor author : authors) {
            if ((author.authorID != null || author.authorUsername != null) && author.serviceName != null) {
                if (!state.data.getMutedAuthors().contains(author)) {
                    state.data.getMutedAuthors().add(author);
                    addedCount++;
                }
            }
        }
        // Assigned, not combined with the old value: a call that adds nothing sets modified back
        // to false.
        modified = (addedCount > 0);

        return addedCount > 0;
    }

    public boolean unmuteAuthors(List<MutedAuthor> authors) {
        int removeCount = 0;
        // With no list, nothing is removed and modified becomes false. List.remove matches with
        // MutedAuthor.equals and removes only the first match for each given author.
        if (state.data.mutedAuthors != null) {
            for (MutedAuthor author : authors) {
                if (state.data.mutedAuthors.remove(author)) {
                    removeCount++;
                }
            }
        }
        modified = removeCount > 0;

        return removeCount > 0;
    }

    public boolean isAuthorMuted(MutedAuthor author) {
        return state != null
                && state.data != null
                && state.data.mutedAuthors != null
                && state.data.mutedAuthors.contains(author);
    }

    /**
     * Parses the revision string as an int. It gives -1 when absent, and a non-numeric string
     * throws NumberFormatException.
     */
    public int getRevision() {
        return state.getRevision();
    }

    public List<String> getSelectedShareServices() {
        return state.data.getSelectedShareServices();
    }

    public void setSelectedShareServices(List<String> selectedShareServices) {
        // Stores the caller's list itself, not a copy.
        state.data.selectedShareServices = selectedShareServices;
        modified = true;
    }

    /**
     * Returns a new ArrayMap copy, so edits to it reach the stored settings only through
     * setPushNotificationSettings. It needs a non-null state.
     */
    public Map<String, Boolean> getPushNotificationSettings() {
        return state.data != null ? state.data.getPushNotificationSettings() : null;
    }

    public void setPushNotificationSettings(Map<String, Boolean> notificationSettings) {
        if (state != null && state.data != null) {
            state.data.pushNotificationSettings = notificationSettings;
            modified = true;
        }
    }

    /**
     * Muted entries that also keep unknown JSON keys in _more through PreserveUnknownElements.
     */
    public static class MutedAuthor extends TargetAuthor implements PreserveUnknownElements {
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof MutedAuthor) {
                MutedAuthor that = (MutedAuthor) o;
                // Both service names must be present and match, ignoring space and case. Then
                // either the ids must match exactly or the usernames must match, ignoring space
                // and case. "Twitter" and "twitter" with ids "42" and "42" are equal; with
                // different ids and null usernames they are not.
                if (that.serviceName != null && serviceName != null && JavaUtil.equalsIgnoreSpaceAndCase(that.serviceName, serviceName)) { // match on service name
                    if ((that.authorID != null && authorID != null && that.authorID.equals(authorID))
                            || (that.authorUsername != null && authorUsername != null && JavaUtil.equalsIgnoreSpaceAndCase(that.authorUsername, authorUsername))) { // match on remoteid or username
                        result = true;
                    }
                }
            }
            return result;
        }

        public Map<String, Object> _more;
        @Override
        public Map<String, Object> getUnknownElements() {
            return _more;
        }

        @Override
        public void setUnknownElements(Map<String, Object> unknownElements) {
            _more = unknownElements;
        }
    }

    /**
     * An author identified by service name plus id or username, using the same matching rule as
     * MutedAuthor.
     */
    public static class TargetAuthor extends JsonSerializable {
        public String serviceName;
        public String authorID;
        public String authorUsername;
        public String authorDisplayName;

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof TargetAuthor) {
                TargetAuthor that = (TargetAuthor) o;
                if (that.serviceName != null && serviceName != null && JavaUtil.equalsIgnoreSpaceAndCase(that.serviceName, serviceName)) { // match on service name
                    if ((that.authorID != null && authorID != null && that.authorID.equals(authorID))
                            || (that.authorUsername != null && authorUsername != null && JavaUtil.equalsIgnoreSpaceAndCase(that.authorUsername, authorUsername))) { // match on remoteid or username
                        result = true;
                    }
                }
            }
            return result;
        }
    }

    public static class State extends JsonSerializable {
        public String type;
        public String revision;
        public long dateModified;
        public Data data;

        public boolean unmodified;

        public State() {
        }

        /**
         * Afterwards data is never null, hidden URLs and muted authors are non-null lists, and
         * tocSections is a new empty list, so sections are never carried over. The source's
         * mutedSourceDomains must be non-null, since new ArrayList(null) throws.
         */
        public State(State state) {
            data = new Data();
            if (state != null) {
                type = state.type;
                dateModified = state.dateModified;
                revision = state.revision;
                if (state.data != null) {
                    if (state.data.hiddenURLStrings != null) {
                        data.hiddenURLStrings = new ArrayList<>(state.data.hiddenURLStrings);
                    }
                    if (state.data.mutedAuthors != null) {
                        data.mutedAuthors = new ArrayList<>(state.data.mutedAuthors);
                    }
                    data.mutedSourceDomains = new ArrayList<>(state.data.mutedSourceDomains);
                    // The settings map and the share-service and email lists are shared with the
                    // source, not copied.
                    data.pushNotificationSettings = state.data.pushNotificationSettings;
                    data.selectedShareServices = state.data.selectedShareServices;
                    data.emailAddressesForBugReporting = state.data.emailAddressesForBugReporting;
                    data.prominenceOverrideType = state.data.prominenceOverrideType;
                    if (state.data._more != null) {
                        // Unknown keys go into a new ArrayMap, so each copy can change its own.
                        data._more = new ArrayMap<>();
                        data._more.putAll(state.data._more);
                    }
                    if (state.data.flipboardCompanyFollowPromptBlacklist != null) {
                        data.flipboardCompanyFollowPromptBlacklist = new ArrayList<>(state.data.flipboardCompanyFollowPromptBlacklist);
                    }
                    data.rateMeReply = state.data.rateMeReply;
                }
            }
            if (data.hiddenURLStrings == null) {
                data.hiddenURLStrings = new ArrayList<>();
            }
            if (data.mutedAuthors == null) {
                data.mutedAuthors = new ArrayList<>();
            }
            data.tocSections = new ArrayList<>();
        }

        public int getRevision() {
            return revision == null ? -1 : Integer.parseInt(revision);
        }
    }

    public static class Data extends JsonSerializable implements PreserveUnknownElements {
        public List<String> emailAddressesForBugReporting;
        public List<String> hiddenURLStrings;
        public List<MutedAuthor> mutedAuthors;
        public List<String> mutedSourceDomains = new ArrayList<>();
        public String prominenceOverrideType;
        public List<String> flipboardCompanyFollowPromptBlacklist;
        public String rateMeReply;

        public List<TocSection> tocSections;

        public Map<String, Object> _more;
        public Map<String, Boolean> pushNotificationSettings;
        public List<String> selectedShareServices;

        /**
         * Creates the list on first use, so muteAuthors can add even when the JSON had no
         * mutedAuthors.
         */
        public List<MutedAuthor> getMutedAuthors() {
            if (mutedAuthors == null) {
                mutedAuthors = new ArrayList<>();
            }
            return mutedAuthors;
        }

        List<String> getSelectedShareServices() {
            return selectedShareServices;
        }

        Map<String, Boolean> getPushNotificationSettings() {
            // Always returns a new map, empty when no settings are stored.
            ArrayMap<String, Boolean> settings = new ArrayMap<>();
            if (pushNotificationSettings != null) {
                settings.putAll(pushNotificationSettings);
            }
            return settings;
        }

        @Override
        public Map<String, Object> getUnknownElements() {
            return _more;
        }

        @Override
        public void setUnknownElements(Map<String, Object> unknownElements) {
            this._more = unknownElements;
        }
    }
}
