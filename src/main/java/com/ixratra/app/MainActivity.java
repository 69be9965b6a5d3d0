/*
 * Hosts a Capacitor WebView app on Android 12 and later, and manages two jobs that run side by
 * side after onCreate. The first covers the WebView with a launch overlay: a poster image with a
 * video on a TextureView. The overlay fades out once the video has ended and the page has painted,
 * or after a fixed timeout. The second picks an API base URL by probing candidates from a remote
 * or bundled list. It writes the winner into the page's localStorage and window, and reloads the
 * page when the domain changes. Network changes, resume and background state trigger the domain
 * check again, through a debounce and the lock-guarded flags below. The activity also injects the
 * Android ID into each page, and sends back presses to the page before the default handling.
 */
package com.ixratra.app;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.core.view.WindowCompat;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.capacitorjs.plugins.camera.CameraPlugin;
import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the texture listener so that the overlay's TextureView drives when the launch video
 * is set up, torn down and first shown.
 */
public class MainActivity extends BridgeActivity implements TextureView.SurfaceTextureListener {
  private static final String TAG = "MainActivity";
  /**
   * While a debounced selection waits this long, apiSelectionScheduled stays true, so further
   * triggers only set apiSelectionAgain and add at most one extra round.
   */
  private static final long API_SELECTION_DEBOUNCE_MS = 2000;
  /**
   * A round is skipped if a domain is known and the last round finished less than this long ago.
   * For example, a round ends at 0 s and a network event posts a check that runs at 12 s; because
   * 12 s is under 30 s, the known domain is reused.
   */
  private static final long API_SELECTION_MIN_INTERVAL_MS = 30000;
  private static final long WEB_READY_POLL_MS = 120;
  private static final long WEB_READY_TIMEOUT_MS = 20000;

  /**
   * Non-null only from showLaunchVideoOverlay until the fade's end action; appWebView is always
   * non-null while it is set.
   */
  private FrameLayout launchOverlay;
  private TextureView launchVideoView;
  private MediaPlayer launchMediaPlayer;
  private Surface launchSurface;
  private WebView appWebView;
  /**
   * Set by markLaunchVideoEnded on normal completion, on a player error or when the player can't
   * be set up, so a broken video can't hold the overlay.
   */
  private boolean launchVideoCompleted;
  /**
   * Set once by fadeLaunchVideo; it stops the probe loop and boot-loader checks, and stops any
   * second fade.
   */
  private boolean launchVideoFading;
  /**
   * True while a boot-loader query is still in flight, so 120 ms probe ticks don't stack queries.
   */
  private boolean bootLoaderCheckPending;
  /**
   * Makes the boot-loader paint request one-shot once the element has been found.
   */
  private boolean bootLoaderPaintRequested;
  private boolean bootLoaderPainted;
  /**
   * Ensures the visual-state fade request in requestVisualState is posted at most once.
   */
  private boolean visualStateRequested;
  /**
   * These volatile fields are written on the main thread and the executor threads; compound checks
   * on the scheduled and in-progress flags happen under apiSelectionLock.
   */
  private volatile boolean activityInForeground;
  /**
   * Records a selection request that arrived while in the background or while a round was busy; it
   * is consumed by onResume or by the end of the round.
   */
  private volatile boolean apiSelectionAgain;
  private volatile boolean apiSelectionInProgress;
  private volatile boolean apiSelectionScheduled;
  private volatile long lastApiSelectionAt;
  /**
   * Polled by the system splash keep-on-screen condition; set once the overlay is attached, or
   * when there is no WebView to cover.
   */
  private boolean systemSplashContentReady;
  /**
   * Captured from the splash exit listener instead of being removed at once, so the system splash
   * stays until the video's first frame or onDestroy.
   */
  private SplashScreenViewProvider systemSplashProvider;
  /**
   * Set when a domain change lands while the activity is in the background; onResume does the
   * deferred reload.
   */
  private boolean apiReloadPending;
  private final Handler launchHandler = new Handler(Looper.getMainLooper());
  /**
   * Shared by the coordinating selection task and its probes. The coordinator holds one thread
   * while it waits, so at most 17 probes run at once and extra candidates queue.
   */
  private final ExecutorService domainExecutor = Executors.newFixedThreadPool(18);
  private final Object apiSelectionLock = new Object();
  /**
   * Null means no domain has passed a probe; that also turns off the 30 s reuse, so the next
   * trigger always probes.
   */
  private volatile String currentApiDomain;
  private NetworkCompatibilityManager networkCompatibilityManager;
  /**
   * This runs on the main thread every 120 ms until the overlay starts fading. It stops reposting
   * once it has requested the visual state callback, so from then on the fade depends on that
   * callback, or on the 20 s timeout that showLaunchVideoOverlay posts.
   */
  private final Runnable webReadyProbe =
      new Runnable() {
        @Override
        public void run() {
          if (launchVideoFading || appWebView == null) {
            return;
          }
          // Each tick also asks whether the page's boot-loader element exists, which gives a
          // faster path to the fade than the geometry check.
          watchBootLoader();
          // 启动视频结束且 boot-loader 已绘制时直接淡出启动层。
          if (launchVideoCompleted && bootLoaderPainted) {
            fadeLaunchVideo();
            return;
          }
          // Fallback readiness for pages without a boot-loader: the view is laid out, loading is
          // at least 90 percent and the content has height.
          boolean readyByGeometry =
              appWebView.getVisibility() == View.VISIBLE
                  && appWebView.getWidth() > 0
                  && appWebView.getHeight() > 0
                  && appWebView.getProgress() >= 90
                  && appWebView.getContentHeight() > 0;
          String loadedUrl = appWebView.getUrl();
          boolean attachedToLocalDocument =
              loadedUrl != null
                  && (loadedUrl.startsWith("https://localhost")
                      || loadedUrl.startsWith("http://localhost"));
          if (launchVideoCompleted && attachedToLocalDocument && readyByGeometry) {
            requestVisualState();
            return;
          }
          launchHandler.postDelayed(this, WEB_READY_POLL_MS);
        }
      };

