/*
 * Holds the base properties sent with each usage event, filled from a UsageManager, the Android
 * build and the default locale. The constructor fills everything once. init refreshes only the
 * per-event values, so a recycled UsageEvent can reuse this object without rebuilding the device
 * fields.
 */
package flipboard.toolbox.usage;

import android.os.Build;

import java.util.Locale;

/**
 * 基础属性Group
 */
public class Properties {
    public String unique_id;
    public String os;
    public String os_version;
    public String device_version;
    public String variant;
    public String device_model;
    public String session_id;
    public String network;
    public String app_version;
    public String locale;
    public String lang;
    public int time_offset;
    public int uid;
    public long time;
    public String appmode;
    public String ab_tests;
    public String oem_preload;
    public String user_content_guide;
    public String carrier;

    @Deprecated
    private Properties() {

    }

    /**
     * Runs init first, then sets os, the device fields and variant. init never touches these, so
     * later init calls keep them. variant stays null unless isChina() is true. device_model takes
     * the manufacturer and device_version the model.
     */
    public Properties(UsageManager usageManager) {
        init(usageManager);
        os = "android";
        os_version = Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT;
        device_model = Build.MANUFACTURER;
        device_version = Build.MODEL;
        if (usageManager.isChina()) {
            variant = "china";
        }
    }

    public void init(UsageManager usageManager) {
        app_version = usageManager.getVersion();
        unique_id = usageManager.getUdid();
        session_id = usageManager.getSessionId();
        uid = usageManager.getUserId();
        time = System.currentTimeMillis();
        time_offset = usageManager.getUtcOffsetMinutes();
        appmode = usageManager.getAppMode();
        // The default locale is read on every init, so a locale change shows up in the next event.
        // For example, Locale.US gives locale "en_US" and lang "en".
        Locale locale = Locale.getDefault();
        this.locale = locale.toString();
        lang = locale.getLanguage();
        ab_tests = usageManager.getRunningExperiments();
        oem_preload = usageManager.getActivatedVersion();
        user_content_guide = usageManager.getContentGuideEdition();
        carrier = usageManager.getNetworkOperatorName();
        network = usageManager.getNetwork();
    }
}
