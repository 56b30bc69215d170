/*
 * Adapts a list of content drawer items into the rows of an Android list view. getItemViewType
 * maps each item's type code to one of ten view types. getView then inflates a row for that type,
 * or reuses a recycled one, keeps its child views in a holder object stored in the view's tag, and
 * binds text and images, loading remote images through Load. Every list change (addItem, setItems,
 * showLoading, hideLoading) must run on the main thread and ends with notifyDataSetChanged. The
 * loading placeholder is tracked in loadingItem so it can be removed later and made unclickable,
 * and carouselView keeps the most recently bound carousel row until setItems clears it.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.section.item.CarouselCardView;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigBrick;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher;
import flipboard.model.DualBrick;
import flipboard.model.SearchResultHeader;
import flipboard.model.SectionListItem;
import flipboard.model.TripleBrick;
import flipboard.service.Account;
import flipboard.app.FlipboardApplication;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.util.ActivityUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.Load;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ContentDrawerListItemAdapter extends BaseAdapter {

    /**
     * Holder for type 13 header rows: a title plus a switcher text and icon, and both of those
     * open the settings screen.
     */
    static class ViewHolderHeaderGuideSwitch {
        FLTextView title;
        FLTextView guideSwitchText;
        ImageView guideSwitchIcon;
    }

    /**
     * Holder shared by type 2, type 10 and default rows, and each layout fills only some of these
     * fields: type 10 never sets icon, while the default section layout sets all of them. The
     * default binding null-checks most fields because the lookups run against whatever the layout
     * provides.
     */
    static class ViewHolderDefault {
        FLMediaView icon;
        FLTextIntf title;
        FLTextIntf titleSuffix;
        FLTextIntf description;
        FLMediaView verifiedBadge;
        FLTextIntf unreadCount;
        ViewGroup container;
    }

    /**
     * Holder for brick rows with three columns, each having an image, title, author and overlay.
     * Column 1 is always bound, and columns 2 and 3 are shown, hidden or made invisible depending
     * on the brick kind.
     */
    static class ViewHolderBricks {
        FLMediaView image1;
        FLMediaView image2;
        FLMediaView image3;
        FLStaticTextView title1;
        FLStaticTextView title2;
        FLStaticTextView title3;
        FLStaticTextView author1;
        FLStaticTextView author2;
        FLStaticTextView author3;
        LinearLayout column1Container;
        RelativeLayout column2Container;
        RelativeLayout column3Container;
        FLStaticTextView subhead;
        View subheadContainer;
        View overlay1;
        View overlay2;
        View overlay3;
    }

    /**
     * Holder for Top search result headers, which show a service icon beside the title.
     */
    static class ViewHolderSearchResultHeader {
        FLMediaView icon;
        FLTextIntf title;
    }

    /**
     * Holder for the other search result headers; it reuses the plain header layout but binds a
     * prefix-stripped title.
     */
    static class ViewHolderSearchResultSubHeader {
        FLTextIntf title;
    }

    /**
     * Holder for plain type 1 header rows.
     */
    static class ViewHolderHeader {
        FLTextIntf title;
    }

    /**
     * Shared logger for debug output from the drawer adapter.
     */
    public static Log log = Log.getLog("contentdrawer");

    /**
     * Last carousel row bound by getView. Each bind of a type 14 row replaces it, and setItems
     * resets it to null.
     */
    public CarouselCardView carouselView;
    /**
     * Backing list for every count and position lookup. getItems returns this same list object, so
     * any outside change must be followed by notifyDataSetChanged.
     */
    protected List<ContentDrawerListItem> items;
    protected LayoutInflater inflater;
    protected final String packageName;
    /**
     * Placeholder row added by showLoading. isEnabled compares against it by identity, and
     * hideLoading removes it.
     */
    protected ContentDrawerListItem loadingItem;
    protected FlipboardActivity activity;
    /**
     * When true, setItems keeps only ConfigFolder items that have a remoteid.
     */
    public boolean foldersOnly;
    /**
     * Opens the settings screen at the content guides preference with request code 3, then applies
     * the slide-in animation. The type 13 text and icon and the type 10 container all share this
     * one listener.
     */
    View.OnClickListener guideSwitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ContentDrawerListItemAdapter.this.activity.startActivityForResult(ActivityUtil.getSettingsIntent(ContentDrawerListItemAdapter.this.activity, 0, "pref_international_content_guides"), 3);
            ContentDrawerListItemAdapter.this.activity.overridePendingTransition(R.anim.slide_in_from_left, R.anim.stay);
        }
    };

    public ContentDrawerListItemAdapter(FlipboardActivity activity) {
        this.activity = activity;
        // The inflater is taken from the activity, so inflated rows use the activity's context and
        // theme.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = null;
        items = new ArrayList<ContentDrawerListItem>();
        // Package name used by getIdentifier to turn icon names into drawable resource ids.
        packageName = FlipboardApplication.instance.getPackageName();
    }

    @Override
    public Object getItem(int position) {
        // Delegates to getItemAt, so an out-of-range position throws from List.get rather than
        // returning null.
        return getItemAt(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position; hasStableIds returning false tells the list not to rely on
        // ids across data changes.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // Must be larger than the highest value getItemViewType returns (9), because the list
        // sizes its recycling pools from this count.
        return 10;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the fallback for out-of-range positions and for unmatched item types,
        // including type 4 without a brick. All of these take getView's final default branch.
        int viewType = 0;

        if (position < items.size() && !items.isEmpty()) {
            ContentDrawerListItem item = items.get(position);
            if (item.getItemType() == 2) {
                viewType = 1;
            } else if (item.getItemType() == 13) {
                viewType = 8;
            } else if (item.getItemType() == 1) {
                viewType = 2;
            } else if (item.getItemType() == 4 && ((ConfigSection) item).brick != null) {
                viewType = 3;
            } else if (item.getItemType() == 10) {
                viewType = 4;
            } else if (item.getItemType() == 11) {
                viewType = 5;
            } else if (item.getItemType() == 12) {
                // Top and non-Top search headers inflate different layouts with different holders,
                // so they need separate view types (6 and 7). Sharing one type would hand a
                // recycled view the wrong holder class.
                if (((SearchResultHeader) item).type == SearchResultHeader.HeaderType.Top) {
                    viewType = 6;
                } else {
                    viewType = 7;
                }
            } else if (item.getItemType() == 14) {
                viewType = 9;
            }

        }

        // Example: an item of type 12 whose header type is Top returns 6, while type 4 with a null
        // brick returns 0.
        return viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Out-of-range positions hand back convertView unchanged, which may be null.
        if (position >= items.size() || items.isEmpty()) {
            return convertView;
        }

        View view = convertView;
        // Each branch below mirrors getItemViewType. The list only passes a convertView from the
        // same view type, so casting getTag to a holder class relies on these two mappings staying
        // in step.
        final ContentDrawerListItem item = items.get(position);
        if (item.getItemType() == 14) {
            CarouselCardView carouselCardView;
            if (view != null) {
                carouselCardView = (CarouselCardView) view;
            } else {
                carouselCardView = new CarouselCardView(activity);
                // A new carousel fills the list width and is 200dp tall, converted to pixels for
                // the current display.
                carouselCardView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtil.dpToPx(200.0f, activity)));
            }
            carouselCardView.setCardSections(((CarouselCard) item).sections);
            // Keeps a reference to the carousel bound most recently.
            carouselView = carouselCardView;
            view = carouselCardView;
        } else if (item.getItemType() == 11) {
            // Follower count rows have fixed content, so they are inflated once and nothing is
            // bound.
            if (view == null) {
                view = inflater.inflate(R.layout.content_drawer_row_follower_count, parent, false);
            }
        } else if (item.getItemType() == 13) {
            ViewHolderHeaderGuideSwitch holder;
            if (view != null) {
                holder = (ViewHolderHeaderGuideSwitch) view.getTag();
            } else {
                view = inflater.inflate(R.layout.content_drawer_row_guide_switch, parent, false);
                holder = new ViewHolderHeaderGuideSwitch();
                holder.title = (FLTextView) view.findViewById(flipboard.app.R.id.title);
                holder.guideSwitchText = (FLTextView) view.findViewById(R.id.title_text);
                holder.guideSwitchIcon = (ImageView) view.findViewById(R.id.guideSwitchIcon);
                // The listeners are attached only at inflation, because every guide switch row
                // uses the same listener.
                holder.guideSwitchText.setOnClickListener(guideSwitchClickListener);
                holder.guideSwitchIcon.setOnClickListener(guideSwitchClickListener);
                view.setTag(holder);
            }
            ContentDrawerListItemHeaderWithGuideSwitcher itemWithSwitch = (ContentDrawerListItemHeaderWithGuideSwitcher) item;
            holder.title.setText(itemWithSwitch.title);
            // Assumes the header's guideSwitcherItem is non-null.
            holder.guideSwitchText.setText(itemWithSwitch.guideSwitcherItem.getTitle());

        } else if (item.getItemType() == 1) {
            ViewHolderHeader holder;
            if (view != null) {
                holder = (ViewHolderHeader) view.getTag();
            } else {
                view = inflater.inflate(R.layout.content_drawer_row_header, parent, false);
                holder = new ViewHolderHeader();
                holder.title = (FLTextIntf) view.findViewById(flipboard.app.R.id.title);
                view.setTag(holder);
            }
            // Visibility is restored first because a recycled header may have been set to GONE by
            // an earlier bind.
            holder.title.setVisibility(View.VISIBLE);
            String category = ((ContentDrawerListItemHeader) item).category;
            // The featured category is matched case-insensitively against the localized string.
            // The title is then replaced by the flipboard account's name, or by its screenname
            // when that name is empty, and the title is hidden when no such account exists.
            if (category != null && category.equalsIgnoreCase(activity.getResources().getString(R.string.category_featured))) {
                User user = FlipboardManager.INSTANCE.getUser();
                if (user.hasAccountForService("flipboard")) {
                    Account account = user.getAccountForService("flipboard");
                    String displayName;
                    String userDisplayName = account.getName();
                    if (TextUtils.isEmpty(userDisplayName)) {
                        displayName = account.userService.screenname;
                    } else {
                        displayName = userDisplayName;
                    }
                    holder.title.setText(displayName);
                } else {
                    holder.title.setVisibility(View.GONE);
                }
            } else {
                holder.title.setText(((ContentDrawerListItemHeader) item).title);
            }
        } else if (item.getItemType() == 2) {
            ViewHolderDefault holder;
            if (view != null) {
                holder = (ViewHolderDefault) view.getTag();
                // Resetting the recycled icon clears the previous row's image before the new load
                // starts.
                holder.icon.reset();
            } else {
                view = inflater.inflate(R.layout.content_drawer_row_carousel, parent, false);
                holder = new ViewHolderDefault();
                view.setTag(holder);
                holder.icon = (FLMediaView) view.findViewById(R.id.icon);
                holder.title = (FLTextIntf) view.findViewById(R.id.title_text);
                holder.description = (FLTextIntf) view.findViewById(R.id.description);
                holder.container = (ViewGroup) view.findViewById(R.id.container_2);
            }
            FLMediaView iconImage = holder.icon;
            AndroidUtil.setVisibility(iconImage, View.VISIBLE);

            log.debug("o.getIcon %s", item.getIcon());
            Load.createLoader(inflater.getContext())
                    .load(item.getIcon())
                    .into(iconImage);

            // The icon size is forced to content_drawer_row_image_size by editing the existing
            // layout params in place.
            ViewGroup.LayoutParams layoutParams = iconImage.getLayoutParams();
            layoutParams.width = activity.getResources().getDimensionPixelSize(R.dimen.content_drawer_row_image_size);
            layoutParams.height = activity.getResources().getDimensionPixelSize(R.dimen.content_drawer_row_image_size);

            holder.title.setText(item.getName());
            holder.description.setText(item.getDescription());
        } else if (item.getItemType() == 4 && ((ConfigSection) item).brick != null) {

            ViewHolderBricks holder;
            if (view != null) {
                holder = (ViewHolderBricks) view.getTag();
            } else {
                view = inflater.inflate(R.layout.content_drawer_row_columns, parent, false);
                holder = new ViewHolderBricks();
                view.setTag(holder);
                Context context = inflater.getContext();
                // Each column includes the same child ids, so every lookup is scoped to its column
                // container first.
                holder.image1 = (FLMediaView) view.findViewById(R.id.column1).findViewById(R.id.carouselCardImageView);
                holder.image1.setForeground(ContextCompat.getDrawable(context, R.drawable.attribution_background_inverted));
                holder.image2 = (FLMediaView) view.findViewById(R.id.column2).findViewById(R.id.carouselCardImageView);
                holder.image2.setForeground(ContextCompat.getDrawable(context, R.drawable.attribution_background_inverted));
                holder.image3 = (FLMediaView) view.findViewById(R.id.column3).findViewById(R.id.carouselCardImageView);
                holder.image3.setForeground(ContextCompat.getDrawable(context, R.drawable.attribution_background_inverted));
                holder.title1 = (FLStaticTextView) view.findViewById(R.id.column1).findViewById(R.id.carouselCardTitleTextView);
                holder.title2 = (FLStaticTextView) view.findViewById(R.id.column2).findViewById(R.id.carouselCardTitleTextView);
                holder.title3 = (FLStaticTextView) view.findViewById(R.id.column3).findViewById(R.id.carouselCardTitleTextView);
                holder.author1 = (FLStaticTextView) view.findViewById(R.id.column1).findViewById(R.id.carouselCardSubheadTextView);
                holder.author2 = (FLStaticTextView) view.findViewById(R.id.column2).findViewById(R.id.carouselCardSubheadTextView);
                holder.author3 = (FLStaticTextView) view.findViewById(R.id.column3).findViewById(R.id.carouselCardSubheadTextView);
                holder.column1Container = (LinearLayout) view.findViewById(R.id.column1Container);
                holder.column2Container = (RelativeLayout) view.findViewById(R.id.column2);
                holder.column3Container = (RelativeLayout) view.findViewById(R.id.column3);
                holder.subheadContainer = view.findViewById(R.id.subheadContainer);
                holder.subhead = (FLStaticTextView) view.findViewById(R.id.subhead);
                holder.overlay1 = view.findViewById(R.id.column1).findViewById(R.id.column_overlay);
                holder.overlay2 = view.findViewById(R.id.column2).findViewById(R.id.column_overlay);
                holder.overlay3 = view.findViewById(R.id.column3).findViewById(R.id.column_overlay);
            }

            ConfigSection headerItem = (ConfigSection) item;
            // The subhead and its container are shown or hidden together.
            if (!TextUtils.isEmpty(headerItem.subhead)) {
                holder.subhead.setText(headerItem.subhead);
                holder.subhead.setVisibility(View.VISIBLE);
                holder.subheadContainer.setVisibility(View.VISIBLE);
            } else {
                holder.subheadContainer.setVisibility(View.GONE);
                holder.subhead.setVisibility(View.GONE);
            }

            // Reset before loading so a recycled row does not keep showing the previous brick's
            // image.
            holder.image1.reset();
            Load.createLoader(activity)
                    .load(headerItem.brick.getImageURL())
                    .centerCrop()
                    .placeholder(R.drawable.placeholder_section)
                    .into(holder.image1);

            // Empty unless the brick shows authors and the section has an author display name;
            // otherwise formatted with by_author_format. The brick is non-null here because the
            // branch condition requires it.
            holder.author1.setText(headerItem.brick != null && !headerItem.brick.showAuthor || headerItem.author == null
                    || headerItem.author.authorDisplayName == null ? ""
                    : Format.format(activity.getResources().getString(R.string.by_author_format), headerItem.author.authorDisplayName));
            holder.title1.setText(headerItem.brick == null || headerItem.brick.showTitle ? headerItem.title : "");
            // The overlay behind the text is shown only when at least one of the author or title
            // is shown.
            int overlayVisibility = headerItem.brick.showAuthor || headerItem.brick.showTitle ? View.VISIBLE : View.GONE;
            AndroidUtil.setVisibility(holder.overlay1, overlayVisibility);

            // Scales the first image to the available width while keeping the brick's aspect
            // ratio, but only once the parent has been measured. Example: a 400px parent with 16px
            // padding on each side gives 368px; a 736x414 brick gives a ratio of 0.5 and a size of
            // 368x207.
            if (parent.getWidth() > 0 && headerItem.brick.width > 0) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.image1.getLayoutParams();
                int availableWidth = parent.getWidth() - (holder.column1Container.getPaddingLeft() + holder.column1Container.getPaddingRight());
                float originalWidth = (float) headerItem.brick.width;
                float originalHeight = (float) headerItem.brick.height;
                float heightRatio = (float) availableWidth / originalWidth;

                if (layoutParams == null) {
                    layoutParams = new RelativeLayout.LayoutParams(Math.round(originalWidth * heightRatio), Math.round(heightRatio * originalHeight));
                } else {
                    layoutParams.width = Math.round(originalWidth * heightRatio);
                    layoutParams.height = Math.round(heightRatio * originalHeight);
                }

                holder.image1.setLayoutParams(layoutParams);
                // The image's tag carries the item for code that reads it later.
                holder.image1.setTag(item);
            }

            // A dual brick with a child halves image 1 and gives image 2 the same size, so the two
            // sit side by side. Example: 368x207 becomes 184x103 with integer division, and column
            // 3 is hidden.
            if (headerItem.brick.isDualBrick()) {
                DualBrick dualBrick = (DualBrick) headerItem.brick;
                if (dualBrick.childBrick != null) {

                    // Split core brick in half
                    int width = holder.image1.getLayoutParams().width;
                    int height = holder.image1.getLayoutParams().height;
                    // Skips resizing when the width or height is not a positive pixel count, for
                    // example the negative MATCH_PARENT or WRAP_CONTENT constants.
                    if (width > 0 && height > 0) {
                        holder.image1.getLayoutParams().width = width / 2;
                        holder.image1.getLayoutParams().height = height / 2;
                        log.debug("dual brick padding %s", holder.image2.getPaddingLeft());
                        holder.image2.getLayoutParams().width = width / 2;
                        holder.image2.getLayoutParams().height = height / 2;
                    }

                    holder.image2.reset();
                    Load.createLoader(activity)
                            .load(dualBrick.childBrick.getImageURL())
                            .centerCrop()
                            .placeholder(R.drawable.placeholder_section)
                            .into(holder.image2);

                    AndroidUtil.setVisibility(holder.column2Container, View.VISIBLE);
                    AndroidUtil.setVisibility(holder.column3Container, View.GONE);

                    holder.author2.setText(authorTextFor(dualBrick.childBrick));
                    holder.title2.setText(brickTitleText(dualBrick.childBrick));
                    overlayVisibility = dualBrick.childBrick.showAuthor || dualBrick.childBrick.showTitle ? View.VISIBLE : View.GONE;
                    AndroidUtil.setVisibility(holder.overlay2, overlayVisibility);
                    // The second image's tag holds the child brick's section.
                    holder.image2.setTag(dualBrick.childBrick.section);
                } else {
                    // A dual brick without a child shows only column 1.
                    AndroidUtil.setVisibility(holder.column2Container, View.GONE);
                    AndroidUtil.setVisibility(holder.column3Container, View.GONE);
                }
            } else if (headerItem.brick.isTripleBrick()) {
                // Clears any click listener on the row, leaving taps to the individual images.
                view.setOnClickListener(null);
                // Split core brick in thirds
                int width = holder.image1.getLayoutParams().width;
                int height = holder.image1.getLayoutParams().height;
                // A triple brick gives each image a third of the width, and a third of the height
                // less the column spacing; images 2 and 3 copy image 1. Example: 368x207 with a
                // spacing of 8px becomes 122x61.
                if (width > 0 && height > 0) {
                    // Take a third of the height, less a fixed dimension
                    holder.image1.getLayoutParams().width = width / 3;
                    holder.image1.getLayoutParams().height = (height / 3) - activity.getResources().getDimensionPixelSize(R.dimen.content_drawer_column_spacing);
                    holder.image3.getLayoutParams().width = holder.image2.getLayoutParams().width = holder.image1.getLayoutParams().width;
                    holder.image3.getLayoutParams().height = holder.image2.getLayoutParams().height = holder.image1.getLayoutParams().height;
                }

                TripleBrick tripleBrick = (TripleBrick) headerItem.brick;
                // When both extra columns exist, all three images and columns are shown and bound.
                if (tripleBrick.secondColumn != null && tripleBrick.thirdColumn != null) {
                    holder.image2.reset();
                    Load.createLoader(activity)
                            .load(tripleBrick.secondColumn.getImageURL())
                            .centerCrop()
                            .placeholder(R.drawable.placeholder_section)
                            .into(holder.image2);

                    holder.image3.reset();
                    Load.createLoader(activity)
                            .load(tripleBrick.thirdColumn.getImageURL())
                            .centerCrop()
                            .placeholder(R.drawable.placeholder_section)
                            .into(holder.image3);

                    AndroidUtil.setVisibility(holder.image2, View.VISIBLE);
                    AndroidUtil.setVisibility(holder.image3, View.VISIBLE);
                    AndroidUtil.setVisibility(holder.column2Container, View.VISIBLE);
                    AndroidUtil.setVisibility(holder.column3Container, View.VISIBLE);

                    holder.author2.setText(authorTextFor(tripleBrick.secondColumn));
                    holder.title2.setText(brickTitleText(tripleBrick.secondColumn));
                    holder.author3.setText(authorTextFor(tripleBrick.thirdColumn));
                    holder.title3.setText(brickTitleText(tripleBrick.thirdColumn));
                    overlayVisibility = tripleBrick.secondColumn.showAuthor || tripleBrick.secondColumn.showTitle ? View.VISIBLE : View.GONE;
                    AndroidUtil.setVisibility(holder.overlay2, overlayVisibility);
                    overlayVisibility = tripleBrick.thirdColumn.showAuthor || tripleBrick.thirdColumn.showTitle ? View.VISIBLE : View.GONE;
                    AndroidUtil.setVisibility(holder.overlay3, overlayVisibility);

                    holder.image2.setTag(tripleBrick.secondColumn.section);
                    holder.image3.setTag(tripleBrick.thirdColumn.section);
                } else if (tripleBrick.secondColumn != null) {
                    holder.image2.reset();
                    Load.createLoader(activity)
                            .load(tripleBrick.secondColumn.getImageURL())
                            .centerCrop()
                            .placeholder(R.drawable.placeholder_section)
                            .into(holder.image2);

                    AndroidUtil.setVisibility(holder.image2, View.VISIBLE);
                    AndroidUtil.setVisibility(holder.image3, View.INVISIBLE);
                    AndroidUtil.setVisibility(holder.column2Container, View.VISIBLE);
                    AndroidUtil.setVisibility(holder.column3Container, View.INVISIBLE);

                    holder.author2.setText(authorTextFor(tripleBrick.secondColumn));
                    holder.title2.setText(brickTitleText(tripleBrick.secondColumn));
                    overlayVisibility = tripleBrick.secondColumn.showAuthor || tripleBrick.secondColumn.showTitle ? View.VISIBLE : View.GONE;
                    AndroidUtil.setVisibility(holder.overlay2, overlayVisibility);
                    holder.image2.setTag(tripleBrick.secondColumn.section);
                } else {
                    holder.image2.reset();
                    holder.image3.reset();
                    AndroidUtil.setVisibility(holder.image2, View.INVISIBLE);
                    AndroidUtil.setVisibility(holder.image3, View.INVISIBLE);
                    AndroidUtil.setVisibility(holder.column2Container, View.INVISIBLE);
                    AndroidUtil.setVisibility(holder.column3Container, View.INVISIBLE);
                }
            } else {
                // Brick kinds that are neither dual nor triple show only column 1.
                AndroidUtil.setVisibility(holder.column2Container, View.GONE);
                AndroidUtil.setVisibility(holder.column3Container, View.GONE);
            }

        } else if (item.getItemType() == 10) {

            log.debug("item type guideswitch convertview %s - %s", view, view != null ? view.getTag() : null);

            ViewHolderDefault holder;
            // Reuse the convert view only when its container has been laid out
            if (view != null && ((ViewHolderDefault) view.getTag()).container.getWidth() > 0) {
                holder = (ViewHolderDefault) view.getTag();
            } else {
                view = inflater.inflate(R.layout.content_drawer_row_section_detailed, parent, false);
                holder = new ViewHolderDefault();
                view.setTag(holder);
                holder.title = (FLTextIntf) view.findViewById(R.id.title_text);
                holder.description = (FLTextIntf) view.findViewById(R.id.description);
                holder.container = (ViewGroup) view.findViewById(R.id.container);
            }
            holder.title.setText(item.getTitle());
            holder.description.setText(item.getDescription());
            // Tapping anywhere in the container opens the content guide settings.
            holder.container.setOnClickListener(guideSwitchClickListener);

            log.debug("parent %s and root %s", parent.getWidth(), holder.container.getWidth());

            // When the parent has a width but the container has not been laid out, the container
            // gets match-parent width and wrap-content height and asks for a new layout.
            if (parent.getWidth() > 0 && holder.container.getWidth() == 0) {
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                holder.container.setLayoutParams(layoutParams);
                holder.container.requestLayout();
            }

        } else if (item.getItemType() == 12) {
            SearchResultHeader searchResultHeader = (SearchResultHeader) item;
            if (searchResultHeader.type == SearchResultHeader.HeaderType.Top) {
                ViewHolderSearchResultHeader holder;
                if (view != null) {
                    holder = (ViewHolderSearchResultHeader) view.getTag();
                } else {
                    view = inflater.inflate(R.layout.content_drawer_row_profile, parent, false);
                    holder = new ViewHolderSearchResultHeader();
                    holder.icon = (FLMediaView) view.findViewById(flipboard.app.R.id.icon);
                    holder.title = (FLTextIntf) view.findViewById(flipboard.app.R.id.title);
                    view.setTag(holder);
                }
                holder.title.setText(searchResultHeader.title);

                // The icon comes from the service's config, and it is hidden when that config or
                // its icon is missing.
                ConfigService serviceConfig = FlipboardManager.INSTANCE.getConfigService(searchResultHeader.service);
                if (serviceConfig != null && serviceConfig.getIcon() != null) {
                    Load.createLoader(inflater.getContext())
                            .load(serviceConfig.getIcon())
                            .into(holder.icon);
                    holder.icon.setVisibility(View.VISIBLE);
                } else {
                    holder.icon.setVisibility(View.GONE);
                }
            } else {
                ViewHolderSearchResultSubHeader holder;
                if (view != null) {
                    holder = (ViewHolderSearchResultSubHeader) view.getTag();
                } else {
                    view = inflater.inflate(R.layout.content_drawer_row_header, parent, false);
                    holder = new ViewHolderSearchResultSubHeader();
                    holder.title = (FLTextIntf) view.findViewById(flipboard.app.R.id.title);
                    view.setTag(holder);
                }
                String title = searchResultHeader.title;
                String categoryList = searchResultHeader.categoryList;
                // strip category list from the header if present
                if (title.startsWith(categoryList)) {
                    title = title.substring(categoryList.length()).trim();
                }
                holder.title.setText(title);
            }
        } else {
            // Default branch for every other item type, including type 4 items without a brick.
            ViewHolderDefault holder;
            if (view != null) {
                holder = (ViewHolderDefault) view.getTag();
                holder.icon.reset();
            } else {
                view = inflater.inflate(R.layout.content_drawer_row_section, parent, false);
                holder = new ViewHolderDefault();
                view.setTag(holder);
                holder.title = (FLTextIntf) view.findViewById(R.id.title_text);
                holder.titleSuffix = (FLTextIntf) view.findViewById(R.id.titleSuffix);
                holder.description = (FLTextIntf) view.findViewById(R.id.description);
                holder.verifiedBadge = (FLMediaView) view.findViewById(R.id.verifiedBadge);
                holder.icon = (FLMediaView) view.findViewById(R.id.icon);
                holder.unreadCount = (FLTextIntf) view.findViewById(R.id.unreadCount);
                holder.container = (ViewGroup) view.findViewById(R.id.container_2);
            }

            FLTextIntf titleView = holder.title;
            FLTextIntf descriptionView = holder.description;
            FLMediaView iconImage = holder.icon;

            if (titleView != null) {
                titleView.setText(item.getName());
                // Disabled items use the drawer_text_disabled colour and others
                // drawer_text_enabled, so a recycled row always gets its colour reset.
                titleView.setTextColor(ContextCompat.getColor(activity, item.isDisabled() ? R.color.drawer_text_disabled : R.color.drawer_text_enabled));
            }

            if (descriptionView != null) {
                // The description is hidden when it is null or empty.
                if (item.getDescription() != null && !item.getDescription().isEmpty()) {
                    FlipboardUtil.applyStyle(descriptionView, View.VISIBLE);
                    descriptionView.setText(item.getDescription());
                } else {
                    FlipboardUtil.applyStyle(descriptionView, View.GONE);
                }
            }

            if (iconImage != null && item.getIcon() != null) {
                AndroidUtil.setVisibility(iconImage, View.VISIBLE);
                // The icon string is first looked up as a drawable resource name in the app
                // package; getIdentifier returns 0 when there is no match.
                int resId = activity.getResources().getIdentifier(item.getIcon(), "drawable", packageName);
                if (resId != 0) {
                    iconImage.setBitmap(resId);
                } else {
                    String icon = item.getIcon();
                    if (icon != null) {
                        // Otherwise, strings starting with "http" (including https) are loaded as
                        // URLs, and any other name hides the icon.
                        if (icon.startsWith("http")) {
                            Load.createLoader(inflater.getContext())
                                    .load(icon)
                                    .into(iconImage);
                        } else {
                            iconImage.reset();
                            iconImage.setVisibility(View.GONE);
                        }
                    } else if (item instanceof ConfigSection) {
                        ConfigSection section = (ConfigSection) item;
                        if (section.remoteid != null) {
                            ConfigService config = FlipboardManager.INSTANCE.getConfigService(String.valueOf(section.remoteid));
                            Load.createLoader(inflater.getContext())
                                    .load(config.getIcon())
                                    .into(iconImage);
                        } else {
                            iconImage.reset();
                            iconImage.setVisibility(View.GONE);
                        }
                    }
                }
                // Forces the icon to content_drawer_icon_size whichever source supplied it.
                ViewGroup.LayoutParams layoutParams = iconImage.getLayoutParams();
                layoutParams.width = activity.getResources().getDimensionPixelSize(R.dimen.content_drawer_icon_size);
                layoutParams.height = activity.getResources().getDimensionPixelSize(R.dimen.content_drawer_icon_size);
            } else {
                // Rows with no icon hide the icon view.
                AndroidUtil.setVisibility(iconImage, View.GONE);
            }

            FLTextIntf titleSuffixView = holder.titleSuffix;
            if (titleSuffixView != null) {
                String titleSuffix = item.getTitleSuffix();
                if (titleSuffix != null) {
                    titleSuffixView.setText(titleSuffix);
                } else {
                    // Passing null clears a suffix left over from a recycled row.
                    titleSuffixView.setText(null);
                }
            }

            // Load verified image
            ConfigService service = FlipboardManager.INSTANCE.getConfigService(String.valueOf(item.getService()));
            FLMediaView verifiedView = holder.verifiedBadge;
            if (verifiedView != null) {
                if (item.isVerified() && item.getService() != null) {
                    Load.createLoader(inflater.getContext())
                            .load(service.getVerifiedImageURLOrDefault())
                            .into(verifiedView);
                    AndroidUtil.setVisibility(verifiedView, View.VISIBLE);
                } else {
                    AndroidUtil.setVisibility(verifiedView, View.GONE);
                }
            }

            // Set unread counts if enabled
            FLTextIntf unreadView = holder.unreadCount;
            // The unread badge appears only when the service supports unread counts and the count
            // is positive. It is capped, so 1000 or more shows "999+" while 999 shows "999".
            if (service.supportsUnreadCounts) {
                if (item.getUnreadCount() > 0) {
                    unreadView.setText(item.getUnreadCount() >= 1000 ? "999+" : Integer.toString(item.getUnreadCount()));
                    FlipboardUtil.applyStyle(unreadView, View.VISIBLE);
                } else {
                    FlipboardUtil.applyStyle(unreadView, View.GONE);
                }
            } else {
                FlipboardUtil.applyStyle(unreadView, View.GONE);
            }

            // hideImageURL overrides whatever icon visibility was set above.
            if (item.hideImageURL()) {
                AndroidUtil.setVisibility(iconImage, View.GONE);
            }

        }

        // Invisible items keep their space but are not drawn. Visibility is set in both cases
        // because a recycled view may still be INVISIBLE from an earlier bind.
        if (item.isInvisible()) {
            AndroidUtil.setVisibility(view, View.INVISIBLE);
        } else {
            AndroidUtil.setVisibility(view, View.VISIBLE);
        }
        return view;
    }

    /**
     * Builds "by author" text from the brick's section, or returns an empty string when the brick
     * hides authors or the section, author or name is missing.
     */
    private String authorTextFor(ConfigBrick brick) {
        if (brick.showAuthor && brick.section != null && brick.section.author != null && brick.section.author.authorDisplayName != null) {
            return Format.format(activity.getResources().getString(R.string.by_author_format), brick.section.author.authorDisplayName);
        }
        return "";
    }

    /**
     * Returns the section's title when the brick shows titles and has a section; otherwise returns
     * an empty string.
     */
    private static String brickTitleText(ConfigBrick brick) {
        return brick.showTitle && brick.section != null ? brick.section.title : "";
    }

    public final ContentDrawerListItem getItemAt(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return items.get(position);
    }

    public final void showLoading() {
        // Adds at most one placeholder: a second call while loadingItem is set does nothing. The
        // placeholder is a SectionListItem titled with R.string.loading and appended at the end.
        ensureMainThread();
        if (loadingItem == null) {
            loadingItem = new SectionListItem();
            loadingItem.setTitle(activity.getString(R.string.loading));
            items.add(loadingItem);
            notifyDataSetChanged();
        }
    }

    public final void hideLoading() {
        // Removes the placeholder and clears the field, so a later showLoading can add a fresh
        // one. It does nothing when no placeholder is shown.
        ensureMainThread();
        if (loadingItem != null) {
            items.remove(loadingItem);
            loadingItem = null;
            notifyDataSetChanged();
        }
    }

    public final List<ContentDrawerListItem> getItems() {
        // Returns the live backing list, not a copy.
        return items;
    }

    /**
     * Out-of-range positions, the loading placeholder, type 1 headers and type 12 search headers
     * are not clickable; every other row is.
     */
    @Override
    public boolean isEnabled(int position) {
        if (position >= items.size() || items.isEmpty()) {
            return false;
        }

        ContentDrawerListItem item = items.get(position);
        return item != loadingItem && item.getItemType() != 1 && item.getItemType() != 12;
    }

    /**
     * Add a single item to the end of the list.
     */
    public final void addItem(ContentDrawerListItem item) {
        // Must be called on the main thread, and it notifies the list so the new row appears.
        ensureMainThread();
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Add the row of a signed-in account, above the account's own items.
     */
    public final void addAccount(Account account) {
        // Appends the account as an ordinary item through addItem, so the same main-thread rule
        // applies.
        addItem(account);
    }

    /**
     * Replaces the entire list with the given one.
     */
    public final void setItems(List<ContentDrawerListItem> newItems) {
        // Main thread only. In folders-only mode, filters a copy so the caller's list is not
        // modified. The backing list is cleared and refilled rather than replaced, so references
        // from getItems stay valid. carouselView is dropped because the old rows will be rebound.
        // A null list is logged and ignored.
        ensureMainThread();
        if (newItems != null) {
            if (foldersOnly) {
                List<ContentDrawerListItem> oldItems = new ArrayList<ContentDrawerListItem>(newItems);
                newItems = new ArrayList<ContentDrawerListItem>();
                for (ContentDrawerListItem item : oldItems) {
                    if (item instanceof ConfigFolder && ((ConfigFolder) item).remoteid != null) {
                        newItems.add(item);
                    }
                }
            }
            items.clear();
            items.addAll(newItems);

            carouselView = null;
            notifyDataSetChanged();
        } else {
            Log.main.warn("Tried to setItems to a null list in content drawer, ignoring");
        }
    }

    private static void ensureMainThread() {
        // Compares the current thread with the main looper's thread and throws a RuntimeException
        // on any other thread.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("Only the UI thread is allowed to do this");
        }
    }
}
