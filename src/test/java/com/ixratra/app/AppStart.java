/*
 * Runs MainActivity's launch, back press and close as one program under Robolectric. `main` runs
 * the single `start` case through JUnitCore. That case shares HostWebView's static records with
 * the app: each script the app hands the WebView is recorded there, and the case answers it as the
 * page would. The main looper runs only when the case idles it, while the API domain choice runs
 * on other threads, so real sleeps are mixed in to let those threads post their results.
 */
package com.ixratra.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.provider.Settings;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start. Android is the host, and Robolectric stands in for it: this opens MainActivity as
 * the launcher would, runs its main looper through the launch timers while the API domain choice
 * runs on its own threads, presses back and closes the app, printing the app's log and what the
 * WebView was given. It is not a test; `bash start.sh` runs it beside the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  public static void main(String[] args) {
    // The exit status is 0 only when the `start` case ran without a failed check or exception, and
    // 1 otherwise.
    System.exit(new JUnitCore().run(AppStart.class).wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    // Sends the app's android.util.Log output to stdout, so it prints between the "==" lines.
    ShadowLog.stream = System.out;
    // Must come before the activity is built: it registers the WebView package and clears the
    // records, so index 0 of visualStateCallbacks is this launch's request.
    HostWebView.install();
    // Gives the device-id script a known value to print.
    Settings.Secure.putString(
        RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a7e1b3d4c6a");
    // setup() takes the activity through create, start, postCreate, resume and visible, so the
    // overlay and the first scripts exist when it returns.
    ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = launcher.get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The overlay is the last child added to the content view; its child 1 is the video
    // TextureView and child 0 the poster.
    ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    System.out.println("== launch overlay up: " + (overlay.getChildAt(1) instanceof TextureView));
    // The host hands the video view its surface; the bundled page holds #boot-loader and paints it.
    ((TextureView) overlay.getChildAt(1)).getSurfaceTextureListener()
        .onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
    // Sixty 100 ms idles give 6 s of looper time, past the overlay's fade. The 50 ms sleeps give
    // about 3 s of wall time for the domain choice threads.
    for (int i = 0; i < 60; i++) {
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      // The page is answered after six idles (600 ms of looper time). answer throws if no script
      // naming boot-loader has been recorded by then.
      if (i == 5) {
        System.out.println("== the page answers: #boot-loader found, then painted");
        HostWebView.answer("boot-loader", "1");
        HostWebView.visualStateCallbacks.get(0).onComplete(1);
      }
      Thread.sleep(50);
    }
    // Prints false once the overlay has been taken out of the view tree.
    System.out.println("== launch overlay up: " + (overlay.getParent() != null));
    // Only a chosen domain produces a setItem script; answer would throw without one, hence the
    // check.
    if (HostWebView.scripts.stream().anyMatch(script -> script.startsWith("localStorage.setItem"))) {
      System.out.println("== the page answers: API base stored");
      HostWebView.answer("localStorage.setItem", "null");
    }
    WebView webView = activity.getBridge().getWebView();
    System.out.println("== WebView URL: " + shadowOf(webView).getLastLoadedUrl());
    for (String script : HostWebView.scripts) {
      System.out.println("== WebView script: " + script);
    }
    System.out.println("== pressing back");
    activity.onBackPressed();
    ShadowLooper.idleMainLooper();
    // The newest record is the back script that onBackPressed handed the WebView.
    System.out.println("== WebView script: " + HostWebView.scripts.get(HostWebView.scripts.size() - 1));
    System.out.println("== the page answers: unhandled (no history)");
    // "unhandled" is a JSON string, quotes included, as evaluateJavascript would deliver it; it
    // lets the activity finish.
    HostWebView.answer("native-back", "\"unhandled\"");
    ShadowLooper.idleMainLooper();
    System.out.println("== finishing: " + activity.isFinishing());
    System.out.println("== closing the app");
    launcher.pause().stop().destroy();
    // Runs whatever the teardown posted to the main looper before the destroyed state is printed.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    System.out.println("== destroyed: " + activity.isDestroyed());
  }
}
