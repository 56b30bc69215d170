/*
 * Starts the right player activity for a video feed item or a video ad, and classifies items by
 * how they would be played. playVideo sends YouTube items to the YouTube player when YouTubeHelper
 * reports it available, and everything else to VideoActivity through an flvideo URI. getVideoType
 * and getVideoTypeName label the playback path from the embed HTML, H264 URL and YouTube status.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.VideoActivity;
import flipboard.activities.VideoAdActivity;
import flipboard.activities.YouTubePlayerActivity;
import flipboard.app.R;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.service.Section;

public class VideoUtil {

    /**
     * Passes the ad's URL, impression metrics and orientation to VideoAdActivity; the section id
     * is added only when a section is given.
     */
    public static void openVideoAd(Context context, Ad.VideoInfo video, Section section) {
        Intent intent = new Intent(context, VideoAdActivity.class);
        intent.putExtra("url", video.url);
        intent.putExtra("impressionValues", video.metric_values);
        intent.putExtra("extra_is_portrait", video.vertical);
        if (section != null) {
            intent.putExtra("extra_section_id", section.tocSection.getRemoteid());
        }
        context.startActivity(intent);
    }

    public static void playVideo(Activity context, Section section, FeedItem feedItem, boolean openSection) {
        // The YouTube path needs context to be a FlipboardActivity, since it is cast below.
        if (YouTubeHelper.isAvailable() && feedItem.getService().equals("youtube")) {
            // Get the video id out of the url
            String videoId = null;
            // The video site URL is preferred over the source URL, and the id is the v query
            // parameter of that URL.
            String videoUrl = feedItem.getVideoSiteURL() != null ? feedItem.getVideoSiteURL() : feedItem.getSourceURL();
            Uri uri = Uri.parse(videoUrl);
            videoId = uri.getQueryParameter("v");

            Intent intent = new Intent(context, YouTubePlayerActivity.class);
            intent.putExtra("youtube_video_id", videoId);
            intent.putExtra("extra_current_item", feedItem.getIdString());
            intent.putExtra("fromSection", openSection);
            intent.putExtra("extra_current_item", feedItem.getId());
            if (section != null) {
                intent.putExtra("sid", section.tocSection.getRemoteid());
            }
            FlipboardActivity activity = (FlipboardActivity) context;
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in_fast, 0);
        } else {
            Log log = Log.getLog("usage");

            String sourceUrl = feedItem.getVideoSiteURL() != null ? feedItem.getVideoSiteURL() : feedItem.getSourceURL();


            // A player-style Vimeo URL is rewritten to the plain page form. The text after video/,
            // cut at any question mark, becomes the id appended to the vimeo.com address.
            if (sourceUrl.contains("player.vimeo.com")) {
                log.debug("VideoItemView onClick vimeo ");
                int pos = sourceUrl.indexOf("video/");

                if (pos != -1) {
                    String videoId = sourceUrl.substring(pos + "video/".length());
                    int question = videoId.indexOf('?');
                    if (question != -1) {
                        videoId = videoId.substring(0, question);
                    }
                    sourceUrl = "http://vimeo.com/" + videoId;
                }
            }
            String type = null;
            // h264 is chosen when an H264 URL exists or the URL ends in .mp4. The H264 URL, when
            // present, is the one encoded into the flvideo URI.
            if (feedItem.getH264URL() != null || sourceUrl.endsWith(".mp4")) {
                type = "h264";
            } else {
                type = "video";
            }
            log.debug("VideoItemView onClick h264 ");

            String urlIntent = "flvideo://" + type + "?url=" + Uri.encode(feedItem.getH264URL() != null ? feedItem.getH264URL() : sourceUrl);
            final Uri videoUri = Uri.parse(urlIntent);
            log.debug("VideoItemView startActivity");
            final Intent videoIntent = new Intent(context, VideoActivity.class);
            videoIntent.putExtra("uri", videoUri);
            videoIntent.putExtra("extra_current_item", feedItem.getId());
            if (section != null) {
                videoIntent.putExtra("sid", section.tocSection.getRemoteid());
            }
            // Embed HTML is passed only when there is no H264 URL.
            if (feedItem.getVideoEmbedHTML() != null && feedItem.getH264URL() == null) {
                videoIntent.putExtra("videoEmbedHTML", feedItem.getVideoEmbedHTML());
            }
            final String html = feedItem.getVideoEmbedHTML();
            // Looping is requested when the embed HTML has a video tag with a whitespace-delimited
            // loop attribute.
            final boolean hasLoopAttribute = html != null && html.matches(".*<video.*\\s+loop\\s*.*>.*");
            if (hasLoopAttribute) {
                videoIntent.putExtra("should_loop", true);
            }
            videoIntent.putExtra("fromSection", openSection);
            // Started for a result with request code 101, so the caller's onActivityResult sees
            // that code.
            context.startActivityForResult(videoIntent, 101);
        }
    }

    public enum VideoType {
        EMBEDDED_WEBVIEW,
        NATIVE,
        YOUTUBE_API,
        YOUTUBE_APP,
        YOUTUBE_WEBVIEW,
        WEBVIEW
    }

    /**
     * Order matters: embed HTML wins over a native H264 stream. YouTube URLs are then split by
     * YouTubeHelper.getStatus (1 app, 2 API, anything else webview), and all other items play in a
     * webview.
     */
    public static VideoType getVideoType(FeedItem feedItem) {
        String sourceUrl = feedItem.getVideoSiteURL() != null ? feedItem.getVideoSiteURL() : feedItem.getSourceURL();
        String type = null;
        if (feedItem.getH264URL() != null || sourceUrl.endsWith(".mp4")) {
            type = "h264";
        } else {
            type = "video";
        }
        if (feedItem.getVideoEmbedHTML() != null) {
            return VideoType.EMBEDDED_WEBVIEW;
        } else if ("h264".equals(type)) {
            return VideoType.NATIVE;
        } else if (sourceUrl.contains("youtube.com")) {
            int status = YouTubeHelper.getStatus();
            if (status == 1) {
                return VideoType.YOUTUBE_APP;
            } else if (status == 2) {
                return VideoType.YOUTUBE_API;
            } else {
                return VideoType.YOUTUBE_WEBVIEW;
            }
        } else {
            return VideoType.WEBVIEW;
        }
    }

    /**
     * Maps each of the six types to a fixed string name; "unknown" remains only if no case
     * matches.
     */
    public static String getVideoTypeName(VideoType videoType) {
        String ret = "unknown";
        switch (videoType) {
            case EMBEDDED_WEBVIEW:
                ret = "embedded_webview";
                break;
            case NATIVE:
                ret = "native";
                break;
            case YOUTUBE_API:
                ret = "youtubeApi";
                break;
            case YOUTUBE_APP:
                ret = "youtubeApp";
                break;
            case YOUTUBE_WEBVIEW:
                ret = "youtubeWebview";
                break;
            case WEBVIEW:
                ret = "webview";
                break;
        }
        return ret;
    }
}
