/*
 * Builds and scores one section page: a Group is an ordered list of feed items matched to the
 * areas of a page template, plus optional pagebox, ad or franchise data. The main constructor
 * walks the template's areas in order. For each area it scores every eligible candidate item with
 * scoreItem, and may also score a synthetic pagebox item. It keeps the best candidate and adds
 * that area's result to the page-wide score field, so competing Groups can be compared. scoreItem
 * estimates how well an item's text and image fill an area, using measureText and scoreSize. A
 * Group is parcelled as item ids plus a section id, and restoring resolves the ids against that
 * section again.
 */
package flipboard.gui.section;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;
import android.util.DisplayMetrics;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.section.item.PostItemPhone;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.SectionPageTemplate;
import flipboard.model.SidebarGroup;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemUtil;
import flipboard.service.Section;
import flipboard.toolbox.JavaUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds an ordered list of {@link flipboard.model.FeedItem} for a section page. Items from
 * a section's item list are added to the Group's item list if they match the template
 * at hand.
 */
public class Group implements Parcelable {

    /**
     * Recreates groups from a Parcel through the Parcel constructor, which reads the single Bundle
     * that writeToParcel writes.
     */
    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    /**
     * Set only by the ad constructor; every other constructor, including the Parcel one, leaves it
     * null, so it is not restored after parcelling.
     */
    public final FLAdManager.AdAsset adAsset;

    /**
     * Page kind; only the ad, typed single-item and empty constructors pick a value other than
     * REGULAR, and a restored Group is always REGULAR.
     */
    public enum Type { REGULAR, SECTION_COVER, LOADING, NO_CONTENT, PROFILE_COVER, REFRESH, AD, FAVORITE_COVER }

    /**
     * Immutable singleton or empty lists in the ad, typed and empty constructors; a growable
     * ArrayList in the pagebox, layout and Parcel constructors.
     */
    public final List<FeedItem> items;
    public final Section section;
    public final SectionPageTemplate template;

    /**
     * The pagebox placed on this group, if any.
     */
    public final SidebarGroup pagebox;

    /**
     * The type of Group this is.
     */
    public final Type type;

    /**
     * Page-wide fitness that the constructors build up; higher is better. The layout constructor
     * adds each area's best score, clamped below at -100000, and sets -100000 when an area cannot
     * be filled.
     */
    public int score;
    transient boolean dirty;
    public GroupFranchiseMeta franchiseMeta;

    public boolean highlighted;

    int sortIndex;

    /** Create a group for injecting an ad. */
    public Group(Section section, SectionPageTemplate template, FeedItem feedItem, FLAdManager.AdAsset ad) {
        // Items of an ad group cannot be changed, because singletonList is immutable; score stays
        // 0.
        this.section = section;
        this.template = template;
        this.adAsset = ad;
        this.items = Collections.singletonList(feedItem);
        this.pagebox = null;
        this.type = Type.AD;
    }

    Group(Section section, SectionPageTemplate template, FeedItem feedItem, Type type) {
        this.template = template;
        // Immutable one-item list; the item's child items (if any) raise the score instead of
        // being listed here.
        items = Collections.singletonList(feedItem);
        if ((feedItem.getItems() != null)) {
            // Ten points per child item, for example 3 children give a score of 30.
            score += feedItem.getItems().size() * 10;
        }
        this.section = section;
        this.pagebox = null;
        this.type = type;
        franchiseMeta = null;
        this.adAsset = null;
    }

    /**
     * Create an empty group of the given type using the default template.
     */
    Group(Type type) {
        this.type = type;
        // No section, pagebox or ad and an empty immutable item list; score stays 0 and
        // franchiseMeta null.
        this.template = Grouper.getDefaultTemplate();
        section = null;
        pagebox = null;
        items = Collections.emptyList();
        adAsset = null;
    }

    /**
     * Create a group containing only a pagebox.
     */
    Group(Section section, SidebarGroup pagebox) {
        // Marks the pagebox as already placed, so later code that checks getPageboxAdded sees it
        // is taken.
        this.template = Grouper.getDefaultTemplate();
        this.section = section;
        this.pagebox = pagebox;
        pageboxAdded = true;
        this.type = Type.REGULAR;

        // The pagebox is represented on the page by a synthetic FeedItem of type "pagebox" whose
        // id and group id are both the sidebar's groupId.
        FeedItem feedItem = new FeedItem();
        feedItem.setType("pagebox");
        feedItem.setId(pagebox.groupId);
        feedItem.setGroupId(pagebox.groupId);
        feedItem.setSidebarType(pagebox.getPageboxHints().type);
        items = new ArrayList<FeedItem>(JavaUtil.listOf(new FeedItem[]{feedItem}));
        adAsset = null;
    }

