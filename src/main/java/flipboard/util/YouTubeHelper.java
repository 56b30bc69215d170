package flipboard.util;

import android.content.pm.PackageManager;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import flipboard.app.FlipboardApplication;

public class YouTubeHelper {
    public static final Log log = Log.getLog("youtube");

    private static final String KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";
    /**
     * -1 means not yet checked. checkStatus replaces it once with 0, 1 or 2, and that value is
     * then kept for the life of the process.
     */
    private static int status = -1;

    /**
     * @return True if the YouTube api service can be used, false otherwise.
     */
    public static boolean isAvailable() {
        checkStatus();
        return status == 2;
    }

    /**
     * 0: YouTube is not available
     * 1: YouTube app may work but the library isn't available
     * 2: YouTube api is likely to work
     * @return The status of the api, one of 0..2
     */
    public static int getStatus() {
        checkStatus();
        return status;
    }

    private static void checkStatus() {
        if (status == -1) {
            YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(FlipboardApplication.instance);
            if (result.equals(YouTubeInitializationResult.SUCCESS)) {
                status = 2;
            } else {
                PackageManager pm = FlipboardApplication.instance.getPackageManager();
                try {
                    // Only whether the package is installed matters here. The lookup throws
                    // NameNotFoundException when it is absent, which maps to 0.
                    pm.getPackageInfo("com.google.android.youtube", 1);
                    status = 1;
                } catch (PackageManager.NameNotFoundException e) {
                    status = 0;
                }
            }
        }
    }

    public static YouTubePlayerSupportFragment createPlayerFragment(YouTubePlayer.OnInitializedListener listener) {
        YouTubePlayerSupportFragment fragment = YouTubePlayerSupportFragment.newInstance();
        // The listener is registered before the fragment is returned.
        fragment.initialize(KEY, listener);
        return fragment;
    }
}
