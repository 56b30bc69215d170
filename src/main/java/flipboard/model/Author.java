/*
 * Holds author details for an item or comment, filled either from a FeedItem's author getters or
 * from an Account; the no-argument constructor leaves every field unset.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;
import flipboard.service.Account;

/**
 * Represents information relevant to the author of the FeedItem.
 */
public class Author extends JsonSerializable {

    public String authorUsername;
    public String authorDisplayName;
    public String authorDescription;
    public String authorURL;
    public Image authorImage;
    public String service;
    public String userid;

    public Author() {
    }

    public Author(FeedItem item) {
        authorUsername = item.getAuthorUsername();
        authorDisplayName = item.getAuthorDisplayName();
        authorImage = item.getAuthorImage();
        userid = item.getUserid();
    }

    public Author(Account account) {
        fromAccount(account);
    }

    /**
     * Returns this so callers can chain it. authorURL falls back to the profile image URL when
     * profileURL is null, and authorImage and authorDescription are left unchanged.
     */
    Author fromAccount(Account account) {
        service = account.getService();
        authorUsername = account.userService.screenname;
        authorDisplayName = account.getName();
        authorURL = account.userService.profileURL != null ? account.userService.profileURL : account.userService.getProfileImage();
        userid = account.userService.userid;
        return this;
    }
}
