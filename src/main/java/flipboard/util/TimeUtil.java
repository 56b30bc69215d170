/*
 * Turns timestamps in epoch milliseconds into text describing how long ago something happened,
 * measured against the current clock. formatRelativeTime and formatSmartTimestamp split by elapsed
 * minutes and hours and by calendar-day difference in the local offset. formatRecentTimestamp
 * picks between those two by age, and the other methods are thin wrappers.
 */
package flipboard.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import flipboard.app.R;
import flipboard.toolbox.Format;

public class TimeUtil {
    public static CharSequence formatDate(Context context, long timestamp) {
        return DateUtils.formatDateTime(context, timestamp, 20);
    }

    public static CharSequence formatElapsed(long elapsedSeconds) {
        return DateUtils.formatElapsedTime(elapsedSeconds);
    }

    public static CharSequence formatTimeAgo(Context context, long timestamp) {
        return formatRelativeTime(context, timestamp, false);
    }

    public static CharSequence formatTimeAgo(Context context, long timestamp, boolean withCount) {
        return formatRelativeTime(context, timestamp, withCount);
    }

    public static CharSequence formatTime(Context context, long timestamp, boolean withCount) {
        return formatRelativeTime(context, timestamp, withCount);
    }

    public static CharSequence formatRelativeTime(Context context, long timestamp) {
        return formatRelativeTime(context, timestamp, false);
    }

    /**
     * withCount picks the string set: counted ago-formats for every slot, or plain formats plus
     * fixed phrases for the singular slots 3 to 5. Example: a stamp 3 hours old gives minutes 180
     * and hours 3, so ids[1] is formatted with 3.
     */
    public static CharSequence formatRelativeTime(Context context, long timestamp, boolean withCount) {
        String text;
        int[] ids = {R.string.n_minutes_ago_format, R.string.n_hours_ago_format, R.string.n_days_ago_format, R.string.n_minutes_ago_format, R.string.n_hours_ago_format, R.string.n_days_ago_format};
        int[] plainIds = {R.string.n_minutes_format, R.string.n_hours_format, R.string.n_days_format, R.string.time_a_minute_ago, R.string.time_an_hour_ago, R.string.time_yesterday};
        if (!withCount) {
            ids = plainIds;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // A timestamp in the future gives a negative elapsed, which falls into the first branch.
        long elapsed = currentTimeMillis - timestamp;
        long minutes = elapsed / 60000;
        long hours = elapsed / 3600000;
        Time time = new Time();
        time.set(timestamp);
        Time now = new Time();
        now.set(currentTimeMillis);
        // days counts calendar-date changes, not 24-hour spans: 11pm yesterday to 1am today is 1
        // day even though only 2 hours passed.
        int julianDay = Time.getJulianDay(timestamp, time.gmtoff);
        long days = Time.getJulianDay(currentTimeMillis, now.gmtoff) - ((long) julianDay);
        // Up to and including one minute uses the single-minute slot; with counts, the number 1 is
        // filled in.
        if (minutes <= 1) {
            text = context.getString(ids[3]);
            if (withCount) {
                text = Format.format(text, 1);
            }
        } else if (hours < 1) {
            text = Format.format(context.getString(ids[0]), Long.valueOf(minutes));
        } else if (hours < 24) {
            if (hours == 1) {
                text = context.getString(ids[4]);
                if (withCount) {
                    text = Format.format(text, Long.valueOf(hours));
                }
            } else {
                text = Format.format(context.getString(ids[1]), Long.valueOf(hours));
            }
        } else if (days == 1) {
            text = context.getString(ids[5]);
            if (withCount) {
                text = Format.format(text, Long.valueOf(days));
            }
        } else {
            text = Format.format(context.getString(ids[2]), Long.valueOf(days));
        }
        return text;
    }

    /**
     * Gives shorter labels. Under five minutes is just now, under an hour counts minutes, and an
     * hour or more on the same date counts hours. The previous date says yesterday. Older stamps
     * are formatted as dates, with the format chosen by whether they are under a week, under a
     * year or older.
     */
    public static CharSequence formatSmartTimestamp(Context context, long timestamp) {
        long currentTimeMillis = System.currentTimeMillis();
        long elapsed = currentTimeMillis - timestamp;
        long minutes = elapsed / 60000;
        long hours = elapsed / 3600000;
        Time time = new Time();
        time.set(timestamp);
        Time now = new Time();
        now.set(currentTimeMillis);
        int julianDay = Time.getJulianDay(timestamp, time.gmtoff);
        long days = Time.getJulianDay(currentTimeMillis, now.gmtoff) - ((long) julianDay);
        if (elapsed < 300000) {
            return context.getString(R.string.time_just_now);
        } else if (minutes >= 60) {
            return days == 0 ? hours == 1 ? context.getString(R.string.time_1_hour_ago) : Format.format(context.getString(R.string.n_hours_ago_short_format), Long.valueOf(hours)) : days == 1 ? context.getString(R.string.time_yesterday_short) : days < 7 ? DateUtils.formatDateTime(context, timestamp, 2) : days < 365 ? DateUtils.formatDateTime(context, timestamp, 65544) : DateUtils.formatDateTime(context, timestamp, 65536);
        } else if (minutes == 1) {
            return context.getString(R.string.time_1_minute_ago);
        } else {
            return Format.format(context.getString(R.string.n_minutes_ago_short_format), Long.valueOf(minutes));
        }
    }

    public static CharSequence formatRecentTimestamp(Context context, long timestamp) {
        long currentTimeMillis = System.currentTimeMillis();
        Time time = new Time();
        time.set(timestamp);
        Time now = new Time();
        now.set(currentTimeMillis);
        // Within five calendar days the counted relative form is used; older stamps get the smart
        // form, which then shows a date.
        return Time.getJulianDay(currentTimeMillis, now.gmtoff) - ((long) Time.getJulianDay(timestamp, time.gmtoff)) <= 5 ? formatRelativeTime(context, timestamp, true) : formatSmartTimestamp(context, timestamp);
    }
}
