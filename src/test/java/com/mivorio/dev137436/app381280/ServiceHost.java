/*
 * A test helper that drives Robolectric's queue of started-service intents by hand. Bound services
 * get one controller per class, created once in bind, and each started intent for such a class
 * goes to that instance's onStartCommand. A started class that is not bound gets its own
 * controller in running, which is reused until it stops itself. bind must be called before the
 * code under test calls bindService, and runStarted only after the starts it should run have been
 * queued.
 */
package com.mivorio.dev137436.app381280;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs services the way the device's host does: a service that is bound is one instance, which
 * bindService connects to and which startService intents reach; every other started service runs
 * until it stops itself, and the starts sent to it meanwhile reach that one instance. Robolectric
 * records each bind as a start too, so intents that are only ever bound are not run as starts.
 */
final class ServiceHost {
  private static final String PREFIX = "com.mivorio.dev137436.app381280.";

  private final Application app;
  private final Map<Class<?>, ServiceController<? extends Service>> bound = new HashMap<>();
  /**
   * Keyed by Intent.FilterComparison, which compares action, data, type, class and categories but
   * not extras, because Intent itself has no equals.
   */
  private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
  private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
  /** The action of each intent run as a start, e.g. "Podcast8876.PlaylistManager.action.LOAD". */
  final List<String> ran = new ArrayList<>();
  /**
   * One counter for all services, so start ids stay distinct across the whole host.
   */
  private int startId;

  ServiceHost(Application app) {
    this.app = app;
  }

  /**
   * The download cache and the player, bound as the podcast screens and the player bind them; the
   * cache first, so the player's own bind to it connects.
   */
  static ServiceHost forScreens(Application app) {
    return new ServiceHost(app)
        .bind(AudioCacheService.class, false, (String) null)
        .bind(AudioCacheService.class, true, PREFIX + "AudioCache.action.START")
        .bind(AudioService.class, false, PREFIX + "audio.action.START")
        .bind(AudioService.class, true, PREFIX + "audio.action.PLAY");
  }

  /** Lets bindService with these actions connect to the one instance of cls. */
  ServiceHost bind(Class<? extends Service> cls, boolean alsoStarted, String... actions) {
    ServiceController<? extends Service> controller = bound.get(cls);
    // One controller per class, so a second bind call for the same class reuses the instance and
    // onCreate runs only once.
    if (controller == null) {
      controller = Robolectric.buildService(cls).create();
      bound.put(cls, controller);
    }
    for (String action : actions) {
      Intent intent = new Intent(action).setComponent(new ComponentName(app, cls));
      // onBind runs here, once per action, and its binder is handed to every later bindService
      // with an equal intent.
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
          controller.get().onBind(intent));
      if (!alsoStarted) {
        bindOnly.add(new Intent.FilterComparison(intent));
      }
    }
    return this;
  }

  <T extends Service> T get(Class<T> cls) {
    // A class that was never passed to bind throws NullPointerException here.
    return cls.cast(bound.get(cls).get());
  }

  /** Runs each service started so far, and those they start, until every one has stopped itself. */
  void runStarted() throws Exception {
    // A wall-clock cap of 30 seconds; the loop normally ends sooner, once no service is running
    // and the queue is empty.
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
      Intent intent;
      while ((intent = nextStarted()) != null) {
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ran.add(String.valueOf(intent.getAction()).replace(PREFIX, ""));
        // Bound instances take priority, so a started intent for a bound class never builds a
        // second instance.
        ServiceController<? extends Service> instance = bound.containsKey(cls) ? bound.get(cls) : running.get(cls);
        if (instance != null) {
          instance.get().onStartCommand(intent, 0, ++startId);
        } else {
          running.put(cls, Robolectric.buildService(cls, intent).create().startCommand(0, ++startId));
        }
      }
      // Only services that called stopSelf are dropped; the rest receive later starts.
      running.values().removeIf(c -> shadowOf(c.get()).isStoppedBySelf());
      settle();
      // The peek may still see a bind-only intent; the next pass discards it in nextStarted.
      if (running.isEmpty() && shadowOf(app).peekNextStartedService() == null) {
        break;
      }
    }
    settle();
  }

  /** Takes the next intent started (not only bound) without running it; null when there is none. */
  Intent nextStarted() {
    Intent intent;
    do {
      intent = shadowOf(app).getNextStartedService();
    } while (intent != null && bindOnly.contains(new Intent.FilterComparison(intent)));
    return intent;
  }

  /** Lets the main looper and the background threads finish their work. */
  static void settle() throws InterruptedException {
    // Ten rounds of idle then a 50 ms sleep, about half a second, give background threads time to
    // post back to the main looper.
    for (int i = 0; i < 10; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }
}
