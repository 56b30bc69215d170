/*
 * Abstract drawer entry for a section, with fields for service, verification, unread count, remote
 * id, suffix and image. It overrides the base defaults so that getService, isVerified and
 * getUnreadCount answer straight from these fields. titleSuffix and imageURL take priority, and
 * the base getters answer only when they are null.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

public abstract class ContentDrawerListItemSection extends ContentDrawerListItemBase {

    @SerializedName("private")
    public boolean _private;
    public String service;
    public boolean showLogotypeImage;

    public String unreadRemoteid;
    public Object remoteid;
    public String titleSuffix;
    public boolean verified;
    public String sectionTitle;
    public boolean enumerated;
    public String imageURL;
    public int unreadCount;

    @Override
    public String getTitleSuffix() {
        return titleSuffix == null ? super.getTitleSuffix() : titleSuffix;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public boolean isVerified() {
        return verified;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public String getIcon() {
        return imageURL == null ? super.getIcon() : imageURL;
    }
}
