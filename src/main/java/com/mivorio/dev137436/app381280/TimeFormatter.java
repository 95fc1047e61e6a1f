/*
 * Static formatters for play positions and byte counts shown in the user interface.
 */
package com.mivorio.dev137436.app381280;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times and download sizes for display.
 */
public final class TimeFormatter {
  private TimeFormatter() {
  }

  /** Milliseconds as m:ss, or h:mm:ss from one hour on; 0 gives "0:00". */
  public static String formatMillis(int millis) {
    // Integer division drops the remainder, so 1999 ms shows as "0:01".
    return formatSeconds(millis / 1000);
  }

  public static String formatSeconds(int seconds) {
    int hours = seconds / 3600;
    // Minutes wrap at the hour: 3725 s gives 1 h, 62 % 60 = 2 min and 5 s, so "1:02:05"; 125 s
    // gives "2:05".
    int minutes = seconds / 60 % 60;
    int secs = seconds % 60;
    if (hours > 0) {
      // Locale.US keeps the digits ASCII whatever the device language.
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
    }
    return String.format(Locale.US, "%d:%02d", minutes, secs);
  }

  /** Fills format's two %s with the received and the total size, e.g. "1.2 MB", "5.0 MB". */
  public static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
    return String.format(format, Formatter.formatShortFileSize(context, bytes),
        Formatter.formatShortFileSize(context, totalBytes));
  }

  /** Fills format's %s with the received size. */
  public static String formatByteCount(Context context, long bytes, String format) {
    return String.format(format, Formatter.formatShortFileSize(context, bytes));
  }

  /** A byte count in KiB, so that sizes beyond the int range fit a progress bar. */
  public static int toProgressValue(long bytes) {
    // Truncates to whole KiB: 3,000,000 bytes give 2929.
    return (int) (bytes / 1024);
  }
}