    /**
     * Lays out a page by greedily filling each template area in order with its best-scoring
     * candidate from orderedItems. The page-wide score field records how good the result is.
     * orderedItems must be non-null, and section must be non-null because its meta is read for
     * every eligible item. width and height are the page size in pixels, and spacedRows ties each
     * area to the item at the same list position.
     */
    public Group(Section section, SectionPageTemplate pageTemplate, List<FeedItem> orderedItems,
                 SidebarGroup sidebar, boolean isTablet, int width, int height, boolean spacedRows) {
        template = pageTemplate;
        this.section = section;
        adAsset = null;
        // A sidebar whose hint type is not a known pagebox type is dropped; a sidebar with no
        // hints is kept.
        if (sidebar != null && sidebar.getPageboxHints() != null &&
                !ItemUtil.pageboxTypes.contains(sidebar.getPageboxHints().type)) {
            sidebar = null;
        }
        this.pagebox = sidebar;
        type = Type.REGULAR;
        franchiseMeta = null;
        items = new ArrayList<FeedItem>(20);
        // Ids already placed on this page; checked so that no item is placed twice, including
        // tweets already folded into a list.
        Set<String> addedItems = new HashSet<String>(items.size());
        // The template's areas for the device class, copied into a local list; the area index
        // below also drives ordering and the double-deck rules.
        List<SectionPageTemplate.Area> pageAreas = new ArrayList<SectionPageTemplate.Area>(template.getAreas(isTablet));

        // Number of candidate items for this page, one per area.
        int maxItemsLeftCount = pageAreas.size();

        int pageStartIndex = 0;
        /*
         * If this is a Twitter list, try to place a Twitter list item on the page.
         */
        if (template.getStatusOnly()) {
            Resources rs = FlipboardApplication.instance.getResources();
            DisplayMetrics metrics = rs.getDisplayMetrics();

            // Number of tweets needed for a Twitter list
            int maxTweetsOnList = (int) (6.0f * metrics.density / metrics.scaledDensity);

            // Grab the next n items that are tweets
            List<FeedItem> tweetItems = new ArrayList<FeedItem>(maxTweetsOnList);
            int itemsCount = orderedItems.size();
            // Looks at no more than three times the needed count, for example at most 18 items
            // when 6 tweets are needed.
            for (int i = 0; tweetItems.size() < maxTweetsOnList && i < maxTweetsOnList * 3; i++) {

                // Stop when there are no more items to look at
                if (i >= itemsCount) {
                    break;
                }

                FeedItem item = orderedItems.get(i);
                if (item != null && item.isStatus()) {
                    tweetItems.add(item);
                }
            }

            // There are enough tweets to fill a list on this page
            if (tweetItems.size() >= maxTweetsOnList) {
                // Marks the tweets as used so that the area loop treats them as ineligible even
                // though they stay in the candidate list.
                for (FeedItem tweetItem : tweetItems) {
                    addedItems.add(tweetItem.getId());
                }
                // A successful tweet list adds 1000 per tweet, for example 6000 for six, which
                // strongly favours this page.
                score += tweetItems.size() * 1000;
                // The list takes one area but consumes several items. With 3 areas and 6 tweets,
                // the candidate window grows to 6 + 2 = 8 so that items after the tweets can still
                // reach the remaining areas.
                maxItemsLeftCount = tweetItems.size() + (maxItemsLeftCount - 1);
                FeedItem listItem = new FeedItem();
                listItem.setType("list");
                listItem.setReferredByItems(tweetItems);
                items.add(listItem);
                // Area 0 is taken by the list, so area filling starts at area 1.
                pageStartIndex = 1;
            }
        }

        // Limit the candidate items to the number of remaining items on this page.
        orderedItems = orderedItems.subList(0, Math.min(maxItemsLeftCount, orderedItems.size()));

        // Carve out a place on this page for each Area in {@code pageAreas}
        for (int pageAreasIndex = pageStartIndex; pageAreasIndex < pageAreas.size(); pageAreasIndex++) {
            SectionPageTemplate.Area area = pageAreas.get(pageAreasIndex);

            // Consider up to this many items for the area
            int candidateItemCount = spacedRows ? Math.min(pageAreasIndex + 1, orderedItems.size()) : orderedItems.size();

            // Highest score found for this area
            int highestScore = Integer.MIN_VALUE;
            // Highest-scoring item
            FeedItem bestItem = null;

            // Score item candidates for this area
            int addedItemsCount = 0;
            // addedItemsCount counts every item visited, eligible or not. Without spacedRows it
            // therefore equals the candidate's list position, which the original-order penalty
            // compares with the area index.
            for (int orderedItemsIndex = spacedRows ? pageAreasIndex : 0; orderedItemsIndex < candidateItemCount; orderedItemsIndex++) {
                FeedItem item = orderedItems.get(orderedItemsIndex);
                // Assign a score to this item if:
                // * It exists
                // * It's a regular item, not an album or group
                // * It hasn't already been added
                if (item == null || item.isAlbum() || item.isGroup() || addedItems.contains(item.getId())) {
                    // This item is ineligible for the area
                    addedItemsCount++;
                    continue;
                }

                // This is the score for the item in the area
                int score = 0;

                // On single-area pages a pinned notification gets a score far below anything else,
                // so almost any other item wins.
                if (pageAreas.size() == 1 && item.getPinnedNotification()) {
                    score = -50000;
                }

                // For example, on a numbered section the item at list position 1 placed in area 1
                // is not penalised, while the item at position 2 placed there loses 10000.
                if ((section.getMeta().getNumbered() || (section.getPartnerId() != null && section.getPartnerId().equals("nytimes"))) && pageAreasIndex != addedItemsCount) {
                    score -= 10000; // Keep these sections in their original order
                }
                if (!section.getMeta().getNumbered()) {
                    // Numbered sections skip fit scoring, so only the order penalty and the
                    // double-deck rules separate their candidates.
                    score += scoreItem(width, height, area, section, item, isTablet, null);
                }

                boolean isDoubleDecked = false;
                // The double-deck rules apply only to multi-area pages on phones.
                if (pageAreas.size() > 1 && FlipboardApplication.instance.isPhone()) {
                    // Media items, and posts laid out with a large image, are double-decked
                    if (item.isImage() || item.isVideo() || item.isAudio()) {
                        isDoubleDecked = true;
                    } else if (item.isPost()) {
                        // Area pixel size, computed from the area's relative size without the
                        // isTablet argument, is passed to the phone post layout chooser. A
                        // full-bleed or image-top layout counts as double-decked, like media
                        // items.
                        int areaWidth = (int) (width * area.getWidth());
                        int areaHeight = (int) (height * area.getHeight());
                        // An area counts as full width when it starts at the top, spans the whole
                        // width and the page has at least three areas.
                        boolean fullWidth = area.getY(isTablet) == 0.0f && area.getWidth(isTablet) == 1.0f && pageAreas.size() >= 3;
                        boolean fullBleed = area.getFullBleedPortrait() || item.getWantsFullPage();
                        fullBleed = fullBleed && item.canShowFullBleedImage(area.getWidth(), area.getHeight());
                        PostItemPhone.Layout layout = PostItemPhone.chooseLayout(areaWidth, areaHeight, item, fullBleed, fullWidth, false);
                        if (layout == PostItemPhone.Layout.FULL_BLEED || layout == PostItemPhone.Layout.IMAGE_TOP) {
                            isDoubleDecked = true;
                        }
                    }

                    if (isDoubleDecked) {
                        // Double-decked items lose 500 on pages with four or more areas. On
                        // smaller pages they lose 10000 in area 2 or later, or in area 1 when it
                        // is shorter than a third of the page.
                        if (pageAreas.size() >= 4) {
                            score -= 500;
                        } else if (pageAreasIndex == 1 && area.getHeight() < 0.33f) {
                            score -= 10000;
                        } else if (pageAreasIndex > 1) {
                            score -= 10000;
                        }
                        if (pageAreas.size() < 4 && pageAreasIndex == 0) {
                            score += 100; // Prefer double-deck items in the first area
                        }
                    }
                }

                // After evaluating this item for area, if it's the highest scoring item then record it
                if (bestItem == null || highestScore < score) {
                    highestScore = score;
                    bestItem = item;
                }
                addedItemsCount++;
            }

            // The pagebox is scored against each area until it is placed once. It competes with
            // that area's best item and takes the area only if it scores strictly higher.
            if (pagebox != null && !pageboxAdded) {
                // Score the area for placing the pagebox
                int pageboxScore = 20000;
                // Base 20000, minus 30000 for the left edge and plus 20000 when the area reaches
                // the right edge. A right-column area that does not start at x = 0 therefore
                // starts at 40000, and a left-edge area that is not also a right-edge area starts
                // at -10000.
                if (area.getX() == 0.0f) {
                    pageboxScore -= 30000;
                }
                // Prefer the right hand column
                if (area.getX() + area.getWidth() > 0.95) {
                    pageboxScore += 20000;
                }
                Resources rs = FlipboardApplication.instance.getResources();
                // Area size in dip, computed from the area's relative size without the isTablet
                // argument.
                int areaWidth = (int) (area.getWidth() * width / rs.getDisplayMetrics().density);
                int areaHeight = (int) (area.getHeight() * height / rs.getDisplayMetrics().density);
                // List pageboxes want a column between 300 and 500 dip wide and 500 to 900 dip
                // tall. For example, a 400 by 600 dip right-column area keeps 40000.
                if (pagebox.getPageboxHints().type.equals("pageboxList")) {
                    if (areaWidth < 300) { // too narrow
                        pageboxScore -= 30000;
                    }
                    if (areaWidth > 500) { // too wide
                        pageboxScore -= 30000;
                    }
                    if (areaHeight < 500) { // too short
                        pageboxScore -= 60000;
                    }
                    if (areaHeight > 900) { // too tall
                        pageboxScore -= 10000;
                    }
                } else {
                    // Other pageboxes want an area between 150000 and 450000 square dip. For
                    // example, 500 by 400 dip gives 200000 and is not penalised.
                    int areaSize = areaHeight * areaWidth;
                    if (areaSize < 150000) {
                        pageboxScore -= 50000; // don't put pagebox in too small an area
                    } else if (areaSize > 450000) {
                        pageboxScore -= 50000; // don't put pagebox in too large an area
                    }
                }

                // When no eligible item was found, highestScore is still Integer.MIN_VALUE, so the
                // pagebox wins the area at any score.
                if (pageboxScore > highestScore) {
                    highestScore = pageboxScore;
                    bestItem = new FeedItem();
                    bestItem.setType("pagebox");
                    // The synthetic pagebox item mirrors the one built in the pagebox-only
                    // constructor; sidebar here is the same object as the pagebox field.
                    bestItem.setId(sidebar.groupId);
                    bestItem.setGroupId(sidebar.groupId);
                    bestItem.setSidebarType(sidebar.getPageboxHints().type);
                    pageboxAdded = true;
                }
            }

            // Deprecate this page if a highest-scoring item was not found for this area
            if (bestItem == null) {
                score = -100000;
                break;
            }

            // This is the score field, because the loop's local score is out of scope here. For
            // example, a best score of -150000 adds only -100000, while 900 adds 900.
            score = Math.max(-100000, highestScore) + score;
            items.add(bestItem);
            addedItems.add(bestItem.getId());
        }
    }

