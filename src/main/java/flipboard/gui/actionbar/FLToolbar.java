/*
 * A Toolbar subclass that builds its optional children from styled attributes and a feature bit
 * mask: a title view, a follow button, a loading indicator, a navigation arrow, a logo and a
 * bottom divider. The attribute constructors pick a theme, fill the build-time fields through
 * Barber, then run init, which reads those fields. So styling must finish before init. All menu
 * clicks pass through one internal listener, which asks a list of registered listeners
 * newest-first. setupMenu fills the detail menu for a feed item, removes entries the user or item
 * cannot use, and keeps the like icon in step with the item while the toolbar is attached.
 */
package flipboard.gui.actionbar;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.SettingsActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLTextView;
import flipboard.gui.FLToast;
import flipboard.gui.FollowButton;
import flipboard.gui.SocialFormatter;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FacebookMessengerProxy;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.util.ActivityUtil;
import flipboard.util.FLTextUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.ImageSave;
import flipboard.util.SocialHelper;

import io.sweers.barber.Barber;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitHelper;

import rx.functions.Action0;
import rx.functions.Action1;

/**
 * A High-powered {@link android.support.v7.widget.Toolbar} with built-in styling options and smarter views.
 */
public class FLToolbar extends Toolbar {

    private static final Toolbar.LayoutParams customTitleParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

    // build-time attrs
    protected boolean inverted;
    protected boolean useAccentIcons;
    protected boolean navigationEnabled;
    protected boolean logoEnabled;
    protected boolean dividerEnabled;
    /**
     * -1 marks "not set"; init replaces it with black, or white when inverted.
     */
    protected int dividerColor = -1;
    protected int dividerInset;
    protected CharSequence title;
    /**
     * Bit mask read once in init: 1 adds a title view, 2 a follow button, 4 a loading indicator.
     * For example 5 gives a title and a loading indicator but no follow button.
     */
    protected int featureFlags = 0;

    // other
    FlipboardActivity activity;
    /**
     * Used as both the width and the height of the loading indicator.
     */
    protected int loadingIndicatorSize; // ButterKnife dimensions
    @Nullable private FollowButton followButton;
    @Nullable private FLBusyView loadingIndicator;
    @Nullable private FLTextView titleView;
    @Nullable private View customTitleView;
    /**
     * Put into the main-screen intent when the logo is tapped; it is set through configure.
     */
    String usagePartnerId;
    private Paint dividerPaint;

    /**
     * Menu click handlers, newest first, consulted only through internalMenuListener.
     */
    final List<OnMenuItemClickListener> menuItemClickListeners = new ArrayList<>();
    /**
     * Asks each registered listener in list order and stops at the first that returns true. A
     * newer listener that handles an id therefore hides any older handler for the same id.
     */
    private final OnMenuItemClickListener internalMenuListener = new OnMenuItemClickListener() {
        @Override public final boolean onMenuItemClick(MenuItem item) {
            for (OnMenuItemClickListener listener : menuItemClickListeners) {
                if (listener.onMenuItemClick(item)) {
                    return true;
                }
            }
            return false;
        }
    };

    FeedItem.CommentaryChangedObserver commentaryObserver;

    public FLToolbar(Context context) {
        // No attributes are read here, so featureFlags stays 0: no title view, follow button or
        // loading indicator is built, and the theme is not wrapped.
        super(context);
        dividerPaint = new Paint();
        init(context);
    }

    public FLToolbar(Context context, AttributeSet attrs) {
        // The theme has to wrap the context before super runs, so that Toolbar's own constructor
        // resolves its styling against the chosen toolbar style.
        super(obtainThemedContext(context, attrs, 0), attrs);
        dividerPaint = new Paint();
        // Must come before init, because init branches on the flags and booleans this fills in.
        applyStyle(attrs);
        init(context);
    }

