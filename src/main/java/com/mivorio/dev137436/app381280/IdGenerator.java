/*
 * Starts an atomic counter at the current epoch second, masked to 30 bits, and increments it on
 * each call, so calls from any thread get distinct ids.
 */
package com.mivorio.dev137436.app381280;

import android.text.format.DateUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ from every id handed out before, e.g. PendingIntent request codes.
 * The count starts from the clock, so a restarted process does not reuse the ids of the last one.
 */
public final class IdGenerator {
  private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS & 0x3fffffff));

  private IdGenerator() {
  }

  public static int nextId() {
    return nextId.getAndIncrement();
  }
}