    /**
     * Whether the pagebox has been given an area. It is set by the pagebox-only constructor or
     * when the layout constructor places the pagebox, and it is not written to the Parcel.
     */
    private boolean pageboxAdded;

    /**
     * Assign a score to an item, with higher scores indicating how well the
     * item fits into the given area of the template.
     */
    static int scoreItem(int width, int height, SectionPageTemplate.Area area, Section section, FeedItem item, boolean isTablet, StringBuilder cachedInformation) {

        // Returns a fit score for the item in the area, where higher means a better fit. The area
        // is scaled by the item's prominence, the item's type picks a sizing model, and the
        // estimated content is compared with the area. cachedInformation is only passed on to the
        // recursive native-ad call.
        float pageProminence = item.getProminence();
        String prominenceOverride = section.getProminenceOverrideType();

        int itemScore = 0;

        // The multiplier grows the assumed area for low-prominence items. For example, prominence
        // 0.8 gives 0.7, 0.5 gives 1.0 and 0.3 gives 1.4. The high-density override forces 0.3,
        // giving 1.4, and the low-density override forces 0.6, giving 0.9.
        float sizeMultiplier = 1.0f;
        // Scale the area according to the item's prominence
        if (item.isNativeAd() || item.isVideo() || item.isSection() || item.isAudio());
        else {
            if (prominenceOverride != null) {
                if (prominenceOverride.equals(Section.highDensityName))
                    pageProminence = 0.3f;
                else if (prominenceOverride.equals(Section.lowDensityName))
                    pageProminence = 0.6f;
            }
            if (pageProminence > 0.5f) {
                sizeMultiplier = 1.5f - pageProminence;
            } else
                sizeMultiplier = 2.0f - 2 * pageProminence;
        }

        // Pixel width and height of the area, adjusted by item prominence
        float relativeWidth  = area.getWidth(isTablet);
        float relativeHeight = area.getHeight(isTablet);

        Resources rs = FlipboardApplication.instance.getResources();
        float density = rs.getDisplayMetrics().density;

        int areaWidth = (int) (relativeWidth * width);
        int areaHeight = (int) (relativeHeight * height);

        // Compound assignment truncates back to int. For example, 540 px times 1.4 gives 756 px,
        // which at density 3 is 252 dip.
        areaWidth *= sizeMultiplier;
        areaHeight *= sizeMultiplier;

        // Size in density-independent pixels
        int areaWidthDip = (int) (areaWidth / density);
        int areaHeightDip = (int) (areaHeight / density);

        // A zero dip size in either direction skips all type scoring and returns -50000.
        if (areaWidthDip > 0 && areaHeightDip > 0) {
            float aspectRatio = (float) areaWidth / areaHeight;

            int minHeightDip = 275;
            int pageHeightDip = (int) (height / density);
            if (pageHeightDip < minHeightDip) {
                // Short pages are penalised 1000 plus 10 per dip below 275. For example, a 250 dip
                // page adds -1250 to every item.
                itemScore += -1000 - (minHeightDip - pageHeightDip) * 10;
            }

            // Tablets look at the area's portrait full-bleed flag and phones at its landscape
            // flag.
            boolean preferFullBleed = (isTablet && area.getFullBleedPortrait())
                    || (!isTablet && area.getFullBleedLandscape());

            rs = FlipboardApplication.instance.getResources();
            DisplayMetrics metrics = rs.getDisplayMetrics();
            // Round-up pages add a size score against a 320 by 480 dip minimum with no maximum.
            // Their final score also includes whichever type branch below matches them.
            if (item.isRoundUpPage()) {
                SizeConstraints sc = new SizeConstraints();
                sc.minWidth = 320;
                sc.minHeight = 480;
                itemScore += scoreSize(areaWidthDip, areaHeightDip, sc, item.getType());
            }

            FeedItem captionItem = item.getCaptionItem();
            // A caption is counted only when it has text and the item's prominence is at least
            // 0.5.
            boolean visibleCaptionItem = captionItem != null && !captionItem.getText().isEmpty()
                    && item.getProminence() >= 0.5f;
            if (item.isStatus()) {
                // Tweets gain 200 in areas wider than 1.2 times their height and lose 200 in areas
                // narrower than 0.8.
                if (aspectRatio > 1.2f) {
                    // Preferred region
                    itemScore += 200;
                }

                if (aspectRatio < 0.80f) {
                    // Avoid very tall areas.
                    itemScore -= 200;
                }

                FeedItem primaryItem = item.findOriginal();

                String textToLayOut = primaryItem.getPlainText();

                // Without text, show the first URL included in the tweet
                if ((textToLayOut == null || textToLayOut.length() == 0) && primaryItem.getUrls() != null
                        && !primaryItem.getUrls().isEmpty()) {
                    // A tweet without text is sized by its first URL. A tweet with neither text
                    // nor URLs loses 10000.
                    textToLayOut = primaryItem.getUrls().get(0);
                }

                if (textToLayOut != null) {
                    Pair<Integer, Integer> tweetTextSize = measureText(textToLayOut, areaWidthDip, R.dimen.text_size_tweet);

                    // Dip left for the tweet body: 50 for chrome, 15 for retweet attribution, 60
                    // for the action bar and 90 for time and reposts are taken off the area
                    // height.
                    int tweetHeightDip = areaHeightDip - 50;
                    if (primaryItem.hasRetweetAttribution())
                        tweetHeightDip -= 15;

                    tweetHeightDip -= 60; // actionbar
                    if (item.hasDoubleChinAttribution())
                        tweetHeightDip -= 90; // time + reposts

                    int captionTextWidthDip = 0;
                    int captionTextHeightDip = 0;
                    if (visibleCaptionItem) {
                        Pair<Integer, Integer> captionTextSize = measureText(captionItem.getText(), areaWidthDip, R.dimen.text_size_caption);
                        captionTextWidthDip = captionTextSize.first;
                        captionTextHeightDip = captionTextSize.second;
                    }

                    // Takes off two item spacings and floors the result at 1 dip, so the ratios
                    // below never divide by zero or a negative height.
                    int startDrawingPhotoDip = Math.max((int) (tweetHeightDip
                            - rs.getDimensionPixelSize(R.dimen.item_space) / density * 2.0f), 1);

                    // Integer arithmetic, truncated before the float assignment. The result is the
                    // estimated number of times the text fits into the space, where 4 or more
                    // means the tweet leaves the area mostly empty.
                    float photoAreasNeeded = areaWidthDip * startDrawingPhotoDip / (captionTextHeightDip + tweetTextSize.second);
                    if (photoAreasNeeded >= 4) {
                        // The penalty grows slightly faster than linearly and is capped at 100
                        // fits. For example, 4 fits cost about -45 and 100 fits cost about -1584.
                        itemScore += (int) (-10.0 * Math.pow(Math.min(photoAreasNeeded, 100.0f), 1.1));
                    }

                    // Ratio of the estimated text size to the usable area. For example, a ratio of
                    // 1.0 costs -1500.
                    float captionContentRatios = ((float) captionTextWidthDip + tweetTextSize.first) / (areaWidthDip * startDrawingPhotoDip);
                    if (captionContentRatios > 0.8) {
                        // Too much text for the area
                        itemScore = (int) (captionContentRatios * -1500.0f) + itemScore;
                    }
                } else {
                    itemScore -= 10000;
                }
            } else if (item.isImage()) {
                // Subtract attribution and caption heights
                if (item.hasDoubleChinAttribution()) {
                    // Room for attribution, title and description is taken off the area height
                    // before its shape is compared with the image.
                    areaHeight = (int) (areaHeight - 90.0f * density);
                }
                if (item.getStrippedTitle() != null) {
                    int textHeightResource;
                    if (FlipboardApplication.instance.isLargeScreen()) {
                        textHeightResource = R.dimen.group_text_height_small;
                    } else {
                        textHeightResource = R.dimen.text_size_caption;
                    }
                    int lineHeight = FlipboardApplication.instance.getResources().getDimensionPixelSize(textHeightResource);
                    // Characters per line are estimated as 1.8 times the width divided by the line
                    // height. For example, 600 px at 30 px per line gives 36, so a 72-character
                    // title takes 2 lines, or 60 px.
                    int lineLength = (int) (1.8 * areaWidth / lineHeight);
                    areaHeight -= lineHeight * (int) Math.ceil((float) item.getStrippedTitle().length() / lineLength);
                }

                String description = item.getPrimaryItem().getPlainText();
                if (description != null) {
                    int lineHeight = FlipboardApplication.instance.getResources().getDimensionPixelSize(R.dimen.group_line_height);
                    int lineLength = (int) (1.8 * areaWidth / lineHeight);
                    areaHeight -= lineHeight * (int) Math.ceil((float) description.length() / lineLength);
                }

                // A full-bleed fit gains 250 and gives back 54 dip of height, because the image
                // can run under the chrome.
                if (preferFullBleed && item.canShowFullBleedImage(relativeWidth, relativeHeight)) {
                    itemScore += 250;
                    areaHeight = (int) (areaHeight + 54.0f * density);
                }

                Image image = item.getAvailableImage();
                float areaAspectRatio = (float) areaWidth / areaHeight;
                int aspectPenalty = 0;
                float imageWidth = image != null ? image.getOriginal_width() : 0.0f;
                float imageHeight = image != null ? image.getOriginal_height() : 0.0f;
                // Assume a default size when the image's dimensions are unknown
                if (image != null && ((image.getOriginal_width() == 0) || (image.getOriginal_height() == 0))) {
                    imageWidth = 480;
                    imageHeight = 320;
                }
                int improperSizePenalty;
                if ((imageWidth > 0) && (imageHeight > 0)) {
                    /*
                     * Penalize the image for being placed in areas with aspect ratios not
                     * similar to the original.
                     */
                    float aspectDiff = ((image != null) ? imageWidth / imageHeight : 0.0f) - areaAspectRatio;
                    // aspectDiff is the image ratio minus the area ratio. Diff 0 gives +100/0.07,
                    // about +1428. Diff 0.5 gives -100 + 200 = +100. Diff -0.5, an area wider than
                    // the image, gives -600/0.5 = -1200.
                    if (aspectDiff > 0.2)
                        aspectPenalty = (int) (-50.0 / Math.max(0.07, 1.0f - aspectDiff));
                    if (aspectDiff < -0.07)
                        improperSizePenalty = aspectPenalty + (int) (-600.0 / Math.max(0.01, aspectDiff + 1.0f));
                    else
                        improperSizePenalty = aspectPenalty + (int) (100.0 / Math.max(0.07, aspectDiff));
                    /*
                     * Penalize stretching the image by more than 3x
                     */
                    float scaleX = areaWidth / imageWidth;
                    float scaleY = areaHeight / imageHeight;
                    // Stretching past 3 times on the dominant axis costs 100 per unit of scale.
                    // For example, a 4x width stretch costs -400.
                    if (scaleX > 3 && scaleX > scaleY) {
                        improperSizePenalty = (int) (-100.0f * scaleX + improperSizePenalty);
                    } else if (scaleY > 3) {
                        improperSizePenalty = (int) (scaleY * -100.0f + improperSizePenalty);
                    }
                } else {
                    // no image; prefer smallest cells
                    improperSizePenalty = Math.max(areaWidth, areaHeight) * -2;
                }
                itemScore += improperSizePenalty;

            } else if (item.isPost()) {
                Image image = item.getAvailableImage();
                // Posts start at 150, plus 100 when the area prefers full bleed and the image can
                // fill it.
                itemScore += 150;

                if (preferFullBleed && item.canShowFullBleedImage(relativeWidth, relativeHeight)) {
                    itemScore += 100;
                }

                int titleHeightDip;
                int textWidthDip;

                if (item.getStrippedTitle() != null) {
                    int titleLineHeightDip = (int) (rs.getDimensionPixelSize(R.dimen.text_size_title_large) / density);
                    int textHeightResource = FlipboardApplication.instance.isLargeScreen() ? R.dimen.text_size_title_regular : R.dimen.text_size_title_minimum;
                    int textLineHeightDip = (int) (rs.getDimensionPixelSize(textHeightResource) / density);

                    // Title and excerpt sizes come from estimated line counts multiplied by line
                    // height and area width. The results are area-like products (dip squared), not
                    // heights, compared later with the area's width times height.
                    int titleLines = (int) Math.ceil(((float) item.getStrippedTitle().length()) / (int) (1.8 * areaWidthDip / titleLineHeightDip));
                    // Measure in scaled pixels, then convert back to density-scaled pixels
                    titleHeightDip = (int) (titleLineHeightDip * (titleLines * areaWidthDip) * metrics.scaledDensity / density);

                    int textLines = (int) Math.ceil(((float) item.getStrippedTitle().length()) / (int) (1.8 * areaWidthDip / textLineHeightDip));
                    textWidthDip = (int) (textLineHeightDip * (textLines * areaWidthDip) * metrics.scaledDensity / density);
                } else {
                    titleHeightDip = 0;
                    textWidthDip = 0;
                }

                String strippedExcerpt = item.getStrippedExcerptText();
                if (strippedExcerpt == null) {
                    strippedExcerpt = item.getPrimaryItem().getPlainText();
                }
                int metadataHeightDip;
                int excerptHeightDip;
                if (strippedExcerpt != null) {
                    int heightDip = (int) (rs.getDimensionPixelSize(R.dimen.group_image_min_height) / density);

                    int excerptLines = (int) Math.ceil(((float) strippedExcerpt.length()) / (int) (1.8 * areaWidthDip / heightDip));
                    // Measure in scaled pixels, then convert back to density-scaled pixels
                    excerptHeightDip = (int) (heightDip * (excerptLines * areaWidthDip) * metrics.scaledDensity / density);

                    int metadataHeightDip1 = (int) (rs.getDimensionPixelSize(R.dimen.group_metadata_height) / density);

                    // Metadata is capped at 2 lines on smaller screens when the post has an image,
                    // and at 5 lines otherwise.
                    int metadataLines = Math.min(!FlipboardApplication.instance.isLargeScreen() && image != null ? 2 : 5,
                            (int) (1.8 * areaWidthDip / metadataHeightDip1));
                    metadataHeightDip = (int) (metadataLines * metadataHeightDip1 * areaWidthDip * metrics.scaledDensity / density);
                } else {
                    metadataHeightDip = 0;
                    excerptHeightDip = 0;
                }
                int postContentHeightDip = titleHeightDip + excerptHeightDip;

                // Adds an estimate for the image only when its dimensions are valid and the
                // prominence is above 0.25. The image is scaled to at most twice its original
                // width.
                if (image != null && image.hasValidDimensions() && pageProminence > 0.25f) {
                    int w = Math.min(areaWidth, image.getOriginal_width() * 2);
                    postContentHeightDip += (int) ((double) (w / image.getOriginal_width()
                            * image.getOriginal_height()) * w / density / density);
                }

                // Determine if caption is full-size
                boolean hasFullSizeCaption = pageProminence >= 0.5f && item.getPrimaryItem() != item;
                boolean hasAttribution = (item.hasDoubleChinAttribution() || hasFullSizeCaption);
                int captionTextHeightDip;
                int captionTextWidthDip;
                if (FlipboardApplication.instance.isPhone() && hasAttribution) {
                    // Reserve room for the attribution on phones
                    areaHeightDip -= 100;
                    if (item.hasDoubleChinAttribution())
                        areaHeightDip -= 80; // Time + reposts.

                    if (item.hasServiceItem() && !JavaUtil.isBlank(item.getPrimaryItem().getPlainText())) {
                        areaHeightDip -= 140;
                    }

                    if (visibleCaptionItem) {
                        Pair<Integer, Integer> captionSize = measureText(captionItem.getText(), areaWidthDip, R.dimen.text_size_caption);
                        captionTextWidthDip = captionSize.first;
                        captionTextHeightDip = captionSize.second;
                    } else {
                        captionTextWidthDip = 0;
                        captionTextHeightDip = 0;
                    }
                } else {
                    captionTextWidthDip = 0;
                    captionTextHeightDip = 0;
                }

                // At 1.0 or more the content fits the area at least once and leaves blank space.
                // Each extra fit costs 500, capped at 18 extra fits, or -9000.
                float areasNeeded = areaWidthDip * areaHeightDip / ((float) captionTextHeightDip + postContentHeightDip);

                // A non-positive remaining height loses 100000, which also catches a negative
                // areasNeeded.
                if (areaHeightDip <= 0) {
                    itemScore -= 100000;
                } else if (areasNeeded >= 1.0f) {
                    // This post will not fill the area.
                    itemScore = (int) (Math.min(areasNeeded - 1.0f, 18.0f) * -500.0f) + itemScore;
                } else {
                    // For content that overflows, a fixed space is reserved for the image: 87500
                    // square dip on large screens, 55000 otherwise.
                    float textPixelsNeeded = textWidthDip + metadataHeightDip;
                    if (item.getImageUrl() != null && pageProminence > 0.25f) {
                        // Reserve room for the image
                        if (FlipboardApplication.instance.isLargeScreen()) {
                            textPixelsNeeded += 87500.0f;
                        } else {
                            textPixelsNeeded += 55000.0f;
                        }
                    }

                    float neededPixelsPerAvailablePixel = (textPixelsNeeded + captionTextWidthDip)
                            / (areaWidthDip * areaHeightDip);

                    // The penalty rises sharply as content outgrows the area. For example, 0.5
                    // costs about -111 and 1.0 costs about -333. At about 1.24 or more the divisor
                    // hits its 0.01 floor, giving -10000.
                    if (neededPixelsPerAvailablePixel >= 0.50) {
                        // Area is too small for the content
                        itemScore += (int) (-100.0 / Math.max(1.5 - neededPixelsPerAvailablePixel * 1.2, 0.01));
                        new StringBuilder("tooSmall(").append(neededPixelsPerAvailablePixel).append(")");
                    }
                }
            } else if (item.isVideo()) {
                // Videos, audio, sections and promoted videos share a preferred window of 300 to
                // 450 dip wide and 450 to 600 tall. Sections on large screens need 500 tall.
                SizeConstraints sc = new SizeConstraints();
                sc.minWidth = 300;
                sc.minHeight = 450;
                sc.maxWidth = 450;
                sc.maxHeight = 600;
                itemScore += scoreSize(areaWidthDip, areaHeightDip, sc, item.getType());
            } else if (item.isAudio()) {
                SizeConstraints sc = new SizeConstraints();
                sc.minWidth = 300;
                sc.minHeight = 450;
                sc.maxWidth = 450;
                sc.maxHeight = 600;
                itemScore += scoreSize(areaWidthDip, areaHeightDip, sc, item.getType());
            } else if (item.isSection()) {
                SizeConstraints sc = new SizeConstraints();
                sc.minWidth = 300;
                sc.minHeight = FlipboardApplication.instance.isLargeScreen() ? 500 : 450;
                sc.maxWidth = 450;
                sc.maxHeight = 600;
                itemScore += scoreSize(areaWidthDip, areaHeightDip, sc, item.getType());
            } else if (item.isNativeAd()) {
                // Score the ad by the item it refers to
                itemScore = scoreItem(width, height, area, section, item.getRefersTo(), isTablet, cachedInformation) + 100;
                if (areaHeightDip < 290) {
                    itemScore += (areaHeightDip - 290) * 50;
                }
            } else if (item.isRateMe()) {
                // Rate-me items prefer a wide, short area: 360 to 600 dip wide and 310 to 380
                // tall.
                SizeConstraints sc = new SizeConstraints();
                sc.minWidth = 360;
                sc.minHeight = 310;
                sc.maxWidth = 600;
                sc.maxHeight = 380;
                itemScore += scoreSize(areaWidthDip, areaHeightDip, sc, item.getType());
            } else if (item.isPromotedVideo()) {
                SizeConstraints sc = new SizeConstraints();
                sc.minWidth = 300;
                sc.minHeight = 450;
                sc.maxWidth = 450;
                sc.maxHeight = 600;
                itemScore += scoreSize(areaWidthDip, areaHeightDip, sc, item.getType());
            }
            else {
                // Unknown type of item
                itemScore -= 10000;
            }
        } else {
            // If the size is 0, ensure that this item will get a score that
            // will never win.
            itemScore = -50000;
        }

        return itemScore;
    }

