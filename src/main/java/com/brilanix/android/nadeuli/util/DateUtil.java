/*
 * Parses UTC timestamp strings in three fixed formats into epoch milliseconds. It picks the format
 * by string length alone and returns 0 when parsing fails. The formatters are shared statics, so
 * each parse locks on the one it uses.
 */
package com.brilanix.android.nadeuli.util;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateUtil {

    public static final SimpleDateFormat isoSecondsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    private static final SimpleDateFormat isoMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private static final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);

    static {
        // All three patterns contain a literal Z or UTC instead of a zone field, so the zone has
        // to be set here; otherwise the text would be read in the device's local zone.
        final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        isoSecondsFormat.setTimeZone(utcTimeZone);
        isoMillisFormat.setTimeZone(utcTimeZone);
        utcFormat.setTimeZone(utcTimeZone);
    }

    /**
     * Parses the supported dateTime formats
     *
     * @param dateTime the coded dateTime
     * @return the Unix time in milliseconds since January 1, 1970 [UTC] or
     * <code>0L</code> if not parsed
     */
    public static long parseDateTime(String dateTime) {
        // The same 0 is returned for null input, unknown lengths and unparsable text.
        long accuracyTime = 0L;         // milli accuracy
        try {
            if (dateTime == null) {
                throw new ParseException("Unable to parse dateTime null of length ", 0);
            }
            final DateFormat fmt;
            final int lenOfDateTime = dateTime.length();
            // Length only chooses the pattern. For example, "2016-06-02T21:24:13Z" has 20
            // characters and goes to isoSecondsFormat, while a 20-character string in some other
            // layout then fails inside parse.
            switch (lenOfDateTime) {
                case 20: // ISO8601 typically 2016-06-02T21:24:13Z
                    fmt = isoSecondsFormat;
                    break;
                case 23: // UTC typically 2017-09-26 14:00:43 UTC
                    fmt = utcFormat;
                    break;
                case 24: // ISO8601 typically 2016-06-02T21:24:13.483Z
                    fmt = isoMillisFormat;
                    break;
                default:
                    throw new ParseException("Unable to parse dateTime " +
                            dateTime + " of length " + lenOfDateTime, 0);
            }
            synchronized (fmt) { // SimpleDateFormat is not guaranteed thread-safe
                Date accuracy = fmt.parse(dateTime);
                if (accuracy != null) accuracyTime = accuracy.getTime();
            }
        } catch (ParseException e) {
            Log.w("DateUtil", "Failed to parse a time-date", e);
        }
        return accuracyTime;
    }

}