    public FLToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(obtainThemedContext(context, attrs, defStyle), attrs, defStyle);
        dividerPaint = new Paint();
        applyStyle(attrs);
        init(context);
    }

    // Wraps the context in the toolbar theme chosen by the styled attributes.
    private static Context obtainThemedContext(Context context, AttributeSet attrs, int defStyle) {
        // Only inverted and useAccentIcons are read. When both are set, the Transparent style wins
        // over Inverted.
        TypedArray a =  context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, defStyle, 0);
        boolean inverted = a.getBoolean(R.styleable.FLToolbar_inverted, false);
        boolean transparent = a.getBoolean(R.styleable.FLToolbar_useAccentIcons, false);
        a.recycle();
        int style = transparent ? R.style.Flipboard_FLToolbar_Transparent : inverted ? R.style.Flipboard_FLToolbar_Inverted : R.style.Flipboard_FLToolbar;
        return new ContextThemeWrapper(context, style);
    }

    private void applyStyle(AttributeSet attrs) {
        Barber.style(this, attrs, R.styleable.FLToolbar);
    }

    private int getDefaultDividerColor() {
        // Used only when no divider color was styled: white on inverted toolbars, black otherwise.
        return ContextCompat.getColor(getContext(), inverted ? R.color.standard_white : R.color.standard_black);
    }

    private void init(Context context) {
        if (!isInEditMode()) {
            // The layout editor has no hosting activity, so activity stays null there.
            activity = (FlipboardActivity) AndroidUtil.getActivity(context);
        }
        // Binding resolves injected resources such as loadingIndicatorSize before the loading
        // indicator below is sized with them.
        ButterKnife.bind(this);
        setOnMenuItemClickListener(internalMenuListener); // route all clicks through our shared listener which delegates as appropriate
        setupNavigationAndLogo();

        boolean hasFollowButton = (featureFlags & 2) == 2;
        boolean hasTitle = (featureFlags & 1) == 1;
        boolean hasLoadingIndicator = (featureFlags & 4) == 4;

        // The start content inset is reused as the loading indicator's top and bottom margin.
        int padding = getContentInsetStart();

        if (hasFollowButton && !FlipboardManager.INSTANCE.isFirstLaunch()) {
            // first-launch does not show follow button.
            followButton = new FollowButton(activity);
            followButton.setInverted(inverted);
            // The follow button sits at the end on phones and at the start otherwise, always
            // centred vertically.
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, (FlipboardApplication.instance.isPhone() ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
            addView(followButton, layoutParams);
        }

        if (hasLoadingIndicator) {
            loadingIndicator = new FLBusyView(activity);
            loadingIndicator.setVisibility(View.GONE);
            loadingIndicator.setId(R.id.toolbar_loading);
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(loadingIndicatorSize, loadingIndicatorSize, Gravity.CENTER_VERTICAL | Gravity.START);
            // The indicator keeps a fixed square size and is pushed in from the toolbar's top and
            // bottom edges.
            layoutParams.setMargins(0, padding, 0, padding);
            addView(loadingIndicator, layoutParams);
        }

        if (hasTitle) {
            titleView = new FLTextView(getContext());
            titleView.setTextColor(ContextCompat.getColor(getContext(), inverted ? R.color.toolbar_title_inverted : R.color.toolbar_title));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.toolbar_title_text_size));
            titleView.setMaxLines(2);
            if (!isInEditMode()) {
                titleView.setTypeface(FlipboardManager.INSTANCE.getMediumTypeface());
            }
            // Autofit shrinks the two-line title down to the minimum size before it wraps or
            // clips.
            AutofitHelper.create(titleView).setMinTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.toolbar_title_min_text_size));
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            addView(titleView, layoutParams);
            setTitle(title); // this updates the titleView text
        }

        if (followButton != null) {
            followButton.setInverted(inverted);
        }

        if (titleView != null) {
            titleView.setTextColor(ContextCompat.getColor(getContext(), inverted ? R.color.toolbar_title_inverted : R.color.toolbar_title));
        }

        // Replaces the -1 "unset" marker with the color that matches inverted.
        if (dividerColor == -1) {
            dividerColor = getDefaultDividerColor();
        }

        // The paint gets its color only when the divider starts enabled. setDividerEnabled sets it
        // later if the divider is switched on.
        if (dividerEnabled) {
            updateDividerPaint();
        }

        // Add a click listener for Home and Overflow picker.
        addMenuItemClickListener(new OnMenuItemClickListener() {
            @Override public final boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                switch (id) {
                    case android.R.id.home:
                        activity.navigateBack();
                        return true;
                    case R.id.menu_feedback:
                        activity.sendFeedback(null, null);
                        return true;
                    case R.id.menu_settings:
                        activity.startActivity(new Intent(activity, SettingsActivity.class));
                        return true;
                }
                return false;
            }
        });
    }


    /**
     * Can run again through configure. Each run resets the navigation icon and, with the logo on,
     * replaces the current custom title view.
     */
    private void setupNavigationAndLogo() {
        // Navigation
        if (navigationEnabled) {
            Drawable toolbarIcon = ContextCompat.getDrawable(getContext(), R.drawable.actionbar_left_arrow_icon);
            int color = inverted ? Color.WHITE : Color.BLACK;
            // API 21 and up tint through ColorFilterUtil. Older versions mutate first, so that the
            // color filter does not change the drawable state shared with other users of the same
            // resource.
            if (Build.VERSION.SDK_INT >= 21) {
                setNavigationIcon(ColorFilterUtil.tintDrawable(toolbarIcon, color));
            } else {
                toolbarIcon.mutate().setColorFilter(ColorFilterUtil.createColorFilter(color));
                setNavigationIcon(toolbarIcon);
            }
            setNavigationContentDescription(R.string.back_button_content_description);
            // Tapping the navigation arrow goes back through the activity, the same as the home
            // menu id handled in init.
            setNavigationOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    activity.navigateBack();
                }
            });
        } else {
            // A null icon removes the navigation button.
            setNavigationIcon(null);
        }

        // Logo / Custom view.
        if (logoEnabled) {
            View logoView = LayoutInflater.from(getContext()).inflate(R.layout.actionbar_flipboard_logo, this, false);
            FLTextView logoText = (FLTextView) logoView.findViewById(R.id.flipboard_logo_text);

            String share = getResources().getString(R.string.menu_share);
            // The search for the literal word ignores case. When it is found, only that word gets
            // the bold typeface span; otherwise the share string is shown plain. For example, a
            // match at index 9 spans 9 to 18, since the literal has 9 letters.
            int start = share.toLowerCase().indexOf("flipboard");

            CharSequence text;
            if (start >= 0) {
                text = new SpannableString(share);
                Typeface typeface = FlipboardManager.INSTANCE.getBoldTypeface();
                int n = "flipboard".length();
                ((SpannableString)text).setSpan(new FLTextUtil.FLTypefaceSpan(typeface), start, start + n, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                text = share;
            }
            logoText.setText(text);
            logoText.setMaxLines(1);

            logoView.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    Intent intent = ActivityUtil.buildMainIntent(activity);
                    intent.putExtra("flipboard_nav_from", "single_item_back");
                    intent.putExtra("usage_partner_id", usagePartnerId);
                    activity.startActivity(intent);
                }
            });

            Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            replaceCustomTitle(logoView, params);

            // With the logo shown, every item already in the menu is sent to the overflow. Items
            // added after this call keep their own setting.
            Menu menu = getMenu();
            int size = menu.size();
            for (int i = 0; i < size; i++) {
                MenuItem item = menu.getItem(i);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } else {
            setLogo(null);
        }
    }

    private boolean hasFollowButton() {
        return followButton != null;
    }

    private boolean hasLoadingIndicator() {
        return loadingIndicator != null;
    }

    /**
     * Does nothing when the toolbar has no follow button, that is when flag 2 was unset or it was
     * the first launch.
     */
    public final void bindFollowButton(@NonNull Section section, @Nullable String from) {
        if (hasFollowButton()) {
            followButton.setSection(section);
            followButton.setFrom(from);
            followButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Throws instead of returning null when the follow button was never built.
     */
    public FollowButton getFollowButton() {
        if (hasFollowButton()) {
            return followButton;
        }
        throw new RuntimeException("No FollowButton in this FLToolbar");
    }

    /**
     * Prefers the built-in title view, then the custom title view, and returns null when neither
     * exists.
     */
    public View getTitleView() {
        if (titleView != null) {
            return titleView;
        } else if (customTitleView != null) {
            return customTitleView;
        }
        return null;
    }

    public void setCustomTitleView(int id) {
        final View view = LayoutInflater.from(getContext()).inflate(id, this, false);
        replaceCustomTitle(view, customTitleParams);
    }

    /**
     * Keeps at most one custom title view: the previous one is removed before the new one is
     * added.
     */
    private void replaceCustomTitle(View view, ViewGroup.LayoutParams layoutParams) {
        if (customTitleView != null) {
            removeView(customTitleView);
            customTitleView = null;
        }
        customTitleView = view;
        addView(view, layoutParams);
    }

    /**
     * Throws when flag 4 was unset, and also after addSectionButton has discarded the indicator.
     */
    public FLBusyView getLoadingIndicator() {
        if (hasLoadingIndicator()) {
            return loadingIndicator;
        }
        throw new RuntimeException("No FLBusyView in this FLToolbar");
    }

    @Override
    public CharSequence getTitle() {
        // Reads the built-in title view rather than Toolbar's own title, so it returns null when
        // the title flag was not set.
        return (titleView != null ? titleView.getText() : null);
    }

    public final boolean isNavigationEnabled() {
        return navigationEnabled;
    }

    /**
     * Stores the new values before rebuilding, so the logo's click handler sees this
     * usagePartnerId.
     */
    public final void configure(boolean navigation, boolean logo, String usagePartnerId) {
        this.navigationEnabled = navigation;
        this.logoEnabled = logo;
        this.usagePartnerId = usagePartnerId;
        setupNavigationAndLogo();
    }

    @Override
    public final void inflateMenu(int resId) {
        super.inflateMenu(resId);
        // Newly inflated icons are tinted right away so they match the toolbar's colors.
        tintMenuIcons();
    }

    public final void addMenuItem(CharSequence title) {
        // The item has no id, so helpers that look items up by id cannot reach it, and its clicks
        // arrive with id Menu.NONE.
        getMenu().add(Menu.NONE, Menu.NONE, Menu.NONE, title);
    }

    public final void setMenuItemVisible(int id, boolean visible) {
        Menu menu = getMenu();
        MenuItem item = menu.findItem(id);
        // Nothing happens unless the visibility actually changes. When the item turns visible, its
        // icon is tinted again by the same rule as tintMenuIcons.
        if (item != null && item.isVisible() != visible) {
            item.setVisible(visible);

            if (visible && item.getItemId() != R.id.menu_notifications && (item.getItemId() != R.id.menu_like || ! item.isChecked())) {
                Drawable drawable = item.getIcon();
                if (drawable != null) {
                    int color = useAccentIcons ? ContextCompat.getColor(getContext(), R.color.three_d_button_red) : inverted ? Color.WHITE : Color.BLACK;
                    item.setIcon(ColorFilterUtil.tintDrawable(drawable, color));
                }
            }
        }
    }

    public final void setMenuItemTitle(int id, String title) {
        Menu menu = getMenu();
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setTitle(title);
        }
    }

    public void setFollowButtonVisibility(int visibility) {
        if (hasFollowButton()) {
            getFollowButton().setVisibility(visibility);
        }
    }

    public static void doNothing() {
        // no-op
    }

    public final boolean isInverted() {
        return inverted;
    }

    /**
     * Icons are tinted accent red when useAccentIcons is set, otherwise white when inverted,
     * otherwise black. The notifications item and a checked like item are skipped, so they keep
     * their own icons.
     */
    public final void tintMenuIcons() {
        Menu menu = getMenu();
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);

            if (item.getItemId() != R.id.menu_notifications && (item.getItemId() != R.id.menu_like || ! item.isChecked())) {
                Drawable drawable = item.getIcon();
                if (drawable != null) {
                    int color = useAccentIcons ? ContextCompat.getColor(getContext(), R.color.three_d_button_red) : inverted ? Color.WHITE : Color.BLACK;
                    item.setIcon(ColorFilterUtil.tintDrawable(drawable, color));
                }
            }
        }
    }

    /**
     * Adds a section button whose text defaults to the section's display title. The button and the
     * navigation arrow both open that section and finish the current activity.
     */
    public final void addSectionButton(final Section section, final String from, String buttonText) {
        int id = inverted ? R.layout.fl_toolbar_section_button_inverted : R.layout.fl_toolbar_section_button;
        Button button = (Button) activity.getLayoutInflater().inflate(id, this, false);
        // The label stays on one line and shrinks from 14 down to 11 before overflowing.
        AutofitHelper.create(button).setMaxLines(1).setMaxTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f).setMinTextSize(1, 11.0f);

        if (buttonText == null) {
            buttonText = section.getDisplayTitle();
        }
        button.setText(buttonText);
        // Top and bottom padding are zeroed so the button fits the toolbar height; the side
        // padding from the layout is kept.
        button.setPadding(button.getPaddingLeft(), 0, button.getPaddingRight(), 0);
        // Index 0 makes the button the first child of the toolbar.
        addView(button, 0, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));

        final OnClickListener clickListener = new OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = ActivityUtil.getSectionIntent(activity,
                        section.tocSection.getRemoteid(), from);
                intent.putExtra("launched_by_flipboard_activity", false);
                intent.putExtra("launched_by_sstream", true);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.zoom_exit, R.anim.slide_out_from_right);
                activity.finish();
            }
        };
        button.setOnClickListener(clickListener);
        // Replaces the back-navigation listener set in setupNavigationAndLogo, so the arrow also
        // leads to the section.
        setNavigationOnClickListener(clickListener);
        if (hasLoadingIndicator()) {
            // The indicator is removed for good, and the field is cleared so hasLoadingIndicator
            // turns false.
            removeView(loadingIndicator);
            loadingIndicator = null;
        }
    }

    @Override
    public void setTitle(@StringRes int resId) {
        setTitle(getResources().getString(resId));
    }

    @Override
    public void setTitle(@Nullable CharSequence title) {
        // Without a title view the text is dropped, because Toolbar's own title is never set.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public final void setTitleTextAppearance(Context context, int resId) {
        // no-op
    }

    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    @Override
    public void setSubtitle(@StringRes int resId) {
        // no-op
    }

    @Override
    public void setSubtitle(@Nullable CharSequence subtitle) {
        // no-op
    }

    @Override
    public final void setSubtitleTextAppearance(Context context, int resId) {
        // no-op
    }

    @Override
    public void setSubtitleTextColor(int color) {
        // no-op
    }

    public boolean isDividerEnabled() {
        return dividerEnabled;
    }

    /**
     * The paint is refreshed and the view invalidated even when disabling; dispatchDraw then just
     * skips the line.
     */
    public void setDividerEnabled(boolean enabled) {
        dividerEnabled = enabled;
        updateDividerPaint();
    }

    private void updateDividerPaint() {
        dividerPaint.setColor(dividerColor);
        invalidate();
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dividerEnabled) {
            // The divider is a one-pixel line above the bottom padding, shifted by the scroll
            // offsets so it stays at the visible bottom. For example, height 56, no padding and no
            // scroll give a rect from y 55 to 56; width 1080 with inset 48 spans x 48 to 1032.
            float descent = getScrollY() + getHeight() - getPaddingBottom() - 1;
            canvas.drawRect(getScrollX() + dividerInset, descent, getWidth() + getScrollX() - dividerInset, descent + 1, dividerPaint);
        }
    }

    /**
     * Inflates the detail menu into the existing menu and removes entries the user or item cannot
     * use. It then registers a click listener ahead of the older ones and tints the icons. Each
     * call inflates and registers again.
     */
    public final void setupMenu(final Section section, final FeedItem primaryItem, boolean canReply,
                                final FeedItem item, final String from) {
        final ConfigService service = FlipboardManager.INSTANCE.getConfigService("flipboard");
        // Rebuilds the like icon from the item's new liked state. It is kept in a field so the
        // attach listener adds and removes the same instance.
        commentaryObserver = new FeedItem.CommentaryChangedObserver() {
            @Override
            public void onCommentaryChanged(@NonNull FeedItem item) {
                MenuItem likeItem = getMenu().findItem(R.id.menu_like);
                if (likeItem != null && item instanceof FeedItem) {
                    boolean isLiked = ((FeedItem) item).isLiked();
                    likeItem.setIcon(getLikeIcon(service, isLiked));
                }
            }
        };

        FlipboardManager.INSTANCE.getUser();
        boolean isSignedInFlipboard = FlipboardManager.INSTANCE.getUser().isLoggedIn();
        Menu menu = getMenu();
        activity.getMenuInflater().inflate(R.menu.detail_action_menu, menu);
        // The per-service share entry stays only for signed-in users whose item can be shared
        // through the configured service.
        if (isSignedInFlipboard && item.canShare(service)) {
            // Label the share item with the name of the service
            menu.findItem(R.id.menu_share_service).setTitle(JavaUtil.capitalize(service.singularShareItemString())).setIcon(FlipboardUtil.getShareIconRes(service));
        } else {
            menu.removeItem(R.id.menu_share_service);
        }

        // The messenger entry is removed when the link cannot be shared. It keeps its default icon
        // unless fromMessenger is set.
        if (!item.getCanShareLink()) {
            menu.removeItem(R.id.menu_messenger_share);
        } else if (FacebookMessengerProxy.fromMessenger){
            MenuItem menuItem = menu.findItem(R.id.menu_messenger_share);
            if (menuItem != null) {
                int msgId = R.drawable.messenger_icon;
                menuItem.setIcon(msgId);
            }
        }

        // Likes act on the primary item's own primary item when its service equals the literal,
        // otherwise on primaryItem itself.
        final FeedItem feedItem = "flipboard".equals(primaryItem.getPrimaryItem().getService()) ? primaryItem.getPrimaryItem() : primaryItem;
        // Liking needs a signed-in user, permission from the service and a social activity id,
        // which the toggle request sends.
        if (isSignedInFlipboard && feedItem.canLike(service) && feedItem.getFlipboardSocialActivityId() != null) {
            final FeedItem itemForAction = feedItem;
            boolean isLiked = feedItem.isLiked();
            menu.findItem(R.id.menu_like).setTitle(JavaUtil.capitalize(SocialFormatter.getLikeTitle(activity, service))).setIcon(getLikeIcon(service, isLiked)).setChecked(isLiked);
            // The observer is registered only while the toolbar is attached to a window. A
            // detached toolbar therefore gets no commentary updates.
            addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    itemForAction.addObserver(commentaryObserver);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    itemForAction.removeObserver(commentaryObserver);
                }
            });
        } else {
            menu.removeItem(R.id.menu_like);
        }

        if (primaryItem.getPrimaryItem().getCanReply() && canReply) {
            menu.findItem(R.id.menu_comment).setIcon(FlipboardUtil.getServiceIconRes(service));
        } else {
            menu.removeItem(R.id.menu_comment);
        }

        if (item.getCanShareLink()) {
            // The generic share entry is kept only when the link can be shared, labelled with the
            // capitalized share string.
            menu.findItem(R.id.menu_share).setTitle(JavaUtil.capitalize(getResources().getString(R.string.share_social)));
        } else {
            menu.removeItem(R.id.menu_share);
        }

        if (!item.canSaveImage()) {
            menu.removeItem(R.id.menu_save_image);
        }

        final boolean fromDetail = true;
        // Added at the front of the chain, so these ids are handled before the listener registered
        // in init.
        addMenuItemClickListener(new OnMenuItemClickListener() {
            @Override public final boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_messenger_share:
                        if (FacebookMessengerProxy.fromMessenger) {
                            FacebookMessengerProxy.share(section, item);
                        } else {
                            SocialHelper.showShareSheet(activity, item, section, from);
                        }
                        return true;
                    case R.id.menu_share_service:
                        SocialHelper.shareWithService(activity, section, item, from);
                        return true;
                    case R.id.menu_share:
                        activity.prepareShare();
                        String feed;
                        if (fromDetail) {
                            feed = "detail";
                        } else {
                            feed = "social_card";
                        }
                        SocialHelper.shareFromDetail(activity, section, item, feed);
                        return true;
                    case R.id.menu_like:
                        final FeedItem fItem = feedItem;
                        SocialHelper.checkFacebookImplicitShare(activity, section, new Action0() {
                            @Override
                            public void call() {
                                // Sends the opposite of the current liked state. The toast is
                                // chosen from fItem.isLiked() when the response arrives.
                                FlapClient.toggleLikeOnFlipboard(item, fItem, section, fItem.getFlipboardSocialActivityId(), !fItem.isLiked(), from).doOnNext(new Action1() {
                                    @Override
                                    public void call(@SuppressWarnings("unused") Object response) {
                                        FlipboardManager manager = FlipboardManager.INSTANCE;
                                        String messageString = SocialFormatter.getLikeToastText(activity, manager.getConfigService("flipboard"), fItem.isLiked());
                                        FLToast.showToast(activity, messageString);
                                    }
                                }).subscribe(new ObserverAdapter());
                            }
                        });
                        return true;
                    case R.id.menu_comment:
                        SocialHelper.openComments(primaryItem, section, activity, "detail_button");
                        return true;
                    case R.id.menu_save_image:
                        ImageSave.saveImage(activity, item, section);
                        return true;
                    default:
                        return false;
                }
            }
        });
        // Tinting runs last so that icons set above get the toolbar colors; a checked like item is
        // skipped and keeps its red.
        tintMenuIcons();
    }

    /**
     * Liked uses primary red. Otherwise the color is accent red with useAccentIcons, else white
     * when inverted, else black.
     */
    final Drawable getLikeIcon(ConfigService service, boolean isLiked) {
        int itemColor = isLiked ?
                ContextCompat.getColor(getContext(), R.color.primary_red) :
                useAccentIcons ? ContextCompat.getColor(getContext(), R.color.three_d_button_red) : inverted ? Color.WHITE : Color.BLACK;
        // mutate() gives this icon its own state, so tinting it does not recolor other drawables
        // loaded from the same resource.
        Drawable hollowHeart = ResourcesCompat.getDrawable(getResources(), FlipboardUtil.getLikeIconRes(service, isLiked), null).mutate();

        ColorFilterUtil.tintDrawable(hollowHeart, itemColor);

        return hollowHeart;
    }

    public final void addMenuItemClickListener(OnMenuItemClickListener listener) {
        // Inserting at index 0 makes the newest listener the first one asked.
        menuItemClickListeners.add(0, listener);
    }

    @Override
    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        // Any listener other than internalMenuListener is silently ignored; callers must use
        // addMenuItemClickListener.
        if (listener == internalMenuListener) {
            super.setOnMenuItemClickListener(listener);
        }
    }
}