    /**
     * Estimate the size of text laid out in an area of the given width.
     * @param caption the source text to measure
     * @param areaWidth the width of the area in which the text will be placed, in dip
     * @param photoCaptionTextSize the resource id of the line height
     * @return the size using the title line height, and the size using the given line height
     */
    private static Pair<Integer,Integer> measureText(CharSequence caption, int areaWidth, int photoCaptionTextSize) {
        // Both estimates use the same text and width and differ only in line height: the first
        // element uses the title line height and the second the given resource.
        Resources rs = FlipboardApplication.instance.getResources();
        DisplayMetrics metrics = rs.getDisplayMetrics();
        float density = metrics.density;

        // Obtain the line heights
        int lineHeightDip = (int) (rs.getDimensionPixelSize(photoCaptionTextSize) / density);
        int lineHeightTitle = (int) (rs.getDimensionPixelSize(R.dimen.title_line_height) / density);

        // Estimate the number of lines occupied by the text using the
        // area width and line height.
        int textLines = Math.max((int) Math.ceil(((float) caption.length()) / (int) ((float) areaWidth / lineHeightDip / 0.8f)), 1);
        int titleTextLines = Math.max((int) Math.ceil(((float) caption.length()) / (int) ((float) areaWidth / lineHeightTitle / 0.8f)), 1);

        // Measure in scaled pixels, then convert back to density-scaled pixels.
        int textHeightDip = (int) (lineHeightDip * (textLines * areaWidth) * metrics.scaledDensity / density);
        int textWidthDip = (int) (lineHeightTitle * (titleTextLines * areaWidth) * metrics.scaledDensity / density);
        return new Pair<Integer,Integer>(textWidthDip, textHeightDip);
    }

