/*
 * Sets up process-wide state when the app starts. It counts started activities to report
 * foreground and background transitions to VisibilityHandler, and stores the application context
 * and resources in static fields. It calls AppInitializer and AdLoader, configures the rating
 * prompt, and keeps the prompt's install date and launch count in shared preferences. The static
 * context is set only once onCreate runs, so getAppContext returns null before that.
 */
package com.mivorio.dev137436.app381280;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

import java.util.Date;

public class MivorioApplication extends AirBopApplication {

    private static Resources resources;
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    public static ForegroundListener foregroundListener;

    /**
     * This counts activities between onStart and onStop. When one activity opens another, the new
     * one starts before the old one stops, so the count stays above zero and no background event
     * fires in between.
     */
    public int startedActivityCount = 0;

    static void notifyForegroundChanged(boolean isInForeground) {
        if (isInForeground) {
            VisibilityHandler.onEnterForeground();
        } else {
            VisibilityHandler.onEnterBackground(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed right after the base context is attached and before classes
        // from secondary dex files are loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener is a public static field, so replacing or nulling it changes or silences
        // every foreground report.
        foregroundListener = MivorioApplication::notifyForegroundChanged;

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                if (startedActivityCount == 1 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                if (startedActivityCount == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

        });

        resources = getResources();
        appContext = getApplicationContext();

        AppInitializer.initialize();

        AdLoader.initialize(this);

        // Initialize Rate
        AppRate.with(this).setInstallDays(1).setLaunchTimes(0).setRemindInterval(1)
                .setMessage(R.string.rate_popup_text);

        SharedPreferences prefs = getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        // The install date is written only when none is stored (0), so the time of the first
        // launch is kept.
        if (prefs.getLong("android_rate_install_date", 0) == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("android_rate_install_date", (new Date()).getTime());
            editor.apply();
        }
        // Each process start counts as one launch, e.g. a stored 4 becomes 5.
        int launchTimes = prefs.getInt("android_rate_launch_times", 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();

    }
}