  @Override
  protected void load() {
    // Runs the device-id setup right after the bridge has loaded, so the start script is in place
    // for the documents that load after it.
    super.load();
    installNativeDeviceId();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which builds the bridge that uses them.
    registerPlugin(CameraPlugin.class);
    networkCompatibilityManager = new NetworkCompatibilityManager(this);
    // The callback only schedules a check; debouncing, background deferral and rate limiting all
    // live in scheduleApiDomainSelection and selectApiDomain.
    networkCompatibilityManager.start(
        () -> {
          Log.i(TAG, "network changed; scheduling bounded API connectivity check");
          // 网络事件可能连续触发，MainActivity 在这里合并并限流再去复检候选域名。
          scheduleApiDomainSelection();
        });
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    // Installed before super.onCreate as the splash library requires. The keep condition holds the
    // system splash until the overlay is attached, and the exit listener keeps the provider for
    // later removal.
    SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
    splashScreen.setKeepOnScreenCondition(() -> !systemSplashContentReady);
    splashScreen.setOnExitAnimationListener(provider -> systemSplashProvider = provider);
    super.onCreate(savedInstanceState);
    configureSystemBars();
    // Android 12 是最低支持版本；低版本不进入图片、视频或 WebView 启动链路，直接弹窗提示。
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      showUnsupportedAndroidVersionDialog();
      return;
    }

    // Without a WebView there is nothing to cover or configure, so the splash is released and
    // setup ends here.
    if (bridge == null || bridge.getWebView() == null) {
      systemSplashContentReady = true;
      return;
    }

    // The overlay goes on first, and the WebView is then hidden with the same splash image behind
    // it, so no frame shows the raw page.
    appWebView = bridge.getWebView();
    showLaunchVideoOverlay();
    // 先给 WebView 设置启动图背景并隐藏；启动层盖住首帧期间，WebView 可以继续准备，之后再淡入真实页面。
    appWebView.setBackgroundResource(R.drawable.splash);
    appWebView.setAlpha(0f);

    WebSettings settings = appWebView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    settings.setDatabaseEnabled(true);
    settings.setTextZoom(100);
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    settings.setUseWideViewPort(true);
    // 关闭概览模式并使用常规布局，避免整页缩放。
    settings.setLoadWithOverviewMode(false);
    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    // Evaluates the id script in the current document too, alongside the document-start script
    // from load().
    applyNativeDeviceId(appWebView);

