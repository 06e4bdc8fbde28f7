/*
 * Formats a reading's time as relative text, followed by the exact clock time in parentheses.
 */
package cz.quabevel.util;

import android.content.Context;
import android.text.format.DateUtils;

import cz.quabevel.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

    public static String formatTimestamp(Context context, Date date) {
        long timeMillis = date.getTime();
        long currentTimeMillis = System.currentTimeMillis();
        long delta = currentTimeMillis - timeMillis;
        String timeSuffix = " (" + new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(date) + ")";
        // Anything under one minute old shows the just-now string instead of a relative span, and
        // this includes a time in the future, whose delta is negative.
        if (delta < DateUtils.MINUTE_IN_MILLIS) {
            return context.getString(R.string.time_just_now) + timeSuffix;
        } else {
            return DateUtils.getRelativeTimeSpanString(timeMillis).toString() + timeSuffix;
        }
    }

}
