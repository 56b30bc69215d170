package flipboard.gui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;

/**
 * A button that shows whether the user follows a section, and follows or unfollows it through the
 * {@link User} when tapped.
 */
public class FollowButton extends FLButton implements View.OnClickListener {

    private Section section;
    private String from;
    private boolean inverted;

    public FollowButton(Context context) {
        super(context);
        init();
    }

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setAllCaps(true);
        setOnClickListener(this);
        updateState();
    }

    /** Binds the button to the section it follows or unfollows. */
    public void setSection(Section section) {
        this.section = section;
        updateState();
    }

    /** The place the user came from, for usage logging of the follow. */
    public void setFrom(String from) {
        this.from = from;
    }

    /** Inverted buttons are drawn for a dark background. */
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        updateState();
    }

    /** Unbinds the button, for reuse in a list. */
    public void reset() {
        section = null;
        from = null;
        updateState();
    }

    public boolean isFollowing() {
        return section != null && section.isFollowing();
    }

    @Override
    public void onClick(View v) {
        if (section == null) {
            return;
        }
        User user = FlipboardManager.INSTANCE.getUser();
        if (isFollowing()) {
            user.unfollowAuthor(section, from);
        } else {
            user.followAuthor(section, true, true, from);
        }
        updateState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // the user may have followed or unfollowed the section elsewhere meanwhile
        updateState();
    }

    private void updateState() {
        boolean following = isFollowing();
        setEnabled(section != null);
        setText(following ? R.string.following : R.string.follow);
        setSelected(following);
        int color;
        if (inverted) {
            color = Color.WHITE;
        } else {
            color = ContextCompat.getColor(getContext(), following ? R.color.gray_light_dark : R.color.brand_red);
        }
        setTextColor(color);
    }
}
