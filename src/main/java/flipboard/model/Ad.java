/*
 * Models a sponsored unit parsed from server data. ad_type decides how it is shown (full page, DFP
 * full page, native, third-party native or none), and the type predicates below all branch on it.
 * Layout code calls getBestAssetToDisplay to choose the image asset that needs the least cover
 * scaling for a container. Asset.getScaleFactor and getHotspotScreenRectF then place tappable hot
 * spots over that asset. Page and time are set at runtime, and time drives isExpired; nested types
 * carry parcelable video playback tracking values, call-to-action buttons and hot spots.
 */
package flipboard.model;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import flipboard.json.JsonSerializable;
import flipboard.service.FLAdManager;

import java.util.List;

/**
 * A representation of sponsored content displayed in-line with regular content.
 */
public class Ad extends JsonSerializable {
    /**
     * The page this ad was placed on; only used/available at runtime
     */
    private transient int page;

    /**
     * The time this ad was created; only used/available at runtime
     */
    private transient long time;
    /**
     * Compared only against the TYPE_ constants; a null value makes isValid, isNative, isFullPage
     * and isThirdPartyNetworkAd false and isNoAd true.
     */
    public String ad_type;

    public static final String TYPE_FULL_PAGE = "full-page"; // will be injected as a full page ad
    public static final String TYPE_FULL_PAGE_DFP = "full-page-dfp"; // will be injected as a full page ad; will show as a DFP ad
    public static final String TYPE_NO_AD = "no-ad";
    public static final String TYPE_NATIVE_AD = "native";
    public static final String TYPE_FACEBOOK_NATIVE_AD = "native_facebook";
    public static final String TYPE_GOOGLE_NATIVE_AD = "native_google";

    public List<String> impression_tracking_urls;
    public String impression_value;
    public AdNativeImpressionValues metric_values;
    public String no_ad_impression_value;
    public List<String> click_tracking_urls;
    public String click_value;
    public List<Asset> assets;
    public List<CompanionAds> companion_ads;
    public int ad_id;
    public int campaign_id;
    public int order_id;
    public int min_items_before_shown;
    /**
     * Starts at -1 when the data omits it, whereas min_items_before_shown starts at 0.
     */
    public int min_pages_before_shown = -1;
    public String placement_id; // to be used for ad services that use this for lookup (FB, Google)
    public String dfp_unit_id; // for DFP ids
    public String dfp_template_id;

    //video ad info
    public VideoInfo video_info;

    //button info
    public ButtonInfo button_info;

    //ad item
    public FeedItem item;

    public boolean moat_enabled;

    //temporary ads item cache
    public transient NativeCustomTemplateAd dfpAd;

    /**
     * The facebook and google native types also need placement_id. Example: "native_google" with
     * no placement_id is invalid, while "native" without one is valid.
     */
    public boolean isValid() {
        return ad_type != null &&
                (placement_id != null || !requiresPlacementId());
    }

    private boolean requiresPlacementId() {
        return TYPE_FACEBOOK_NATIVE_AD.equals(ad_type) || TYPE_GOOGLE_NATIVE_AD.equals(ad_type);
    }

    /**
     * The no-ad value wins only for a no-ad or typeless ad whose no_ad_impression_value is
     * non-empty; otherwise impression_value is returned, possibly null.
     */
    public String getImpressionValue() {
        if(isNoAd() && !TextUtils.isEmpty(no_ad_impression_value))
            return no_ad_impression_value;
        return impression_value;
    }

    /** Will either return ad metrics values or fall-back to an ad's item metric values
     *
     * @return Ad or item's metric values
     */
    public AdNativeImpressionValues getMetricValues() {
        // Ad-level values take precedence; the item's values are used only when the ad has none.
        if(metric_values != null)
            return metric_values;
        else if (item != null)
            return item.getAdMetricValues();
        else
            return null;
    }

    public boolean isNative() {
        return null != ad_type &&
                (ad_type.equals(TYPE_NATIVE_AD) || ad_type.equals(TYPE_FACEBOOK_NATIVE_AD)
                        || ad_type.equals(TYPE_GOOGLE_NATIVE_AD));
    }

    /**
     * The null check must come first because isDfpAd calls equals on ad_type directly.
     */
    public boolean isThirdPartyNetworkAd() {
        // include DFP in these ads as well
        return null != ad_type &&
                (ad_type.equals(TYPE_GOOGLE_NATIVE_AD) || ad_type.equals(TYPE_FACEBOOK_NATIVE_AD) || isDfpAd());
    }

    /**
     * Requires a non-null ad_type, so callers check it first.
     */
    private boolean isDfpAd() {
        return ad_type.equals(TYPE_FULL_PAGE_DFP);
    }

