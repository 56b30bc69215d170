/*
 * Turns feed items, sections and config into what the section UI shows: titles, credit and byline
 * text, contributor lists, cover picks, avatar and gradient drawables, and compact numbers. Text
 * helpers pass their results to one another. Bylines, subtitles and credits all use getSourceName,
 * which calls getHostFromUrl, and hosts containing the cdn.media.example or short.link.example
 * markers are never shown as a source. Apart from a small LRU cache of gradient drawables, the
 * methods keep no state of their own and read the user, config and typefaces from
 * FlipboardManager.INSTANCE.
 */
package flipboard.gui.section;

import flipboard.app.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import flipboard.app.FlipboardApplication;
import flipboard.gui.FLMediaView;
import flipboard.gui.section.cover.Contributor;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.HashUtil;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.util.FLTextUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.Load;
import flipboard.util.TimeUtil;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ItemDisplayUtil {
    /**
     * Indexed by the power of 1000 minus one in formatCompactNumber, so exponent 1 gives 'k' and
     * exponent 2 gives 'M'.
     */
    private static final char[] magnitudeSuffixes = {'k', 'M', 'G', 'T', 'P', 'E'};

    public static String getDisplayTitle(FeedItem feedItem) {
        // Section covers never get a display title; for other items the first non-blank value
        // wins, in this order: title, primary item's plain text, stripped excerpt, first URL. Null
        // only when all of these are empty.
        if (!feedItem.isSectionCover()) {
            if (!JavaUtil.isBlank(feedItem.getTitle())) {
                return feedItem.getTitle();
            }

            // fall back to the primary item's text
            FeedItem primaryItem = feedItem.getPrimaryItem();
            if (primaryItem != null) {
                String plainTextContent = primaryItem.getPlainText();
                if (!JavaUtil.isBlank(plainTextContent)) {
                    return plainTextContent;
                }
            }

            if (!JavaUtil.isBlank(feedItem.getStrippedExcerptText())) {
                return feedItem.getStrippedExcerptText();
            }

            if (feedItem.getUrls() != null && !feedItem.getUrls().isEmpty()) {
                return feedItem.getUrls().get(0);
            }
        }
        return null;
    }

    public static String getCreditText(FeedItem feedItem) {
        String creditText = null;
        // The main item's source name comes first; the cover image is only consulted when that
        // yields null.
        if (feedItem.getMainItem() != null) {
            creditText = getSourceName(feedItem.getMainItem());
        }

        if (creditText == null) {
            Image image = feedItem.getCoverImage();
            if (image != null) {
                creditText = image.getAttribution();
                if (creditText == null) {
                    // Falls back to the first image URL whose host survives getHostFromUrl, so
                    // URLs on marker hosts are skipped in favour of later ones.
                    for (String imageurl : image.getUrls()) {
                        String sourceDomain = getHostFromUrl(imageurl);
                        if (sourceDomain != null) {
                            creditText = sourceDomain;
                            break;
                        }
                    }
                }
            }
        }

        // Only a non-blank credit is wrapped in the credit format; a null or blank credit is
        // returned unchanged.
        if (!JavaUtil.isBlank(creditText)) {
            Context context = FlipboardApplication.instance;
            creditText = Format.format(context.getResources().getString(R.string.credit_format), creditText);
        }
        return creditText;
    }

    public static List<Contributor> getContributors(Section section, FeedItem feedItem) {
        List<Contributor> contributorList = new ArrayList<>();
        // Only section commentary of type "contributor" with a non-blank author name becomes a
        // contributor; hidden-contributor items get none of these.
        if (!feedItem.getHideContributors() && section != null && section.contributors != null) {
            for (Commentary commentary : section.contributors) {
                String displayName = commentary.authorDisplayName;
                Image image = commentary.authorImage;
                if ("contributor".equals(commentary.type) && !JavaUtil.isBlank(displayName)) {
                    Contributor contributor = new Contributor(displayName, image);
                    // The signed-in user's entry is moved to the front, ahead of the other
                    // contributors in their original order.
                    if (FlipboardManager.INSTANCE.getUser().uid.equals(commentary.userid)) {
                        contributorList.add(0, contributor);
                    } else {
                        contributorList.add(contributor);
                    }
                }
            }
        }
        // Expects a non-null primary item. Its author is inserted at index 0 last, so it ends up
        // ahead even of the current user's entry.
        String authorDisplayName = feedItem.getPrimaryItem().getAuthorDisplayName();
        Image authorImage = feedItem.getPrimaryItem().getAuthorImage();
        if (!JavaUtil.isBlank(authorDisplayName)) {
            contributorList.add(0, new Contributor(authorDisplayName, authorImage));
        }
        return contributorList;
    }

    public static String formatContributorNames(List<Contributor> contributers, int maxContributorsToDisplay) {
        Context context = FlipboardApplication.instance;
        // Shows at most maxContributorsToDisplay names. A zero or negative limit, or an empty
        // list, yields null.
        int contributorCount = Math.min(maxContributorsToDisplay, contributers.size());
        if (contributorCount <= 0) {
            return null;
        }

        if (contributorCount == 1) {
            return Format.format(context.getString(R.string.by_author_format), contributers.get(0).name);
        }

        String formatString;
        StringBuilder sb = new StringBuilder();
        int beforeLastIndex = contributorCount - 1;
        // Joins every shown name except the last one with ", ". Example: names A,B,C,D with limit
        // 3 gives count 3 and beforeLastIndex 2, so the loop builds "A, B".
        for (int i = 0; i < beforeLastIndex; i++) {
            sb.append(contributers.get(i).name);
            if ((i + 1) < beforeLastIndex) {
                sb.append(", ");
            }
        }

        // When every contributor fits, the last shown name goes into the "and" format. With limit
        // 5 and names A,B,C this formats "A, B" and "C".
        if (contributers.size() <= maxContributorsToDisplay) {
            formatString = Format.format(context.getString(R.string.contributors_and_format), sb.toString(), contributers.get(beforeLastIndex).name);
        } else {
            // When some are cut off, the last shown name is appended to the list and the remainder
            // is counted. In the A,B,C,D with limit 3 example this gives "A, B, C" and countOthers
            // 1, which picks the one-other format.
            sb.append(", ").append(contributers.get(beforeLastIndex).name);
            int countOthers = contributers.size() - maxContributorsToDisplay;
            formatString = Format.format(context.getString(countOthers == 1 ? R.string.contributors_and_one_other_format : R.string.contributors_and_others_format), sb.toString(), countOthers);
        }

        return formatString;
    }

    public static String getSourceName(FeedItem feedItem) {
        // there is a section link
        if (feedItem.getSectionLinks() != null && !feedItem.getSectionLinks().isEmpty()) {
            // Only the first section link is considered, and only when it is an author link of
            // type "user" whose referring text is present and contains no marker host.
            FeedSectionLink fsl = feedItem.getSectionLinks().get(0);
            if (fsl.isAuthor() && fsl.linkType != null && fsl.linkType.equals("user") && fsl.referringText != null && !fsl.referringText.contains("cdn.media.example")) {
                // use sectionlink referringText as source
                return fsl.referringText;
            }
        }

        String sourceDomain;
        // A missing host display name, or one containing the marker, triggers a lookup of the host
        // from the source URL, which may itself return null.
        if (feedItem.getHostDisplayName() == null || feedItem.getHostDisplayName().contains("cdn.media.example")) {
            // check url for the source
            sourceDomain = getHostFromUrl(feedItem.getSourceURL());
            if (sourceDomain == null) {
                sourceDomain = null;
            }
        } else {
            // use host display name
            sourceDomain = feedItem.getHostDisplayName();
        }
        return sourceDomain;
    }

    private static String getHostFromUrl(String sourceURL) {
        String host = HttpUtil.getDomain(sourceURL);
        if (host != null) {
            if (host.startsWith("www.")) {
                host = host.substring("www.".length());
            } else if (host.startsWith("api.")) {
                host = host.substring("api.".length());
            } else if (host.startsWith("m.")) {
                host = host.substring(2);
            } else if (host.startsWith("image.")) {
                host = host.substring("image.".length());
            }
            // CDN and short-link hosts are not shown as a source
            if (!host.contains("cdn.media.example") && !host.contains("short.link.example")) {
                return host;
            }
        }
        return null;
    }

    public static void showTermsAndPrivacy(TextView textView) {
        // Both URLs come from the live config setting and are substituted in order into the HTML
        // format, which is rendered with clickable links.
        String termsUrl = FlipboardManager.INSTANCE.getConfigSetting().TermsOfUseURLString;
        String privacyUrl = FlipboardManager.INSTANCE.getConfigSetting().PrivacyPolicyURLString;
        String htmlText = Format.format(textView.getResources().getString(R.string.terms_and_privacy_html_format), termsUrl, privacyUrl);
        FlipboardUtil.setHtmlTextWithLinks(textView, htmlText);
    }

    private static SpannableString createLeadingTypefaceSpan(CharSequence text, int byteLength) {
        SpannableString spannableString;
        spannableString = new SpannableString(text);
        // Applies the medium typeface to the first byteLength characters; the callers pass the
        // source name's length. Text shorter than that gets no span at all rather than a clipped
        // one.
        if (text.length() >= byteLength) {
            spannableString.setSpan(new FLTextUtil.FLTypefaceSpan(FlipboardManager.getMediumTypeface()), 0, byteLength, 0);
        }
        return spannableString;
    }

    public static CharSequence buildByline(Context context, Section section, FeedItem feedItem, int highlightColor) {
        CharSequence byline;
        if (feedItem == null) {
            byline = null;
        } else {
            String sourceName = null;
            byline = null;

            // An item with an author section link takes the linked branch, where the byline is
            // built from the link title and gets link spans. Otherwise the byline is built from
            // getSourceName and only gets typeface styling.
            FeedSectionLink authorSectionLink = feedItem.getAuthorSectionLink();
            if (authorSectionLink != null) {
                sourceName = authorSectionLink.title;
                // A link title containing the marker host is treated as no source.
                if (sourceName != null && sourceName.contains("cdn.media.example")) {
                    sourceName = null;
                }
                String authorDisplayName = feedItem.getAuthorDisplayName();
                boolean isSource = !TextUtils.isEmpty(sourceName);
                boolean isAuthor = !TextUtils.isEmpty(authorDisplayName);
                boolean matchesSection = section != null && section.matchesLink(authorSectionLink);
                // The source is left out when the current section already is that link. An author
                // name identical to the source is dropped so it is not printed twice.
                if (isSource && !matchesSection) {
                    if (isAuthor && sourceName.equals(authorDisplayName)) {
                        isAuthor = false;
                    }
                    byline = sourceName;
                }

                if (!feedItem.hideTimelineDate()) {
                    // getDateCreated is in seconds and is scaled to milliseconds for the timestamp
                    // formatter.
                    String dateString = TimeUtil.formatRecentTimestamp(context, feedItem.getDateCreated() * 1000L).toString();
                    if (TextUtils.isEmpty(byline)) {
                        byline = dateString;
                    } else {
                        // Parts are chained through byline_format in a fixed order, source then
                        // date then author. With all three present the result is
                        // format(format(source, date), author).
                        byline = Format.format(context.getString(R.string.byline_format), byline, dateString);
                    }
                }

                if (isAuthor) {
                    if (TextUtils.isEmpty(byline)) {
                        byline = authorDisplayName;
                    } else {
                        byline = Format.format(context.getString(R.string.byline_format), byline, authorDisplayName);
                    }
                }

                // Spans are added only when the section is not the author's own. The source prefix
                // gets the medium typeface, and every author section link on the item is passed in
                // so link spans can be applied to the text.
                if (!TextUtils.isEmpty(byline) && !matchesSection) {
                    SpannableString smartString = createLeadingTypefaceSpan(byline, isSource ? sourceName.length() : 0);
                    List<FeedSectionLink> authorLinks = new ArrayList<>();
                    for (FeedSectionLink fsl : feedItem.getSectionLinks()) {
                        if (fsl.isAuthor()) {
                            authorLinks.add(fsl);
                        }
                    }
                    byline = FLTextUtil.applyLinkSpans(smartString, authorLinks, section, feedItem.getFlintAd(), "sectionLink", highlightColor, false, FlipboardManager.getBoldTypeface());
                }
            } else {
                sourceName = getSourceName(feedItem);
                String authorDisplayName = feedItem.getAuthorDisplayName();
                // Unlike the linked branch, presence here is a null check, and the author is
                // dropped when it matches the source ignoring case.
                boolean isSource = sourceName != null;
                boolean isAuthor = authorDisplayName != null;
                if (isSource && isAuthor && authorDisplayName.equalsIgnoreCase(sourceName)) {
                    isAuthor = false;
                }

                if (isSource) {
                    byline = sourceName;
                }

                if (!feedItem.hideTimelineDate()) {
                    String dateString = TimeUtil.formatRecentTimestamp(context, feedItem.getDateCreated() * 1000L).toString();
                    if (TextUtils.isEmpty(byline)) {
                        byline = dateString;
                    } else {
                        byline = Format.format(context.getString(R.string.byline_format), byline, dateString);
                    }
                }

                if (isAuthor) {
                    if (TextUtils.isEmpty(byline)) {
                        byline = authorDisplayName;
                    } else {
                        byline = Format.format(context.getString(R.string.byline_format), byline, authorDisplayName);
                    }
                }

                // The typeface span covers the source, which always leads the byline in this
                // branch. When the item has a price, it is put in front through the same byline
                // format.
                if (isSource) {
                    byline = createLeadingTypefaceSpan(byline, sourceName.length());

                    String itemPrice = feedItem.getItemPrice();
                    if (!TextUtils.isEmpty(itemPrice)) {
                        byline = Format.format(context.getString(R.string.byline_format), itemPrice, byline);
                    }
                }
            }
        }
        return byline;
    }

    public static String getSubtitle(FeedItem feedItem) {
        String excerptText = feedItem.getStrippedExcerptText();
        String displayName = feedItem.getAuthorDisplayName();
        // don't repeat source name
        String sourceName = getAuthorOrSourceName(feedItem);
        // The author name is dropped when it and the source name contain one another in either
        // direction. Example: source "Example Daily" and author "Example" drops the author, so
        // only the excerpt remains.
        if (sourceName != null && (displayName != null) && (sourceName.contains(displayName) || displayName.contains(sourceName))) {
            displayName = null;
        }

        // Joins author and excerpt with a bullet. An author with no excerpt returns the author
        // alone, and neither gives null.
        if (displayName != null) {
            if (excerptText != null) {
                displayName = displayName + " \u2022 " + excerptText;
            }
        } else {
            displayName = excerptText;
        }

        return displayName;
    }

    public static String getAuthorOrSourceName(FeedItem feedItem) {
        String sourceName = null;
        // Status items skip section links and the source lookup and go straight to the author
        // display name. Other items try the author link title, then getSourceName, then the author
        // name.
        if (!feedItem.isStatus()) {
            FeedSectionLink link = feedItem.getAuthorSectionLink();
            if (link != null && link.title != null) {
                sourceName = link.title;
            } else {
                sourceName = getSourceName(feedItem);
            }
        }
        if (sourceName == null) {
            sourceName = feedItem.getAuthorDisplayName();
        }
        return sourceName;
    }

    public static FeedItem pickCoverItem(List<FeedItem> coverItems) {
        if (coverItems == null || coverItems.isEmpty()) {
            return null;
        }

        FeedItem bestItem = null;
        // Starts at -2, the score own items get. Because only a strictly higher score replaces the
        // best, own items can never be chosen. An ineligible item scores -1, so the first one
        // scanned still beats the start.
        int bestItemScore = -2;
        int index = 0;
        for (FeedItem item : coverItems) {
            // Scans at most 20 positions. Each item inside a group counts as its own position, so
            // a large group can use up the whole budget.
            if (index >= 20) {
                break;
            }
            if (item.isGroup()) {
                for (FeedItem inner : item.getItems()) {
                    if (index >= 20) {
                        break;
                    }
                    int itemScore = scoreCoverItem(inner, index);
                    if (itemScore > bestItemScore) {
                        bestItemScore = itemScore;
                        bestItem = inner;
                    }
                    index++;
                }
            } else {
                int itemScore = scoreCoverItem(item, index);
                if (itemScore > bestItemScore) {
                    bestItemScore = itemScore;
                    bestItem = item;
                }
                index++;
            }
        }
        // When every scanned item is the user's own, the first list entry is returned as is, even
        // if it is a group.
        return bestItem != null ? bestItem : coverItems.get(0);
    }

    private static int scoreCoverItem(FeedItem coverItem, int index) {
        int score = -1;
        // Own items get -2 at once. Other items stay at -1 unless they pass every cover check: not
        // hidden on cover, not NSFW, allowed on cover, has an image, and that image is neither a
        // graphic nor marked no-crop.
        if (FlipboardManager.INSTANCE.getUser().isOwnItem(coverItem)) {
            return -2;
        } else if ((coverItem.getHideOnCover() ? false :
                        coverItem.getNsfw() > 0 ? false :
                                !coverItem.canShowOnCover() ? false :
                                        !coverItem.hasImage() ? false :
                                                coverItem.getAvailableImage().isGraphic() ? false :
                                                        coverItem.getAvailableImage().noCrop() ? false : true)) {
            score = 0;
            // An eligible item at position 0 scores 0. Later ones score their image's pixel count,
            // capped at the screen's pixel count. Example: on a 1080x1920 screen (2073600 pixels)
            // a 1000x800 image scores 800000, and a larger image scores 2073600.
            if (index != 0) {
                score = Math.min(AndroidUtil.getScreenWidth() * AndroidUtil.getScreenHeight(), coverItem.getAvailableImage().getNumPixels());
                score *= 1 - (index / 20);
            }
        }
        return score;
    }

    @SuppressLint("NewApi")
    public static Bitmap blurBitmap(Context context, Bitmap bmp) {
        // Empty bitmaps yield null. So does any bitmap whose 10% downscale rounds a side to zero,
        // since scaleBitmap returns null then.
        if (bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
            return null;
        }
        // The blur runs on a copy scaled to a tenth of each side, so the returned bitmap is that
        // small copy and not the input's size. For example, 400x300 becomes 40x30.
        final Bitmap inputBitmap = scaleBitmap(bmp, bmp.getWidth(), bmp.getHeight());
        if (inputBitmap == null) {
            return null;
        }

        RenderScript rs = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(rs, inputBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // 25 is the largest radius ScriptIntrinsicBlur accepts. Applied to the downscaled copy, it
        // gives a much stronger blur once the result is shown at full size.
        script.setRadius(25f);
        script.setInput(input);
        script.forEach(output);
        // The blurred pixels are written back into the scaled copy, after which every RenderScript
        // object is destroyed.
        output.copyTo(inputBitmap);
        input.destroy();
        output.destroy();
        script.destroy();
        rs.destroy();

        return inputBitmap;
    }

    private static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Both sides are truncated to 10%, so a side under 10 pixels becomes 0 and the method
        // returns null.
        int resizedX = (int) (width * 0.1f);
        int resizedY = (int) (height * 0.1f);

        if (resizedX <= 0 || resizedY <= 0) {
            return null;
        }
        Bitmap bmp = null;
        try {
            bmp = Bitmap.createScaledBitmap(bitmap, resizedX, resizedY, true);
        } catch (RuntimeException e) {
            // scaling failed, return null
        }
        return bmp;
    }

    /**
     * Holds up to 10 gradient drawables, keyed by a hash of color, stop count and gravity.
     */
    private static final LruCache<Integer, Drawable> drawableCache = new LruCache<>(10);

    public static Drawable createGradientDrawable(final int color, final int gravity) {
        final int[] colors = new int[8];
        final float a;
        final float b;
        final float c;
        final float d;
        final int cacheKey = HashUtil.hash(color, colors.length, gravity);
        Drawable drawable = drawableCache.get(cacheKey);
        if (drawable != null) {
            // On a cache hit, callers get a new mutated drawable built from the cached constant
            // state, so changing it does not affect the cached entry.
            return drawable.getConstantState().newDrawable().mutate();
        }

        drawable = new PaintDrawable();
        final ShapeDrawable sd = (ShapeDrawable) drawable;
        sd.setShape(new RectShape());

        final int r = Color.red(color);
        final int g = Color.green(color);
        final int b_ = Color.blue(color);
        final int maxAlpha = Color.alpha(color);
        for (int i = 0; i < colors.length; i++) {
            // Alpha grows with the cube of the stop position, from fully transparent at stop 0 to
            // the color's own alpha at stop 7. Example: with alpha 255, stop 3 gets 255 * (3/7)^3,
            // about 20.
            int alpha = (int) (maxAlpha * JavaUtil.clampFloat(0, 1, (float) Math.pow(i * 1f / (colors.length - 1), 3)));
            colors[i] = Color.argb(alpha, r, g, b_);
        }

        // The masks include the relative bit, so only START and END match here. The gradient runs
        // from the far side (transparent) toward the gravity side (opaque). Other horizontal
        // values leave the x coordinates fixed at 0.
        int gravityHorizontal = gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
        switch (gravityHorizontal) {
            case Gravity.START:
                a = 1f;
                c = 0f;
                break;
            case Gravity.END:
                a = 0f;
                c = 1f;
                break;
            default:
                a = 0;
                c = 0;
                break;
        }

        int gravityVertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        // TOP makes the gradient opaque at the top edge and BOTTOM makes it opaque at the bottom
        // edge. Any other vertical value leaves the y coordinates at 0.
        switch (gravityVertical) {
            case Gravity.TOP:
                b = 1f;
                d = 0f;
                break;
            case Gravity.BOTTOM:
                b = 0f;
                d = 1f;
                break;
            default:
                b = 0;
                d = 0;
                break;
        }

        sd.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int i, int i1) {
                // The start and end points are fractions of the current width and height, so the
                // gradient is rebuilt to match every size the shape is given.
                return new LinearGradient(i * a, i1 * b, i * c, i1 * d, colors, null, Shader.TileMode.CLAMP);
            }
        });
        drawableCache.put(cacheKey, drawable);
        return drawable;
    }

    public static CharSequence getReasonLine(FeedItem feedItem, Section section, String fromSection, boolean withTypeface) {
        CharSequence reason = null;
        // Requires a non-null section and a reason with at least one section link; only the first
        // link is used. Nothing is shown when the section already is that link.
        if (feedItem.hasReason()) {
            String reasonText = feedItem.getReason().getText();
            FeedSectionLink fsl = feedItem.getReason().getSectionLinks().get(0);
            if (!section.matchesLink(fsl)) {
                // The reason's own text is preferred, with the link's referring text as fallback.
                String displayText = reasonText == null ? fsl.referringText : reasonText;
                reason = FLTextUtil.buildLinkedTextStyled(displayText, Collections.singletonList(fsl), section, feedItem.getFlintAd(), fromSection, withTypeface, null);
            }
        }
        return reason;
    }

    public static CharSequence getMagazineLine(FeedItem feedItem, Section section, String fromSection, int highlightColor, boolean withTypeface, boolean forceColor) {
        CharSequence magazine = null;
        // Only items from the app's own "flipboard" service have a magazine line.
        if (feedItem.getService() != null && feedItem.getService().equals("flipboard")) {
            FeedSectionLink fsl = feedItem.getMagazineSectionLink();
            // forceColor shows the line even when the section matches the magazine link, colored
            // with highlightColor. Otherwise the line gets the usual link styling.
            if (fsl != null && (!section.matchesLink(fsl) || forceColor)) {
                String displayText = fsl.title;
                if (forceColor) {
                    magazine = FLTextUtil.buildLinkedTextColored(displayText, Collections.singletonList(fsl), section, feedItem.getFlintAd(), fromSection, highlightColor, null);
                } else {
                    magazine = FLTextUtil.buildLinkedTextStyled(displayText, Collections.singletonList(fsl), section, feedItem.getFlintAd(), fromSection, withTypeface, null);
                }
            }
        }
        return magazine;
    }

    public static Drawable createPressedDrawable(final int color) {
        Drawable drawable = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, a ripple with no content and no mask is used.
            drawable = new RippleDrawable(ColorStateList.valueOf(color), null, null);
        } else {
            drawable = new ColorDrawable(color);
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.setEnterFadeDuration(200);
            stateListDrawable.setExitFadeDuration(200);
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, drawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, drawable);
            // StateListDrawable uses the first state set that matches, and an empty set matches
            // every state. So this catch-all must be added last, or pressed and focused would
            // never show.
            stateListDrawable.addState(new int[]{}, null);
            drawable = stateListDrawable;
        }
        return drawable;
    }

    public static String getIconUrl(Image image, String service) {
        String imageURL = null;
        if (image != null) {
            imageURL = image.getImage();
        }

        if (imageURL == null) {
            // With no image URL, services other than the app's own fall back to their config icon,
            // if one is set. The app's own service falls back to null.
            if (service != null && !service.equals("flipboard")) {
                // no image, but not a flipboard service, so try to give a suggested service logo
                ConfigService configService = FlipboardManager.getConfigService(service);
                if (configService.icon64OpaqueURL != null) {
                    return configService.icon64OpaqueURL;
                }
            }
        }
        return imageURL;
    }

    /**
     * Six opaque colors. Initials avatars index into them by name hash, so a given name always
     * gets the same color.
     */
    public static final int[] palette = new int[]{
            Color.argb(255, 225, 22, 25),
            Color.argb(255, 16, 110, 182),
            Color.argb(255, 13, 116, 43),
            Color.argb(255, 253, 111, 45),
            Color.argb(255, 159, 194, 68),
            Color.argb(255, 134, 10, 96)
    };

    public static Drawable createInitialsDrawable(Context context, String name, int size) {
        if (TextUtils.isEmpty(name)) {
            // An empty or null name uses the default avatar resource. Otherwise the first
            // character, uppercased, is drawn on a rounded rect with corner radius size/2.
            return ContextCompat.getDrawable(context, R.drawable.avatar_default);
        } else {
            return TextDrawable.builder().beginConfig()
                    .width(size)
                    .height(size)
                    .useFont(FlipboardManager.getMediumTypeface())
                    .endConfig()
                    .buildRoundRect(String.valueOf(Character.toUpperCase(name.charAt(0))),
                            palette[Math.abs(name.hashCode()) % palette.length],
                            size / 2);
        }
    }

    public static void loadAvatar(Context context, String displayName, String authorImage, FLMediaView target, int placeholderSize, int targetSize) {
        // The initials drawable is always built. It is shown directly when there is no image URL,
        // and otherwise serves as the loader's placeholder until the image arrives at targetSize.
        Drawable placeholder = ItemDisplayUtil.createInitialsDrawable(context, displayName, placeholderSize);
        if (TextUtils.isEmpty(authorImage)) {
            target.setDrawable(placeholder);
        } else {
            Load.createLoader(context)
                    .load(authorImage)
                    .placeholder(placeholder)
                    .size(targetSize)
                    .into(target);
        }
    }

    public static CharSequence getSocialCardTitle(Context context, FeedItem feedItem) {
        CharSequence title = null;
        if (feedItem != null) {
            FeedSectionLink authorSectionLink = feedItem.getAuthorSectionLink();
            FeedSectionLink magazineSectionLink = feedItem.getMagazineSectionLink();

            // The link list holds whichever of the two links exist, whichever of the four title
            // texts below is chosen.
            List<FeedSectionLink> links = new ArrayList<>();
            if (authorSectionLink != null) {
                links.add(authorSectionLink);
            }
            if (magazineSectionLink != null) {
                links.add(magazineSectionLink);
            }

            String authorTitle = (authorSectionLink == null) ? null : authorSectionLink.title;
            String magazineTitle = (magazineSectionLink == null) ? null : magazineSectionLink.title;
            // Both titles present gives "author flipped into magazine". Only the author gives the
            // author title alone. Only the magazine uses the item's source domain in place of the
            // author. Neither gives just the source domain.
            if (!TextUtils.isEmpty(authorTitle) && !TextUtils.isEmpty(magazineTitle)) {
                String text = String.format(context.getResources().getString(R.string.flipped_into_format), authorTitle, magazineTitle);
                title = FLTextUtil.buildLinkedText(text, links, null, null, "social_card");
            } else if (!TextUtils.isEmpty(authorTitle) && TextUtils.isEmpty(magazineTitle)) {
                title = FLTextUtil.buildLinkedText(authorTitle, links, null, null, "social_card");
            } else if (TextUtils.isEmpty(authorTitle) && !TextUtils.isEmpty(magazineTitle)) {
                String text = String.format(context.getResources().getString(R.string.flipped_into_format), feedItem.getSourceDomain(), magazineTitle);
                title = FLTextUtil.buildLinkedText(text, links, null, null, "social_card");
            } else {
                title = FLTextUtil.buildLinkedText(feedItem.getSourceDomain(), links, null, null, "social_card");
            }

        }
        return title;
    }

    /**
     * Get string with count and pluralised item.
     *
     * @param resources app resources.
     * @param count     integer count.
     * @param one       string resource for a single item.
     * @param other     string resource for multiple items.
     * @return the formatted text, or null if count is not positive.
     */
    public static String getPluralText(Resources resources, int count, int one, int other) {
        String text = null;
        // Zero and negative counts give null; the count itself is the format argument.
        if (count > 0) {
            String format = (count == 1) ? resources.getString(one) : resources.getString(other);
            text = Format.format(format, count);
        }
        return text;
    }

    public static CharSequence styleHashtag(CharSequence text) {
        String hashtag = "#" + text;
        // The "#" is added at index 0, and only that character is styled below.
        Spannable spanText = new SpannableStringBuilder(hashtag);

        Typeface tf = FlipboardManager.getNormalTypeface();
        Object span = new FLTextUtil.FLTypefaceSpan(tf) {
            @Override
            public void applyTypeface(TextPaint textPaint, Typeface tf) {
                super.applyTypeface(textPaint, tf);
                int color = textPaint.getColor();
                // Halves the paint's current alpha so the "#" draws fainter than the tag text. For
                // example, an opaque 255 becomes 127.
                color = Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
                textPaint.setColor(color);
            }
        };
        spanText.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanText;
    }

     /*
      * Formats a number as a compact string.
      * eg:
      * 999 is "999"
      * 10000 is "10,000"
      * 100000 is "100k"
      * 1500000 is "1.5M"
      */
     public static String formatCompactNumber(long bytes) {
         // The size class comes from the absolute value, while the sign of the original number is
         // kept in the output. For example, -250000 gives "-250k".
         double absB = Math.abs(bytes);
         String formatted;
         if (absB < 1000) {
             formatted = Long.toString(bytes);
         } else if (absB < 100000) {
             // Grouping separators follow the default locale.
             formatted = String.format(Locale.getDefault(), "%,d", bytes);
         } else {
             NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
             format.setRoundingMode(RoundingMode.HALF_EVEN);
             format.setMinimumFractionDigits(0);
             format.setMaximumFractionDigits(1);
             // The power of 1000 is the integer part of log base 1000 of the value, capped at the
             // suffix count. Example: 123456 gives exponent 1 and 123.456, which rounds half-even
             // to one decimal as "123.5k"; 2500000 gives exponent 2 and "2.5M".
             int exp = Math.min(magnitudeSuffixes.length, (int) (Math.log(absB) / Math.log(1000)));
             formatted = Format.format("%s%s", format.format(bytes / Math.pow(1000, exp)), magnitudeSuffixes[exp - 1]);
         }
         return formatted;
     }
}
