/*
 * Robolectric shadow that gives WebView what the app's launch needs and records what the app hands
 * it. The three static lists are shared by every WebView and by the test code. evaluateJavascript
 * appends to scripts and callbacks together, so one index pairs a script with its callback.
 * install must run before each activity is built, because the lists otherwise keep earlier
 * entries.
 */
package com.ixratra.app;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import stubs.ApiStandIn;

/**
 * The host's WebView as far as Robolectric lacks it: an installed WebView package, a service worker
 * controller for Capacitor's Bridge, and a record of the scripts and visual state requests that the
 * app hands the WebView, so that a test or the start can answer them as the page would. No page
 * runs here.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
  /**
   * Static, so entries outlive a test until install clears them.
   */
  static final List<String> scripts = new ArrayList<>();
  /**
   * Kept at the same index as its script; an entry is null when the app passed no callback.
   */
  static final List<ValueCallback<String>> callbacks = new ArrayList<>();
  static final List<WebView.VisualStateCallback> visualStateCallbacks = new ArrayList<>();

  /** Prepares the host: a WebView package and the trusted certificate of the API stand-in. */
  static void install() throws Exception {
    scripts.clear();
    callbacks.clear();
    visualStateCallbacks.clear();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    // Makes WebView.getCurrentWebViewPackage report this package instead of null.
    setCurrentWebViewPackage(webView);
    // Returns at once when both stores already exist in that folder, so only the first run calls
    // keytool.
    ApiStandIn.makeCertificate(new File("target/stand-in"));
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    // Keeps ShadowWebView's own handling before adding the record.
    super.evaluateJavascript(script, callback);
    scripts.add(script);
    callbacks.add(callback);
  }

  @Implementation
  protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
    // Only stored; the caller completes it by index, e.g.
    // visualStateCallbacks.get(0).onComplete(1).
    visualStateCallbacks.add(callback);
  }

  /** Answers the latest script that contains the given text as the page would, with its JSON result. */
  static void answer(String containing, String result) {
    // Scans from the newest entry, so when two scripts match, the later one is answered. Entries
    // with a null callback are skipped.
    for (int i = scripts.size() - 1; i >= 0; i--) {
      if (scripts.get(i).contains(containing) && callbacks.get(i) != null) {
        callbacks.get(i).onReceiveValue(result);
        return;
      }
    }
    // The AssertionError fails the calling test and lists every recorded script.
    throw new AssertionError("no script with " + containing + " in " + scripts);
  }

  @Implements(ServiceWorkerController.class)
  public static class HostServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Each call gives a new controller whose settings are null and which drops the client it is
      // given.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