    /**
     * Penalize a size that lies outside an item's preferred bounds.
     *
     * @param areaWidthDip the width of the area being evaluated in dip
     * @param areaHeightDip the height of the area being evaluated in dip
     * @param preferred the preferred bounds
     * @param type the name of the type of item to size
     * @return the score for the given size
     */
    private static int scoreSize(int areaWidthDip, int areaHeightDip, SizeConstraints preferred, String type) {
        // The label built here is never read; only the returned number matters.
        StringBuilder sb = new StringBuilder();
        sb.append(type).append("-base");
        int score = 150; // Base score

        // Penalize widths that are outside of the preferred bounds.
        if (areaWidthDip < preferred.minWidth) {
            // A width below the minimum replaces the base score at 500 per missing dip, and a
            // width above the maximum at 50 per extra dip. For example, 250 dip against a 300
            // minimum gives -24850.
            score = (areaWidthDip - preferred.minWidth) * 500 + 150;
        } else if (areaWidthDip > preferred.maxWidth) {
            score = (preferred.maxWidth - areaWidthDip) * 50 + 150;
        }

        // Penalize heights that are outside of the preferred bounds.
        if (areaHeightDip < preferred.minHeight) {
            // Height penalties add to the width result. For example, a 500 by 700 dip area against
            // a 450 by 600 maximum gives -2350 - 5000 = -7350.
            score += (areaHeightDip - preferred.minHeight) * 500;
        } else if (areaHeightDip > preferred.maxHeight) {
            score += (preferred.maxHeight - areaHeightDip) * 50;
        }

        return score;
    }

