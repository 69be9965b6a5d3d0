package com.ixratra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.window.SplashScreen;
import android.window.SplashScreenView;
import com.getcapacitor.MessageHandler;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboSplashScreen;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import stubs.ApiStandIn;

/**
 * The app's jobs through MainActivity as Robolectric builds it. Robolectric's WebView runs no page:
 * where the page would answer a script, the test answers with the page's JSON result.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private com.sun.net.httpserver.HttpsServer standIn;

  @Before
  public void setUp() throws Exception {
    HostWebView.install();
  }

  @After
  public void tearDown() {
    if (standIn != null) {
      standIn.stop(0);
    }
  }

  @Test
  public void launchPreparesWebViewAndFadesOverlayOnceBootLoaderPainted() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = activity.getBridge().getWebView();
    // The WebView starts fully transparent, with the splash drawable as its background, until the
    // overlay fades out.
    assertEquals(0f, webView.getAlpha(), 0f);
    assertEquals(R.drawable.splash, shadowOf(webView.getBackground()).getCreatedFromResId());
    assertEquals(Color.rgb(0x00, 0x6b, 0x2d), activity.getWindow().getStatusBarColor());
    assertEquals(Color.BLACK, activity.getWindow().getNavigationBarColor());
    ViewGroup overlay = overlay(activity);
    ImageView poster = (ImageView) overlay.getChildAt(0);
    assertEquals(R.drawable.splash, shadowOf(poster.getDrawable()).getCreatedFromResId());
    TextureView video = (TextureView) overlay.getChildAt(1);
    // With the overlay shown the system splash is released: the content draws.
    assertFalse(overlay.getViewTreeObserver().dispatchOnPreDraw());

    // The splash video is no data source Robolectric's player knows, so it ends through its error.
    activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
    ShadowLooper.idleMainLooper();
    // The player's error hides only the video view; the overlay stays because the page has not yet
    // reported ready.
    assertEquals(View.INVISIBLE, video.getVisibility());
    assertNotNull(overlay.getParent());

    // Both answers are needed: the boot-loader query returning 1 and the visual state callback.
    // Within 300 ms after that, the overlay is gone and the WebView is opaque.
    HostWebView.answer("boot-loader", "1");
    HostWebView.visualStateCallbacks.get(0).onComplete(1);
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    assertNull(overlay.getParent());
    assertEquals(1f, webView.getAlpha(), 0f);
  }

  @Test
  public void overlayGivesWayAfterTheTimeoutWhenThePageNeverGetsReady() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup overlay = overlay(activity);
    // At 19 s with no answer the overlay still stands. 1.3 s later (20.3 s in all) it has gone, so
    // the timeout and the fade end between those two times.
    ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
    assertNotNull(overlay.getParent());
    ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
    assertNull(overlay.getParent());
    assertEquals(1f, activity.getBridge().getWebView().getAlpha(), 0f);
  }

  @Test
  @Config(shadows = HostSplashActivity.class)
  public void firstVideoFrameRemovesTheSystemSplashView() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    SplashScreenView splashView = new SplashScreenView(activity);
    // The test plays Android's part by handing the splash view to the listener the activity
    // registered. The first video frame update then sets that view to GONE once the looper runs.
    HostSplashActivity.exitListener.onSplashScreenExit(splashView);
    activity.onSurfaceTextureUpdated(new SurfaceTexture(0));
    ShadowLooper.idleMainLooper();
    assertEquals(View.GONE, splashView.getVisibility());
  }

  /** The host's splash screen, which hands its view to the exit listener as Android does. */
  @Implements(Activity.class)
  public static class HostSplashActivity extends ShadowActivity {
    /**
     * Set only by the activity's setOnExitAnimationListener call and never reset, so it holds the
     * listener from the latest build.
     */
    static SplashScreen.OnExitAnimationListener exitListener;

    /**
     * minSdk 31, because getSplashScreen and SplashScreen exist only from API 31.
     */
    @Implementation(minSdk = 31)
    @Override
    protected synchronized Object getSplashScreen() {
      return new RoboSplashScreen() {
        @Override
        public void setOnExitAnimationListener(SplashScreen.OnExitAnimationListener listener) {
          exitListener = listener;
        }
      };
    }
  }

  @Test
  public void androidOlderThan12OnlyShowsTheVersionDialog() {
    // Forces SDK level 30 for this build. The finally block sets 35 whatever happens, so later
    // tests run at that level.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
    try {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(dialog.isShowing());
      assertTrue(shadowOf(dialog).getMessage().toString().contains("Android 12"));
      ViewGroup content = activity.findViewById(android.R.id.content);
      // One child means no overlay was added. The WebView is already opaque, and no network
      // callback was registered, so no domain choice watches the network.
      assertEquals(1, content.getChildCount());
      assertEquals(1f, activity.getBridge().getWebView().getAlpha(), 0f);
      assertTrue(shadowOf(connectivity(activity)).getNetworkCallbacks().isEmpty());
      // Without the launch overlay the system splash is kept: the content's draw is cancelled.
      assertTrue(content.getViewTreeObserver().dispatchOnPreDraw());
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
  }

  @Test
  public void pageGetsTheNativeDeviceId() {
    // The id must be set before setup, because the device-id script is handed over during launch.
    // The match is exact: the id is quoted as JSON inside the try block.
    Settings.Secure.putString(
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    Robolectric.buildActivity(MainActivity.class).setup();
    assertTrue(HostWebView.scripts.contains(
        "try{window.__NATIVE_DEVICE_ID__=\"a1b2c3\";window.__NATIVE_DEVICE_PLATFORM__='android';}catch(e){}"));
  }

  @Test
  public void answeringDomainFromTheRemoteListIsHandedToThePage() throws Exception {
    standIn = standIn("[\"https://localhost:18444\", \"https://localhost:18443/\"]");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    String expected = "localStorage.setItem('rst:api-base',\"https:\\/\\/localhost:18443\");"
        + "window.__API_BASE_URL__=\"https:\\/\\/localhost:18443\";";
    idleUntil(() -> HostWebView.scripts.contains(expected));
    assertTrue(logged("API domain config loaded from remote ga.json: 2 domains"));
    assertTrue(logged("API domain probe: https://localhost:18444 -> error"));
    // Answering the setItem script, with null as its result, leads to exactly one reload of the
    // WebView.
    HostWebView.answer("rst:api-base", "null");
    assertEquals(1, shadowOf(activity.getBridge().getWebView()).getReloadInvocations());
  }

  @Test
  public void localListServesWhenTheRemoteListFails() throws Exception {
    standIn = standIn(null);
    Robolectric.buildActivity(MainActivity.class).setup();
    idleUntil(() -> logged("API domain probe: https://localhost:18444 -> error"));
    assertTrue(logged("Remote ga.json HTTP status=404; using local config"));
    assertTrue(logged("API domain config loaded from local api-domains.json: 2 domains"));
    idleUntil(() -> HostWebView.scripts.stream().anyMatch(script -> script.startsWith("localStorage.setItem")));
  }

  @Test
  public void noAnsweringDomainClearsTheStaleValue() {
    Robolectric.buildActivity(MainActivity.class).setup();
    idleUntil(() -> HostWebView.scripts.contains(
        "localStorage.removeItem('rst:api-base');window.__API_BASE_URL__='';"
            + "window.dispatchEvent(new CustomEvent('api-domain-unavailable'));"));
  }

  @Test
  public void apiDomainListsKeepHttpsEntriesInEveryForm() throws Exception {
    // create() alone is enough; the private parser is reached by reflection.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
    Method parse = MainActivity.class.getDeclaredMethod("parseApiDomains", String.class);
    parse.setAccessible(true);
    assertArrayEquals(new String[] {"https://a.test", "https://c.test"},
        (String[]) parse.invoke(activity, "[\"https://a.test/\", \"http://b.test\", \" https://c.test// \"]"));
    // Objects inside a domains array give their domain field, and entries without one are skipped.
    // A data array is read too. A domains string, or text that is not JSON, gives an empty array
    // rather than an exception.
    assertArrayEquals(new String[] {"https://d.test"},
        (String[]) parse.invoke(activity, "{\"domains\":[{\"domain\":\"https://d.test\"},{\"host\":\"x\"}]}"));
    assertArrayEquals(new String[] {"https://e.test"}, (String[]) parse.invoke(activity, "{\"data\":[\"https://e.test\"]}"));
    assertEquals(0, ((String[]) parse.invoke(activity, "{\"domains\":\"https://f.test\"}")).length);
    assertEquals(0, ((String[]) parse.invoke(activity, "not json")).length);
  }

  @Test
  public void vpnFlipRerunsTheDomainChoiceOnceAfterTheDebounce() throws Exception {
    standIn = standIn("[\"https://localhost:18443\"]");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    idleUntil(() -> logged("API domain probe: https://localhost:18443 -> ok"));
    ConnectivityManager connectivity = connectivity(activity);
    Network network = connectivity.getActiveNetwork();
    // Marks the active network as a VPN and then replays a loss and a return of it to every
    // callback the activity registered.
    NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
    shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
    shadowOf(connectivity).setNetworkCapabilities(network, vpn);
    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
      callback.onLost(network);
      callback.onAvailable(network);
    }
    // Debounce trace: at 1.9 s after the flip nothing is logged, and at 2.0 s the rerun starts.
    // Two more seconds show that the lost/available pair caused a single run, and that run reuses
    // the earlier selection.
    ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
    assertFalse(logged("network changed"));
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    idleUntil(() -> logged("network changed"));
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertEquals(1, ShadowLog.getLogsForTag("MainActivity").stream().filter(log -> log.msg.startsWith("network changed")).count());
    idleUntil(() -> logged("API domain selection reused: https://localhost:18443"));
  }

  @Test
  public void backGoesToThePageFirstThenToTheActivity() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // canGoBack is written into the script as a literal (window.history&&true). The page answers
    // "handled", so the activity stays open.
    shadowOf(activity.getBridge().getWebView()).setCanGoBack(true);
    activity.onBackPressed();
    ShadowLooper.idleMainLooper();
    assertTrue(lastScript().contains("if(window.history&&true){window.history.back();"));
    HostWebView.answer("new CustomEvent('native-back',{cancelable:true", "\"handled\"");
    ShadowLooper.idleMainLooper();
    assertFalse(activity.isFinishing());
    // At the first entry the history may still hold forward entries: the WebView's own list decides.
    shadowOf(activity.getBridge().getWebView()).setCanGoBack(false);
    activity.onBackPressed();
    ShadowLooper.idleMainLooper();
    assertTrue(lastScript().contains("if(window.history&&false){"));
    HostWebView.answer("native-back", "\"unhandled\"");
    ShadowLooper.idleMainLooper();
    // With no history left, the page answers "unhandled" and the activity finishes.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void destroyReleasesThePlayerAndTheNetworkCallback() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    // Registering media info makes Robolectric's player accept the splash resource, with a 1000 ms
    // duration and no preparation delay. It does not fail as in the launch test, so
    // launchMediaPlayer is set.
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(activity, Uri.parse("android.resource://com.ixratra.app/" + R.raw.splash)),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
    activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
    MediaPlayer player = ReflectionHelpers.getField(activity, "launchMediaPlayer");
    assertNotNull(player);
    assertFalse(shadowOf(connectivity(activity)).getNetworkCallbacks().isEmpty());
    controller.pause().stop().destroy();
    // Destroy moves the player to END and unregisters the network callback.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    assertTrue(shadowOf(connectivity(activity)).getNetworkCallbacks().isEmpty());
  }

  @Test
  public void pageReachesTheCameraPlugin() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNotNull(activity.getBridge().getPlugin("Camera"));
    // Posts a plugin call through the androidBridge interface, as the page would. Robolectric has
    // no camera, so the reply script carries callbackId 7 and the camera error.
    MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    bridge.postMessage("{\"callbackId\":\"7\",\"pluginId\":\"Camera\",\"methodName\":\"getPhoto\","
        + "\"options\":{\"source\":\"CAMERA\",\"resultType\":\"uri\"}}");
    idleUntil(() -> HostWebView.scripts.stream().anyMatch(
        script -> script.contains("\"callbackId\":\"7\"") && script.contains("Device doesn't have a camera available")));
  }

  private static ViewGroup overlay(MainActivity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Relies on the overlay being the last child that the activity added to the content view.
    return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
  }

  private static String lastScript() {
    // Throws IndexOutOfBoundsException when no script has been recorded.
    return HostWebView.scripts.get(HostWebView.scripts.size() - 1);
  }

  private static ConnectivityManager connectivity(MainActivity activity) {
    return activity.getSystemService(ConnectivityManager.class);
  }

  private static boolean logged(String start) {
    // Matches the start of messages only, and only those logged under the MainActivity tag.
    return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.startsWith(start));
  }

  /** The API stand-in on the port that the shipped config names, with the given remote list. */
  private static com.sun.net.httpserver.HttpsServer standIn(String remoteList) throws Exception {
    File list = File.createTempFile("ga-list", ".json");
    list.deleteOnExit();
    if (remoteList == null) {
      list.delete();
    } else {
      Files.writeString(list.toPath(), remoteList);
    }
    return ApiStandIn.start(18443, list, new File("target/stand-in"));
  }

  private static void idleUntil(BooleanSupplier condition) {
    // Allows 10 s of wall time. Each pass idles the main looper, then sleeps 20 ms so the probe
    // threads can post their results. When time runs out, the test fails with "timed out".
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      ShadowLooper.idleMainLooper();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