    public boolean isNoAd() {
        return null == ad_type || ad_type.equals(TYPE_NO_AD);
    }

    public boolean isFullPage() {
        return null != ad_type && (ad_type.equals(TYPE_FULL_PAGE) || ad_type.equals(TYPE_FULL_PAGE_DFP));
    }

    public ButtonInfo getButtonInfo() {
        return button_info;
    }

    /**
     * Picks the image asset with the smallest cover scale, which is the factor that makes it fill
     * both container dimensions with overflow on one side. A safe candidate is preferred: one that
     * allows letterboxing or whose overflow fits its safe zone. Without one, the smallest-scale
     * asset is returned only if allowUnsafeAsset is true, and null otherwise. Null assets, no
     * image assets or a non-positive container size give null with a warning.
     */
    public Asset getBestAssetToDisplay(int containerWidth, int containerHeight, boolean allowUnsafeAsset) {
        Asset safeAsset = null, unsafeAsset = null;

        // we can only show this asset if it's available to be shown.
        // now search through all the available assets, and find the one that is getting scaled the least, preferably none!
        float minSafeScaleFactor = Float.MAX_VALUE;
        // Tracks the best scale across every image asset, safe or not, as the fallback.
        float minScaleFactor = Float.MAX_VALUE;
        if (assets != null && containerWidth > 0 && containerHeight > 0) {
            for (Ad.Asset asset : assets) {
                if (!asset.hasImage()) {
                    continue;
                }

                float requiredScale;
                float assetAspectRatio = asset.width * 1f / asset.height;
                float containerAspectRatio = containerWidth * 1f / containerHeight;
                // A wider asset is scaled to the container height and overflows sideways;
                // otherwise it is scaled to the width and overflows vertically. Example: container
                // 1000x500 (ratio 2) and asset 800x800 (ratio 1) take the else branch with scale
                // 1000/800 = 1.25, giving 1000x1000 with 500 px of vertical overflow.
                if (assetAspectRatio > containerAspectRatio) {
                    requiredScale = (float) containerHeight / asset.height;
                } else {
                    requiredScale = (float) containerWidth / asset.width;
                }

                // Strict less-than keeps the first of several assets that need the same scale.
                if (requiredScale < minSafeScaleFactor && (asset.allowLetterbox || asset.isSafeToCrop(containerWidth, containerHeight, requiredScale))) {
                    minSafeScaleFactor = requiredScale;
                    safeAsset = asset;
                }
                if (requiredScale < minScaleFactor) {
                    minScaleFactor = requiredScale;
                    unsafeAsset = asset;
                }
            }
        }

        Asset assetToShow;
        if (safeAsset != null) {
            assetToShow = safeAsset;
        } else {
            if (unsafeAsset == null || !allowUnsafeAsset) {
                FLAdManager.log.warn("couldn't find asset to display: %s %s %s", containerWidth, containerHeight, this);
                assetToShow = null;
            } else {
                FLAdManager.log.warn("using un-safely-cropped asset, because we couldn't find a safe one to display: %s %s %s", containerWidth, containerHeight, this);
                assetToShow = unsafeAsset;
            }
        }
        return assetToShow;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    // an ad expires ten minutes after its time was set
    public boolean isExpired(long now) {
        // A time of 0, the unset value, keeps the ad from ever expiring; now must come from the
        // same clock as the value passed to setTime.
        return time > 0L && now - time >= 600000L;
    }

    /**
     * One creative image with its pixel size, a safe_zone margin that may be cropped away on each
     * side, optional hot spots and a runtime drawable.
     */
    public static class Asset extends JsonSerializable {
        public String url;

        public int width;
        public int height;
        public int safe_zone;

        // the following will be non-null if we're provided a hot spot list for this asset
        public List<HotSpot> hot_spots;
        public String dfp_asset_id;

        public boolean allowLetterbox;

        // only valid at runtime
        public transient Drawable drawable;

        /**
         * Returns the same cover scale that getBestAssetToDisplay computes, for use with
         * getHotspotScreenRectF.
         */
        public float getScaleFactor(int containerWidth, int containerHeight) {
            float scaleFactor;
            float assetAspectRatio = width * 1f / height;
            float containerAspectRatio = containerWidth * 1f / containerHeight;
            if (assetAspectRatio > containerAspectRatio) {
                scaleFactor = containerHeight * 1f / height;
            } else {
                scaleFactor = containerWidth * 1f / width;
            }
            return scaleFactor;
        }

        /**
         * Maps a hot spot from asset pixels to container pixels, assuming the scaled asset is
         * centered in the container and spot.x/y is the spot's top-left corner. Example: width
         * 800, spot.x 400, scale 1.25 and container width 1000 give left = (400 - 400) * 1.25 +
         * 500 = 500.
         */
        public RectF getHotspotScreenRectF(HotSpot spot, float scaleFactor, int containerWidth, int containerHeight) {
            float left = (spot.x - (width / 2f)) * scaleFactor + containerWidth / 2f;
            float top = (spot.y - (height / 2f)) * scaleFactor + containerHeight / 2f;
            float right = left + spot.width * scaleFactor;
            float bottom = top + spot.height * scaleFactor;
            return new RectF(left, top, right, bottom);
        }


        /**
         * The safe zone is a per-side margin in asset pixels, so it is scaled and then doubled to
         * cover both sides. Example: scale 1.25 with 500 px of excess height needs a safe_zone of
         * at least 200, since 2 * 1.25 * 200 = 500. A negative excess, where the scaled asset is
         * smaller than the container, always passes.
         */
        boolean isSafeToCrop(int containerWidth, int containerHeight, float scaleFactor) {
            float safeZone = 2f * (scaleFactor * safe_zone);
            float excessWidth = width * scaleFactor - containerWidth;
            float excessHeight = height * scaleFactor - containerHeight;
            return excessWidth <= safeZone && excessHeight <= safeZone;
        }

        /**
         * Either a URL to load or an already loaded drawable counts.
         */
        public boolean hasImage() {
            return !TextUtils.isEmpty(url) || drawable != null;
        }

    }
    /**
     * Video playback tracking values per quartile, plus duration and loops, made Parcelable so
     * they can travel in a Parcel.
     */
    public static class MetricValues extends JsonSerializable implements Parcelable {
        public String playback_percent_0;
        public String playback_percent_25;
        public String playback_percent_50;
        public String playback_percent_75;
        public String playback_percent_100;
        public String playback_duration;
        public String loops;

        /**
         * Accepts a percentage (0, 25, 50, 75, 100) or a quartile index (1 to 4); 0 serves both.
         * Example: 2 and 50 both return playback_percent_50, and any other position throws.
         */
        public String getImpressionForPosition(int position) {
            switch (position) {
                case 0:
                    return playback_percent_0;
                case 25:
                case 1:
                    return playback_percent_25;
                case 50:
                case 2:
                    return playback_percent_50;
                case 75:
                case 3:
                    return playback_percent_75;
                case 100:
                case 4:
                    return playback_percent_100;
            }
            throw new RuntimeException("Unsupported playback_percent");
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in MetricValues(Parcel), or fields will
            // come back swapped.
            dest.writeString(this.playback_percent_0);
            dest.writeString(this.playback_percent_25);
            dest.writeString(this.playback_percent_50);
            dest.writeString(this.playback_percent_75);
            dest.writeString(this.playback_percent_100);
            dest.writeString(this.playback_duration);
            dest.writeString(this.loops);
        }

        public MetricValues() {
        }

        MetricValues(Parcel in) {
            this.playback_percent_0 = in.readString();
            this.playback_percent_25 = in.readString();
            this.playback_percent_50 = in.readString();
            this.playback_percent_75 = in.readString();
            this.playback_percent_100 = in.readString();
            this.playback_duration = in.readString();
            this.loops = in.readString();
        }

        /**
         * Parcelable requires this static CREATOR to rebuild instances from a Parcel.
         */
        public static final Parcelable.Creator<MetricValues> CREATOR = new Parcelable.Creator<MetricValues>() {
            @Override
            public MetricValues createFromParcel(Parcel source) {
                return new MetricValues(source);
            }

            @Override
            public MetricValues[] newArray(int size) {
                return new MetricValues[size];
            }
        };
    }
    public static class VideoInfo extends JsonSerializable {
        public MetricValues metric_values;
        public String url;
        public String clickValue;
        public boolean vertical;
        public List<String> clickTrackingUrls;
    }

    public static class ButtonInfo extends JsonSerializable {
        public boolean disable_gradient;
        public List<Button> buttons;
    }

    public static class Button extends JsonSerializable {
        public String icon_url;
        public String text;
        /**
         * Defaults to black unless the parsed data supplies a color.
         */
        public String color = "#000000";
        public String click_url;
        public boolean video_supported;
        public String click_value;

        /**
         *
         * @return color value as an int
         */
        public int getColor() {
            // Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
            return Color.parseColor(color);
        }
    }

    /**
     * x and y are the spot's top-left corner in asset pixels, as getHotspotScreenRectF reads them.
     */
    public static class HotSpot extends JsonSerializable {
        public String id;
        public int x;
        public int y;
        public int width;
        public int height;
        public String click_url;
        public String click_url_browser_safe;
        public List<String> click_tracking_urls;
        public String click_value;
        public boolean video_supported; // does this hotspot support/show video ads?
    }
}
