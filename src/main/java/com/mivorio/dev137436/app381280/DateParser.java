/*
 * Parses feed date text by trying a fixed list of strict US-locale patterns, after rewriting ISO
 * 8601 fractions and offsets. It also formats dates for storage and display. parse builds a new
 * SimpleDateFormat for each pattern on each call, so no formatter is shared between threads. The
 * text from formatNow is what FeedContract stores as last_update.
 */
package com.mivorio.dev137436.app381280;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Reads the dates of feeds and tags, and writes the app's own timestamps. */
public final class DateParser {

    /** RFC 822 forms, then ISO 8601 forms after normalize; the first that reads the whole text wins. */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z", "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm z",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd", "yyyy-MM", "yyyy"
    };

    private static final String NOW_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    private DateParser() {
    }

    /** Returns null when text is null or no pattern reads all of it. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String value = normalize(text.trim());
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict mode rejects out-of-range fields, such as month 13, instead of rolling them
            // over into the next year.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // A pattern that reads only a prefix fails this check. For example, yyyy-MM-dd stops
            // partway through a full ISO timestamp, so the longer patterns listed earlier win.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }

    /** ISO 8601 to what the patterns read: no fraction of a second, "Z" and "+hh:mm" as "+hhmm". */
    private static String normalize(String text) {
        // Only text that starts with a date followed by T is rewritten, so RFC 822 text passes
        // through unchanged.
        if (!text.matches("\\d{4}-\\d\\d-\\d\\dT.*")) {
            return text;
        }
        // Example: ".250" after the seconds is dropped and a final "+05:30" becomes "+0530". A
        // final Z becomes "+0000", which the Z patterns can read.
        return text.replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)[.,]\\d+", "$1").replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
    }

    /** The current time in UTC, in a fixed-width form whose text order is time order. */
    public static String formatNow() {
        SimpleDateFormat format = new SimpleDateFormat(NOW_PATTERN, Locale.US);
        // Formatting in UTC keeps stored values comparable across device time zones.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** For example "5 min. ago" or "in 2 hr.". */
    public static String formatRelative(Date date, Date now) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }
}
