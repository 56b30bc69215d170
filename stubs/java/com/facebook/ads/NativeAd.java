// Stand-in for com.facebook.android:audience-network-sdk (no registry here serves it). No ad network is
// reached: loadAd() serves no ad (the listener hears AdError.NO_FILL) unless a caller gave this ad its
// content with fill() first, in which case it loads that content.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAd implements Ad {

    /** An image of the ad. */
    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private final Context context;
    private final String placementId;
    private AdListener adListener;
    private boolean loaded;
    private String id;
    private String adTitle;
    private String adBody;
    private String adSocialContext;
    private String adCallToAction;
    private Image adCoverImage;

    public NativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /** Gives this ad its content, as an ad network would on a fill. */
    public void fill(String id, String title, String body, String socialContext, String callToAction, Image coverImage) {
        this.id = id;
        this.adTitle = title;
        this.adBody = body;
        this.adSocialContext = socialContext;
        this.adCallToAction = callToAction;
        this.adCoverImage = coverImage;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = id != null;
                if (adListener == null) {
                    return;
                }
                if (loaded) {
                    adListener.onAdLoaded(NativeAd.this);
                } else {
                    adListener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getId() {
        return id;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdBody() {
        return adBody;
    }

    public String getAdSocialContext() {
        return adSocialContext;
    }

    public String getAdCallToAction() {
        return adCallToAction;
    }

    public Image getAdCoverImage() {
        return adCoverImage;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void destroy() {
        adListener = null;
        loaded = false;
    }
}
