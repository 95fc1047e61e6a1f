/*
 * Robolectric run that opens every launcher screen of the app and prints what a user would first
 * see. start lists the activities that answer the launcher intent and builds each one through its
 * full creation. It then lets the ServiceHost run the services that creation started. print walks
 * the view tree for RecyclerViews and binds every adapter row to read its text.
 */
package com.mivorio.dev137436.app381280;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host does: Robolectric creates the application, each MAIN/LAUNCHER
 * activity of the manifest is started through its launcher intent, the services it binds and starts
 * run in a ServiceHost, and each screen's title and list rows are printed. StubFileServer serves
 * stubs/www as every plain-http host. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    StubFileServer server = new StubFileServer(new File("stubs/www")).useAsHttpProxy();
    try {
      Application app = RuntimeEnvironment.getApplication();
      ServiceHost host = ServiceHost.forScreens(app);
      // setPackage limits the query to this app's own launcher activities.
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
      for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
        Intent intent = new Intent(launcher).setClassName(app, info.activityInfo.name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() takes the activity through create, start and resume, so it is showing before it
        // is printed.
        Activity activity = Robolectric.buildActivity(
            Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        // Runs the services the screen started, after setup and before printing, so their results
        // can reach the screen first.
        host.runStarted();
        print(activity);
      }
    } finally {
      // Stopped even when a screen fails, so the stub server does not outlive the run.
      server.stop();
    }
  }

  private static void print(Activity activity) {
    System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
    List<RecyclerView> lists = new ArrayList<>();
    findLists(activity.getWindow().getDecorView(), lists);
    for (RecyclerView list : lists) {
      RecyclerView.Adapter adapter = list.getAdapter();
      for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
        // Each row gets a fresh holder outside of layout, so every item prints, not only those the
        // list has laid out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        List<String> texts = new ArrayList<>();
        findTexts(holder.itemView, texts);
        System.out.println("  - " + String.join(" | ", texts));
      }
    }
  }

  private static void findLists(View view, List<RecyclerView> lists) {
    // A RecyclerView's children are not searched; its rows are read through the adapter instead,
    // so no row prints twice.
    if (view instanceof RecyclerView) {
      lists.add((RecyclerView) view);
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        findLists(((ViewGroup) view).getChildAt(i), lists);
      }
    }
  }

  private static void findTexts(View view, List<String> texts) {
    // Only visible, non-empty text views count, and buttons count too because they are TextViews.
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
      texts.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        findTexts(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }
}