    // 在后台线程中非阻塞地选择 API 域名。
    selectApiDomain();
  }

  private void showUnsupportedAndroidVersionDialog() {
    // On unsupported versions none of the domain logic runs, so the network listener is stopped at
    // once.
    if (networkCompatibilityManager != null) {
      networkCompatibilityManager.stop();
      networkCompatibilityManager = null;
    }
    String release = Build.VERSION.RELEASE == null ? "未知" : Build.VERSION.RELEASE;
    String message =
        "本应用最低支持 Android 12。\n当前 Android 版本："
            + release
            + "（API "
            + Build.VERSION.SDK_INT
            + "）\n请更新安卓系统后再使用。";
    // The dialog can't be cancelled, and its button only closes it; no WebView setup follows.
    new AlertDialog.Builder(this)
        .setTitle("系统版本过低")
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton("知道了", (dialog, which) -> {})
        .show();
  }

  /**
   * Falls back to looking up Capacitor's WebView id when the bridge doesn't expose one yet; with
   * neither available it does nothing.
   */
  private void installNativeDeviceId() {
    WebView webView = bridge != null ? bridge.getWebView() : null;
    if (webView == null) {
      webView = findViewById(com.getcapacitor.android.R.id.webview);
    }
    if (webView == null) {
      return;
    }
    // Without document-start script support, the id reaches only the document that is current now,
    // not later navigations.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      applyNativeDeviceId(webView);
      return;
    }
    try {
      Set<String> allowedOrigins = new LinkedHashSet<>();
      // The "*" rule makes the start script run in every origin the WebView loads, frames
      // included.
      allowedOrigins.add("*");
      WebViewCompat.addDocumentStartJavaScript(webView, nativeDeviceIdScript(), allowedOrigins);
    } catch (Exception e) {
      Log.w(TAG, "native device id injection failed", e);
      applyNativeDeviceId(webView);
    }
  }

  private void applyNativeDeviceId(WebView webView) {
    if (webView == null) {
      return;
    }
    try {
      webView.evaluateJavascript(nativeDeviceIdScript(), null);
    } catch (Exception e) {
      Log.w(TAG, "native device id evaluate failed", e);
    }
  }

  /**
   * Builds a script with the id quoted as a JavaScript string literal; the id is empty when
   * ANDROID_ID is null or reading it throws. The JavaScript try/catch keeps a page-side error from
   * escaping.
   */
  private String nativeDeviceIdScript() {
    String deviceId = "";
    try {
      deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
      if (deviceId == null) {
        deviceId = "";
      }
    } catch (Exception e) {
      Log.w(TAG, "android id unavailable", e);
    }
    return "try{window.__NATIVE_DEVICE_ID__="
        + JSONObject.quote(deviceId)
        + ";window.__NATIVE_DEVICE_PLATFORM__='android';}catch(e){}";
  }

  /**
   * Entry point for repeated triggers. In the background it only marks a request; while a round is
   * scheduled or running it marks a rerun; otherwise it posts one selection after the debounce.
   */
  private void scheduleApiDomainSelection() {
    if (!activityInForeground) {
      // 后台时推迟到 onResume 再执行域名选择。
      apiSelectionAgain = true;
      Log.i(TAG, "API domain selection deferred until the app is in the foreground");
      return;
    }
    synchronized (apiSelectionLock) {
      if (apiSelectionScheduled || apiSelectionInProgress) {
        // 多次触发只合并为一次复检。
        apiSelectionAgain = true;
        Log.i(TAG, "API domain selection deferred until the current probe finishes");
        return;
      }
      apiSelectionScheduled = true;
    }
    launchHandler.postDelayed(
        () -> {
          // The scheduled flag is cleared before calling selectApiDomain, which would otherwise
          // see this pending entry and skip itself.
          synchronized (apiSelectionLock) {
            apiSelectionScheduled = false;
          }
          selectApiDomain();
        },
        API_SELECTION_DEBOUNCE_MS);
  }

  /**
   * Turns a marked request into one scheduled check and clears the mark, so each burst of requests
   * produces at most one extra round.
   */
  private void runDeferredApiDomainSelection() {
    if (!apiSelectionAgain) {
      return;
    }
    apiSelectionAgain = false;
    scheduleApiDomainSelection();
  }

  /**
   * Runs one selection round on the executor, then applies the result to the page on the main
   * thread.
   */
  private void selectApiDomain() {
    synchronized (apiSelectionLock) {
      long now = System.currentTimeMillis();
      // Only one round is queued or running at a time; a duplicate call just returns here.
      if (apiSelectionInProgress || apiSelectionScheduled) {
        Log.i(TAG, "API domain selection skipped; another selection is pending");
        return;
      }
      if (currentApiDomain != null && now - lastApiSelectionAt < API_SELECTION_MIN_INTERVAL_MS) {
        // 30 秒内复用已验证域名，避免重复校准。
        Log.i(TAG, "API domain selection reused: " + currentApiDomain);
        return;
      }
      // Marking the round as scheduled before execute() blocks a second submission during the gap
      // before the worker starts.
      apiSelectionScheduled = true;
    }
    domainExecutor.execute(
        () -> {
          String selected = null;
          String previous = null;
          boolean keepPreviousPage = false;
          synchronized (apiSelectionLock) {
            apiSelectionScheduled = false;
            apiSelectionInProgress = true;
            // The previous domain is read under the lock at the start, so comparisons use the
            // value from before this round.
            previous = currentApiDomain;
          }
          try {
            // An empty list submits no probes, leaves selected null and leads to the unavailable
            // branch below.
            String[] domains = readApiDomains();
            Log.i(TAG, "API domain selection started; candidates=" + domains.length);
            ArrayList<Future<String>> probes = new ArrayList<>();
            for (String domain : domains) {
              probes.add(domainExecutor.submit(() -> probeApiDomain(domain)));
            }

          // The lowest latency wins among probes with status ok; ties keep the earlier candidate
          // because the comparison is strict.
          long bestLatency = Long.MAX_VALUE;
          for (Future<String> probe : probes) {
            try {
              // 每个探测结果最多等待约 2.5 秒。
              String result = probe.get(2500, TimeUnit.MILLISECONDS);
              if (result == null) {
                continue;
              }
              // The limit of 3 gives exactly latency, domain and status; for example,
              // "412|<domain>|ok" splits into "412", the domain and "ok".
              String[] parts = result.split("\\|", 3);
              long latency = Long.parseLong(parts[0]);
              String domain = parts.length > 1 ? parts[1] : "unknown";
              String status = parts.length > 2 ? parts[2] : "unknown";
              Log.i(TAG, "API domain probe: " + domain + " -> " + status + " (" + latency + "ms)");
              if (!"ok".equals(status)) {
                continue;
              }
              // A previous domain that still passes is kept even if another was faster. For
              // example, previous ok at 300 ms and another at 120 ms still gives previous, so the
              // open page is not reloaded.
              if (previous != null && previous.equals(domain)) {
                keepPreviousPage = true;
              }
              if (latency < bestLatency) {
                bestLatency = latency;
                selected = domain;
              }
            } catch (Exception e) {
              // 单个探测超时或 DNS 异常时不影响其他候选域名。
              Log.w(TAG, "API domain probe result unavailable", e);
            }
          }
        } finally {
            // 结束本轮选择，并补跑期间被推迟的复检。
            synchronized (apiSelectionLock) {
              // Cleared even when reading the list or probing throws, so a failed round doesn't
              // block future selections; the timestamp also starts the 30 s reuse window.
              apiSelectionInProgress = false;
              lastApiSelectionAt = System.currentTimeMillis();
            }
            boolean runAgain = apiSelectionAgain;
            apiSelectionAgain = false;
            if (runAgain) {
              // The rerun goes back through scheduleApiDomainSelection on the main thread, so it
              // still honours the foreground check and the debounce.
              launchHandler.post(this::scheduleApiDomainSelection);
            }
          }

          if (keepPreviousPage) {
            selected = previous;
          }
          // When nothing passes, the stored base is removed and an 'api-domain-unavailable' event
          // is sent so the page can react; with a null domain, the next onResume schedules a new
          // attempt.
          if (selected == null) {
            synchronized (apiSelectionLock) {
              currentApiDomain = null;
            }
            String clearJs =
                "localStorage.removeItem('rst:api-base');"
                    + "window.__API_BASE_URL__='';"
                    + "window.dispatchEvent(new CustomEvent('api-domain-unavailable'));";
            runOnUiThread(
                () -> {
                    if (appWebView == null) {
                      return;
                    }
                    appWebView.evaluateJavascript(clearJs, null);
                    Log.w(TAG, "No API domain passed DNS and HTTPS checks; cleared stale API domain");
                  });
            return;
          }
          synchronized (apiSelectionLock) {
            currentApiDomain = selected;
          }
          // Reload only when the domain actually changed; the first selection after launch
          // (previous null) always reloads so the page picks up the base URL.
          boolean shouldReloadPage = previous == null || !previous.equals(selected);
          String chosenDomain = selected;
          String quotedDomain = JSONObject.quote(chosenDomain);
          runOnUiThread(
              () -> {
                if (appWebView == null) {
                  return;
                }
                String js =
                    "localStorage.setItem('rst:api-base',"
                        + quotedDomain
                        + ");"
                        + "window.__API_BASE_URL__="
                        + quotedDomain
                        + ";";
                appWebView.evaluateJavascript(
                    js,
                    value -> {
                      if (!shouldReloadPage) {
                        Log.i(TAG, "API domain unchanged: " + chosenDomain + "; kept the open page");
                        return;
                      }
                      // A reload in the background is deferred to onResume through
                      // apiReloadPending.
                      if (!activityInForeground) {
                        apiReloadPending = true;
                        Log.i(TAG, "API domain changed while the app is in the background; deferring H5 reload");
                        return;
                      }
                      Log.i(TAG, "API domain changed: " + chosenDomain + "; reloading H5 to apply base URL");
                      appWebView.setBackgroundColor(Color.parseColor("#EEF6EA"));
                      appWebView.reload();
                    });
              });
        });
  }

  /**
   * Uses the manager's explicit proxy when there is one, and a direct connection once the manager
   * is gone.
   */
  private Proxy getRequestProxy() {
    return networkCompatibilityManager != null
        ? networkCompatibilityManager.getExplicitProxy()
        : Proxy.NO_PROXY;
  }

  /**
   * Returns "latency|domain|status" and never throws. Any HTTP code from 200 to 499 counts as
   * reachable; for example, 404 gives "ok" and 503 gives "http-503". Latency includes the time
   * spent failing.
   */
  private String probeApiDomain(String domain) {
    long start = System.nanoTime();
    String status = "error";
    HttpURLConnection connection = null;
    try {
      URI uri = new URI(domain);
      String host = uri.getHost();
      // A candidate whose URI has no host is reported as invalid-url without any request; a
      // malformed URI throws and ends up as error.
      if (host == null) {
        status = "invalid-url";
      } else {
        URL url = new URL(domain + "/rst/app/home");
        connection = (HttpURLConnection) url.openConnection(getRequestProxy());
        // 有界超时防止单个候选拖住整次选择。
        connection.setConnectTimeout(1800);
        connection.setReadTimeout(1800);
        connection.setRequestMethod("GET");
        int responseCode = connection.getResponseCode();
        status = responseCode >= 200 && responseCode < 500 ? "ok" : "http-" + responseCode;
      }
    } catch (Exception e) {
      status = "error";
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    long latency = (System.nanoTime() - start) / 1000000L;
    return latency + "|" + domain + "|" + status;
  }

  /**
   * Uses the remote list when it is configured, answers 2xx and parses to at least one HTTPS
   * domain; in every other case it falls back to the bundled list.
   */
  private String[] readApiDomains() {
    String remoteUrl = readRemoteApiDomainsUrl();
    if (remoteUrl == null || remoteUrl.trim().isEmpty()) {
      Log.w(TAG, "Remote API domain URL is not configured; using local config");
      return readLocalApiDomains();
    }

    HttpURLConnection connection = null;
    try {
      long start = System.nanoTime();
      URL url = new URL(remoteUrl);
      connection = (HttpURLConnection) url.openConnection(getRequestProxy());
      connection.setConnectTimeout(1800);
      connection.setReadTimeout(2500);
      connection.setRequestMethod("GET");
      // Caching is turned off so each round sees the current remote list.
      connection.setUseCaches(false);
      int responseCode = connection.getResponseCode();
      if (responseCode < 200 || responseCode >= 300) {
        Log.w(TAG, "Remote ga.json HTTP status=" + responseCode + "; using local config");
        return readLocalApiDomains();
      }

      InputStream inputStream = connection.getInputStream();
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int length;
      while ((length = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, length);
      }
      inputStream.close();
      String configText = new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
      String[] domains = parseApiDomains(configText);
      long latency = (System.nanoTime() - start) / 1000000L;
      if (domains.length > 0) {
        Log.i(TAG, "API domain config loaded from remote ga.json: " + domains.length + " domains, " + latency + "ms");
        return domains;
      }
      Log.w(TAG, "Remote ga.json returned no valid HTTPS domains; using local config");
      return readLocalApiDomains();
    } catch (Exception e) {
      Log.w(TAG, "Remote ga.json unavailable; using local config", e);
      return readLocalApiDomains();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Reads the remote list URL from the bundled network-config.json key remoteApiDomainsUrl; a
   * missing file, key or bad JSON gives an empty string, which selects the local list.
   */
  private String readRemoteApiDomainsUrl() {
    try {
      InputStream inputStream = getAssets().open("public/network-config.json");
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[2048];
      int length;
      while ((length = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, length);
      }
      inputStream.close();
      JSONObject config = new JSONObject(new String(outputStream.toByteArray(), StandardCharsets.UTF_8));
      return config.optString("remoteApiDomainsUrl", "").trim();
    } catch (Exception e) {
      Log.w(TAG, "Network config unavailable", e);
      return "";
    }
  }

  /**
   * Returns an empty array when the asset is missing or unreadable, which makes the round clear
   * the stored domain.
   */
  private String[] readLocalApiDomains() {
    try {
      InputStream inputStream = getAssets().open("public/api-domains.json");
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int length;
      while ((length = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, length);
      }
      inputStream.close();
      String[] localDomains = parseApiDomains(new String(outputStream.toByteArray(), StandardCharsets.UTF_8));
      Log.i(TAG, "API domain config loaded from local api-domains.json: " + localDomains.length + " domains");
      return localDomains;
    } catch (Exception e) {
      Log.w(TAG, "Local api domain config unavailable", e);
      return new String[0];
    }
  }

  private String[] parseApiDomains(String configText) {
    try {
      String text = configText == null ? "" : configText.trim();
      JSONArray domains;
      if (text.startsWith("[")) {
        domains = new JSONArray(text);
      } else {
        JSONObject config = new JSONObject(text);
        Object domainList = config.opt("domains");
        if (domainList == null) {
          domainList = config.opt("data");
        }
        if (!(domainList instanceof JSONArray)) {
          return new String[0];
        }
        domains = (JSONArray) domainList;
      }
      ArrayList<String> result = new ArrayList<>();
      for (int i = 0; i < domains.length(); i++) {
        Object item = domains.opt(i);
        String domain = item instanceof JSONObject
            ? ((JSONObject) item).optString("domain", "")
            : String.valueOf(item);
        domain = domain.trim().replaceAll("/+$", "");
        if (domain.startsWith("https://")) {
          result.add(domain);
        }
      }
      return result.toArray(new String[0]);
    } catch (Exception e) {
      Log.w(TAG, "Invalid API domain config", e);
      return new String[0];
    }
  }

  /**
   * Removes the kept system splash once and clears the provider, so repeated calls do nothing.
   */
  private void releaseSystemSplashFrame() {
    if (systemSplashProvider == null) {
      return;
    }
    systemSplashProvider.remove();
    systemSplashProvider = null;
  }

  private void showLaunchVideoOverlay() {
    // A second call, or a missing WebView, only releases the system splash.
    if (appWebView == null || launchVideoView != null) {
      systemSplashContentReady = true;
      return;
    }
    ViewGroup content = findViewById(android.R.id.content);
    if (content == null) {
      systemSplashContentReady = true;
      return;
    }
    // 不透明启动层覆盖在 WebView 之上，先显示启动图，再播放启动视频。
    launchOverlay = new FrameLayout(this);
    launchOverlay.setLayoutParams(
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // 同一 drawable 既作为原生视频 poster，也是启动视频播放结束后的稳定画面，
    // 并作为 WebView 首帧完成前的不透明底图，因此三个阶段不会出现不同资源的闪烁。
    ImageView poster = new ImageView(this);
    poster.setLayoutParams(
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
    poster.setImageResource(R.drawable.splash);
    launchOverlay.addView(poster);
    // Added after the poster, so the video draws on top; because it isn't opaque, the poster shows
    // through until frames arrive.
    launchVideoView = new TextureView(this);
    launchVideoView.setLayoutParams(
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    launchVideoView.setOpaque(false);
    launchVideoView.setSurfaceTextureListener(this);
    launchOverlay.addView(launchVideoView);
    // 直接添加到 content 容器顶层，盖在 WebView 之上。
    content.addView(launchOverlay);
    // The probe starts at once, and a 20 s fade is posted so the overlay never stays forever if
    // readiness is never seen.
    systemSplashContentReady = true;
    launchHandler.post(webReadyProbe);
    launchHandler.postDelayed(this::fadeLaunchVideo, WEB_READY_TIMEOUT_MS);
  }

  /**
   * Asks the page once per probe tick whether boot-loader exists; after it is found, it waits for
   * that frame to paint and fades if the video has already ended.
   */
  private void watchBootLoader() {
    if (appWebView == null || bootLoaderCheckPending || bootLoaderPaintRequested || launchVideoFading) {
      return;
    }
    bootLoaderCheckPending = true;
    String js = "(function(){try{return document.getElementById('boot-loader')?1:0}catch(e){return 0}})()";
    appWebView.evaluateJavascript(
        js,
        value -> {
          bootLoaderCheckPending = false;
          if (launchVideoFading || bootLoaderPaintRequested || appWebView == null) {
            return;
          }
          // evaluateJavascript hands back a JSON-encoded result, so the number 1 arrives as "1"; a
          // quoted "1" is accepted as well.
          if (!"1".equals(value) && !"\"1\"".equals(value)) {
            // 尚未出现 boot-loader 时等待下一轮探测；视频结束后仍由 WebView 几何检查兜底淡出。
            return;
          }
          bootLoaderPaintRequested = true;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 等 boot-loader 真正绘制后再标记完成。
            appWebView.postVisualStateCallback(
                1,
                new WebView.VisualStateCallback() {
                  @Override
                  public void onComplete(long requestId) {
                    bootLoaderPainted = true;
                    if (launchVideoCompleted) {
                      fadeLaunchVideo();
                    }
                  }
                });
          } else {
            bootLoaderPainted = true;
            if (launchVideoCompleted) {
              fadeLaunchVideo();
            }
          }
        });
  }

  private void markLaunchVideoEnded() {
    launchHandler.post(
        () -> {
          // Posted so the state change and the immediate probe run on the main thread, where the
          // other launch flags are read.
          launchVideoCompleted = true;
          // 视频结束后隐藏视频层，露出启动图，并立即检查页面是否就绪。
          if (launchVideoView != null) {
            launchVideoView.setVisibility(View.INVISIBLE);
          }
          // Checks readiness right away instead of waiting up to 120 ms for the next tick.
          webReadyProbe.run();
        });
  }

  private void requestVisualState() {
    if (visualStateRequested) {
      return;
    }
    visualStateRequested = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // 等 WebView 完成当前内容绘制后再淡出启动层。
      appWebView.postVisualStateCallback(
          0,
          new WebView.VisualStateCallback() {
            @Override
            public void onComplete(long requestId) {
              fadeLaunchVideo();
            }
          });
    } else {
      fadeLaunchVideo();
    }
  }

  /**
   * Reached from the probe, the boot-loader paint, the visual-state callback and the 20 s timeout;
   * the fading flag makes only the first call run.
   */
  private void fadeLaunchVideo() {
    if (launchOverlay == null || launchVideoFading) {
      return;
    }
    launchVideoFading = true;
    // WebView 先以不透明背景显示，再淡出启动层。
    appWebView.setBackgroundColor(Color.parseColor("#EEF6EA"));
    appWebView.setAlpha(1f);
    launchOverlay.setAlpha(1f);
    launchOverlay
        .animate()
        .alpha(0f)
        .setDuration(220)
        .setInterpolator(new AccelerateDecelerateInterpolator())
        .withEndAction(
            () -> {
              // Cleanup runs after the animation: the overlay is detached and the player and
              // surface are freed.
              ViewGroup parent = (ViewGroup) launchOverlay.getParent();
              if (parent != null) {
                parent.removeView(launchOverlay);
              }
              releaseLaunchVideo();
              launchVideoView = null;
              launchOverlay = null;
            })
        .start();
  }

  /**
   * Plays the bundled splash video into the texture. Every failure path ends in
   * markLaunchVideoEnded, so startup goes on with the poster.
   */
  private void prepareLaunchVideo(SurfaceTexture surfaceTexture) {
    try {
      launchSurface = new Surface(surfaceTexture);
      launchMediaPlayer = new MediaPlayer();
      Uri source = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash);
      launchMediaPlayer.setDataSource(this, source);
      launchMediaPlayer.setSurface(launchSurface);
      launchMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
      launchMediaPlayer.setLooping(false);
      launchMediaPlayer.setOnPreparedListener(
          player -> {
            // 已被替换或释放的播放器不再播放。
            if (launchMediaPlayer != player) {
              player.release();
              return;
            }
            player.start();
          });
      launchMediaPlayer.setOnCompletionListener(player -> markLaunchVideoEnded());
      launchMediaPlayer.setOnErrorListener(
          (player, what, extra) -> {
            // 出错时释放当前播放器并按视频结束处理。
            if (launchMediaPlayer == player) {
              launchMediaPlayer = null;
              player.release();
            }
            markLaunchVideoEnded();
            // Returning true marks the error as handled, so MediaPlayer won't also call the
            // completion listener.
            return true;
          });
      launchMediaPlayer.prepareAsync();
    } catch (Exception e) {
      // 视频无法播放时不阻塞启动。
      markLaunchVideoEnded();
    }
  }

  /**
   * Idempotent; it is called when the surface is destroyed, at the end of the fade and in
   * onDestroy.
   */
  private void releaseLaunchVideo() {
    if (launchMediaPlayer != null) {
      launchMediaPlayer.release();
      launchMediaPlayer = null;
    }
    if (launchSurface != null) {
      launchSurface.release();
      launchSurface = null;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    activityInForeground = true;
    // Runs a reload that was deferred while the activity was in the background.
    if (apiReloadPending) {
      apiReloadPending = false;
      appWebView.reload();
    }
    // On first resume the round from onCreate is usually scheduled or running, so only a marked
    // request is replayed; with no domain and nothing pending, a fresh check is scheduled.
    if (currentApiDomain != null || apiSelectionInProgress || apiSelectionScheduled) {
      runDeferredApiDomainSelection();
      return;
    }
    // 尚无可用域名时安排一次选择。
    scheduleApiDomainSelection();
  }

  @Override
  public void onPause() {
    // Cleared before super.onPause so callbacks from this point treat the app as in the
    // background.
    activityInForeground = false;
    super.onPause();
  }

  @Override
  public void onBackPressed() {
    // dispatchNativeBackEvent returns true whenever a WebView exists; the real decision comes
    // later, asynchronously.
    if (!dispatchNativeBackEvent()) {
      super.onBackPressed();
    }
  }

  private boolean dispatchNativeBackEvent() {
    if (bridge == null || bridge.getWebView() == null) {
      return false;
    }
    WebView webView = bridge.getWebView();
    // canGoBack is read in Java and spliced in as a literal. The page first gets a cancelable
    // native-back event, then uni's page stack, then history, and reports "unhandled" when none
    // applies.
    webView.post(
        () -> {
          String js =
              "(function(){try{"
                  + "var event=new CustomEvent('native-back',{cancelable:true,detail:{source:'android'}});"
                  + "if(!window.dispatchEvent(event)){return 'handled';}"
                  + "if(window.uni&&typeof window.getCurrentPages==='function'){"
                  + "var pages=window.getCurrentPages();"
                  + "if(Array.isArray(pages)&&pages.length>1){window.uni.navigateBack({delta:1});return 'handled';}"
                  + "}"
                  + "if(window.history&&" + webView.canGoBack() + "){window.history.back();return 'handled';}"
                  + "return 'unhandled';"
                  + "}catch(e){return 'unhandled';}})();";
          webView.evaluateJavascript(
              js,
              value -> {
                // Anything other than the JSON string "unhandled", null or "null" means the page
                // handled the back press.
                if (!"\"unhandled\"".equals(value) && value != null && !"null".equals(value)) {
                  return;
                }
                runOnUiThread(() -> super.onBackPressed());
              });
        });
    return true;
  }

  @SuppressWarnings("deprecation")
  private void configureSystemBars() {
    Window window = getWindow();
    WindowCompat.setDecorFitsSystemWindows(window, true);
    window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    window.setStatusBarColor(Color.rgb(0x00, 0x6b, 0x2d));
    window.setNavigationBarColor(Color.BLACK);
    window.getDecorView().setSystemUiVisibility(0);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams attributes = window.getAttributes();
      attributes.layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
      window.setAttributes(attributes);
    }
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
    // Video setup waits for the TextureView's surface, which exists only after the overlay is
    // attached and laid out.
    prepareLaunchVideo(surfaceTexture);
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {}

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
    releaseLaunchVideo();
    // Returning true lets the TextureView release the SurfaceTexture once the player has been
    // freed.
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    // Called for each new frame; the first one posts removal of the system splash. Later posts are
    // harmless because the release clears the provider.
    if (systemSplashProvider != null) {
      launchHandler.post(this::releaseSystemSplashFrame);
    }
  }

  @Override
  public void onDestroy() {
    // Cancels the probe loop, the timeout fade, debounced selections and queued reruns that still
    // target this activity.
    launchHandler.removeCallbacksAndMessages(null);
    releaseSystemSplashFrame();
    releaseLaunchVideo();
    if (networkCompatibilityManager != null) {
      networkCompatibilityManager.stop();
      networkCompatibilityManager = null;
    }
    // Activity 销毁前清除本应用设置的 WebView 代理覆写。
    try {
      // Cleanup runs on the calling thread; ProxyController throws a RuntimeException where proxy
      // override isn't supported, and that is logged here.
      ProxyController.getInstance()
          .clearProxyOverride(runnable -> runnable.run(), () -> Log.i(TAG, "WebView proxy override cleared"));
    } catch (RuntimeException e) {
      Log.w(TAG, "Unable to clear WebView proxy override", e);
    }
    super.onDestroy();
  }
}
