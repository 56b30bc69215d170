/*
 * Holds the fields and default answers shared by content drawer list entries: title, description
 * and icon, plus fixed defaults of no suffix, zero unread, editable, enabled, unverified, no
 * service and no children. Subclasses set these fields directly, supply getItemType, and override
 * only the getters whose defaults don't fit. The name accessors route through the title accessors,
 * so name and title share one field.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

public abstract class ContentDrawerListItemBase extends JsonSerializable implements ContentDrawerListItem {
    public String title;
    public String description;
    public String icon;
    /**
     * Not read by getChildren in this class, which returns null; transient, so serializers that
     * honor the modifier skip it.
     */
    public transient List<ContentDrawerListItem> children;
    public transient boolean invisible;
    public transient boolean clipRound = false;

    @Override
    public String getName() {
        return getTitle();
    }

    public void setName(String name) {
        setTitle(name);
    }

    @Override
    public String getTitle() {
        return title == null ? null : title;
    }

    @Override
    public void setTitle(String title) {
        // String.valueOf turns a null argument into the text "null", so after setTitle(null) or
        // setName(null), getTitle returns "null" and not null.
        this.title = String.valueOf(title);
    }

    @Override
    public String getDescription() {
        return description == null ? null : description;
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public String getIcon() {
        return icon == null ? null : icon;
    }

    @Override
    public boolean isFolder() {
        // True only when getChildren is non-null; since getChildren returns null here, an item is
        // a folder only when its subclass overrides getChildren.
        return getChildren() != null;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }

    @Override
    public String getService() {
        return null;
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setIsInvisible(boolean invisible) {
        this.invisible = invisible;
    }
}
