/*
 * Wraps a service in a WeakReference, so the binder does not keep the service reachable. Callers
 * read serviceRef.get() and must handle null.
 */
package com.mivorio.dev137436.app381280;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process; it holds its service weakly, so a client may find the
 * reference cleared once the service is gone.
 */
public class LocalBinder<T> extends Binder {
  public final WeakReference<T> serviceRef;

  public LocalBinder(T service) {
    serviceRef = new WeakReference<T>(service);
  }
}