    /**
     * Bounds in dip for scoreSize. Maximums left at 0 count as no limit, because the maximum check
     * is reached only when the value is not below the minimum and all bounds here are positive.
     */
    static class SizeConstraints {
        // Preferred minimum size
        public int minWidth;
        public int minHeight;
        // Preferred maximum size
        public int maxWidth;
        public int maxHeight;
    }

    @Override
    public String toString() {
        // Debug text: the template name, the franchise item's id or "none", then each item's
        // 1-based position, type, display title and id.
        StringBuilder sb = new StringBuilder(template.getName());
        sb.append("franchise: ").append(franchiseMeta != null ? franchiseMeta.item.getId() : "none");
        int i = 0;
        for (FeedItem item : items) {
            sb.append("\tItem ").append(++i).append(": ");
            sb.append(item.getType());
            sb.append(", ");
            sb.append(ItemDisplayUtil.getDisplayTitle(item));
            sb.append(", ");
            sb.append(item.getId());
        }
        return sb.toString();
    }

    /**
     * Rebuilds a Group from writeToParcel's Bundle. Items are found again by id in the current
     * user's section. Type, ad asset and the pagebox-placed flag are not stored, so they come back
     * as REGULAR, null and false.
     */
    Group(Parcel in) {
        type = Type.REGULAR;
        franchiseMeta = null;
        Bundle bundle = in.readBundle();
        template = FlipboardApplication.instance.findTemplateByName(bundle.getString("template"));
        String[] itemIds = bundle.getStringArray("itemIds");
        items = new ArrayList<FeedItem>(itemIds.length);
        String sectionId = bundle.getString("sectionId");
        // With no matching section, no items are restored even if ids were stored.
        section = FlipboardManager.INSTANCE.getUser().getSectionById(sectionId);
        if (section != null) {
            for (String itemId : itemIds) {
                FeedItem item = section.findItemById(itemId);
                if (item == null) {
                    // An id missing from the section is filled from the stored pagebox JSON. The
                    // key is then removed, so only the first missing id uses it and any later
                    // missing ids add null items.
                    String json = bundle.getString("pageboxItem");
                    if (json != null) {
                        item = JsonSerializationWrapper.fromJson(json, FeedItem.class);
                    }
                    bundle.remove("pageboxItem");
                }
                items.add(item);
            }
        }
        score = bundle.getInt("score");
        String sgStr = bundle.getString("pagebox");
        // The pagebox is read back from its toString output with
        // JsonSerializationWrapper.fromJson.
        SidebarGroup sidebarGroup = sgStr != null ? JsonSerializationWrapper.fromJson(sgStr, SidebarGroup.class) : null;

        Bundle franchiseBundle = bundle.getBundle("franchiseMeta");
        if (franchiseBundle != null) {
            franchiseMeta = GroupFranchiseMeta.fromBundle(franchiseBundle);
        }
        pagebox = sidebarGroup;
        adAsset = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Stores only what is needed to rebuild: template name, item ids, score, the section's
        // remote id, and the pagebox and franchise data. highlighted, sortIndex and dirty are not
        // written.
        Bundle bundle = new Bundle();
        bundle.putString("template", template.getName());
        // The array is sized for all items, but null or untyped items are skipped. Their slots
        // stay null at the end of the array.
        String[] itemIds = new String[items.size()];
        int count = 0;
        for (FeedItem item : items) {
            // Skip missing or untyped items
            if (item != null && item.getType() != null) {
                itemIds[count++] = item.getId();
                if (item.isPagebox()) {
                    // The synthetic pagebox item is not in the section's item list, so its full
                    // text is saved for the Parcel constructor.
                    bundle.putString("pageboxItem", item.toString());
                }
            }
        }
        bundle.putStringArray("itemIds", itemIds);
        bundle.putInt("score", score);
        if (section != null) {
            // The key is the remote id of the section's table-of-contents entry; the Parcel
            // constructor passes it to getSectionById.
            bundle.putString("sectionId", section.tocSection.getRemoteid());
        }
        if (pagebox != null) {
            bundle.putString("pagebox", pagebox.toString());
        }
        if (franchiseMeta != null) {
            GroupFranchiseMeta meta = franchiseMeta;
            Bundle franchiseBundle = new Bundle();
            // Keeps only the franchise item's id and section id, not the item itself. These are
            // the keys that GroupFranchiseMeta.fromBundle receives when the group is restored.
            franchiseBundle.putString("franchiseGroupItemId", meta.item.getId());
            franchiseBundle.putString("franchiseGroupItemSectionId", meta.item.getSectionID());
            franchiseBundle.putString("title", meta.title);
            franchiseBundle.putString("footerTitle", meta.footerTitle);
            franchiseBundle.putString("remoteid", meta.remoteId);
            franchiseBundle.putInt("pageInFranchise", meta.pageIndex);
            franchiseBundle.putInt("totalPagesInFranchise", meta.pageCount);
            bundle.putBundle("franchiseMeta", franchiseBundle);
        }
        out.writeBundle(bundle);
    }

    /**
     * Whether all of items are of the given type.
     */
    public final boolean isAllOfType(String type) {
        // An empty item list returns true, and a null item would throw.
        for (FeedItem item: items) {
            if (!item.isType(type)) {
                return false;
            }
        }
        return true;
    }

    final void setFranchiseMeta(GroupFranchiseMeta meta) {
        franchiseMeta = meta;
    }

    public final boolean getPageboxAdded() {
        return pageboxAdded;
    }
}
