/*
 * Shared screen setup and up navigation for every screen. onCreate applies an optional theme
 * before super.onCreate, asks the subclass for its layout, installs the toolbar as the action bar
 * when enabled, and decides whether to show the up arrow. onOptionsItemSelected handles that
 * arrow, relying on ThemeHelper to resolve the first entry of getParentClassNamesArray to a
 * declared activity class. Coming back to a stopped screen triggers onDelayedAdLoad through
 * onRestart.
 */
package com.mivorio.dev137436.app381280;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hotchemi.android.rate.AppRate;

/**
 * Base of every screen: sets the theme passed in the "ThemeResourceId" extra, the content view
 * through the no-arg setContentView hook, the toolbar and the up button, and shows the rate prompt
 * that MivorioApplication configures.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Up navigation between the app's main screens: the first class of a screen's parent list is
     * the home screen, and the other screens of the list go up to it.
     */
    public static class ThemeHelper {

        /** The home screen of activity, or null when it is the home screen or is not declared. */
        Class<?> getParentClass(MivorioActivity activity) {
            // Only the first name counts, and it is relative to the application package name:
            // package p with names {"MainActivity", ...} gives p.MainActivity.
            String[] names = activity.getParentClassNamesArray();
            if (names == null || names.length == 0) {
                return null;
            }
            String name = activity.getPackageName() + "." + names[0];
            // Returning null for the screen itself keeps the home screen from restarting itself on
            // up. The resolveActivity check keeps up from starting a class the manifest does not
            // declare.
            if (name.equals(activity.getClass().getName())
                    || activity.getPackageManager().resolveActivity(new Intent().setClassName(activity, name), 0) == null) {
                return null;
            }
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }

        /** style names the navigation style of the theme; the screens pass "material". */
        public boolean isParentReachable(MivorioActivity activity, String style) {
            return getParentClass(activity) != null;
        }
    }

    private final ThemeHelper themeHelper = new ThemeHelper();
    private Toolbar toolbar;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /** Calls setContentView(int) with the screen's layout. */
    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Colors taken from the toolbar image; -1 means none was found. */
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
    }

    /** Loads the ads again when the screen comes back; subclasses call super first. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and before the layout is inflated, or the
        // views are built with the manifest theme. A value of 0 means there is no extra and keeps
        // that theme.
        int themeId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeId != 0) {
            setTheme(themeId);
        }
        super.onCreate(savedInstanceState);
        setContentView();

        // The layout must contain R.id.toolbar. Without it, setSupportActionBar is skipped and
        // getSupportActionBar below gives whatever action bar the window theme provides.
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable()
                    || getIntent().getBooleanExtra("HomeAsUp", false));
        }

        AppRate.showRateDialogIfMeetsConditions(this);
    }

    public void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Helper for subclasses that inflate their own menu: the result is true only when both the
     * base menu creation and the caller's result are true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result) {
        return super.onCreateOptionsMenu(menu) && result;
    }

    /** Up goes to the home screen when it is reachable, otherwise back to the previous screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = isDetailActivity() || !isParentReachable() ? null : themeHelper.getParentClass(this);
            if (parent != null) {
                // CLEAR_TOP reuses an existing home instance in the task and removes the screens
                // above it, so pressing up repeatedly does not stack new copies of the home
                // screen.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // finish runs in both branches, so this screen never stays in the task under the home
            // screen it started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only when a stopped screen comes back, never on the first start, so this
        // does not double the ads that are loaded at creation.
        onDelayedAdLoad();
    }
}
