/*
 * Serializable magazine invitation: target, service, title, author details and invite token.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

public class Invite extends JsonSerializable {

    public String magazineTarget;
    public String service;
    public String title;
    public Image authorImage;
    public String authorDisplayName;
    public String authorUsername;
    public String inviteToken;
}
