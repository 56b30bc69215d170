/*
 * One service account linked to the user, read from JSON, with profile, subscription, cookie and
 * link data. Two instances of the same class count as equal exactly when their hashCode values
 * match. The hash combines all seventeen fields, so every field takes part in equality. Cookie
 * defines its own value equality, and that feeds into the cookie list's hash.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;
import flipboard.toolbox.JavaUtil;

import java.util.List;

public class UserService extends JsonSerializable {
    public String service;
    public String userid;
    public String email;
    public long createdTime;
    public String name;
    public String screenname;
    public String remoteid;
    public String profileURL;
    public boolean allowedToSubscribe = true;
    public String subscriptionLevel;
    public String subscriptionLevelDisplayName;
    public boolean confirmedEmail;
    public List<Cookie> cookies;
    public Image profileImage;
    public FeedSection profileSection;
    public String description;
    public List<WebLink> links;

    public UserService() {
    }

    @Override
    public boolean equals(Object o) {
        // The same reference is equal; null or another runtime class is not. Otherwise the answer
        // rests only on hashCode, so changing any hashed field changes equality too.
        return this == o || !(o == null || getClass() != o.getClass()) && o.hashCode() == hashCode();
    }

    @Override
    public int hashCode() {
        // The usual chain with multiplier 31: a null field adds 0 and a boolean adds 1 or 0. Every
        // field is mutable, so an instance edited after it goes into a HashSet or HashMap key will
        // no longer be found.
        int result = email != null ? email.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (profileURL != null ? profileURL.hashCode() : 0);
        result = 31 * result + (remoteid != null ? remoteid.hashCode() : 0);
        result = 31 * result + (screenname != null ? screenname.hashCode() : 0);
        result = 31 * result + (service != null ? service.hashCode() : 0);
        result = 31 * result + (userid != null ? userid.hashCode() : 0);
        result = 31 * result + (subscriptionLevel != null ? subscriptionLevel.hashCode() : 0);
        result = 31 * result + (subscriptionLevelDisplayName != null ? subscriptionLevelDisplayName.hashCode() : 0);
        result = 31 * result + (confirmedEmail ? 1 : 0);
        // Long.hashCode folds the 64-bit time into an int as (int)(x ^ (x >>> 32)).
        result = 31 * result + Long.valueOf(createdTime).hashCode();
        // A List's hash is built from its elements' hashes, so Cookie overrides hashCode below.
        result = 31 * result + (cookies != null ? cookies.hashCode() : 0);
        result = 31 * result + (profileImage != null ? profileImage.hashCode() : 0);
        result = 31 * result + (profileSection != null ? profileSection.hashCode() : 0);
        result = 31 * result + (allowedToSubscribe ? 1 : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (links != null ? links.hashCode() : 0);
        return result;
    }

    /**
     * Returns profileImage.getImage(), or null when no image is set.
     */
    public String getProfileImage() {
        return this.profileImage != null ? this.profileImage.getImage() : null;
    }

    /**
     * Replaces any existing image with one built from the URL alone, with the other five
     * constructor arguments null.
     */
    public void setProfileImage(String url) {
        this.profileImage = new Image(url, null, null, null, null, null);
    }

    public static class WebLink extends JsonSerializable {
        public String url;
        public String title;
    }

    public static class Cookie extends JsonSerializable {
        public String domain;
        public String name;
        public String value;

        @Override
        public boolean equals(Object o) {
            // Equal when the other object is a Cookie and name, domain and value each match under
            // JavaUtil.equal.
            return o instanceof Cookie
                            && Cookie.class.cast(o) != null
                            && JavaUtil.equal(this.name, Cookie.class.cast(o).name)
                            && JavaUtil.equal(this.domain, Cookie.class.cast(o).domain)
                            && JavaUtil.equal(this.value, Cookie.class.cast(o).value);
        }

        @Override
        public int hashCode() {
            // Seeds with 69 and multiplies by 23. With all three fields null the result is
            // 69*23*23 = 36501.
            int result = 69 + (this.name != null ? this.name.hashCode() : 0);
            result = 23 * result + (domain != null ? domain.hashCode() : 0);
            result = 23 * result + (value != null ? value.hashCode() : 0);
            return result;
        }
    }
}
