/*
 * Tests NetworkCompatibilityManager's choice between a direct connection, the system proxy and the
 * fallback ports. Each test builds a manager on the application context. tearDown stops it and
 * puts back the ProxySelector that was default before the test. The fallback is found through real
 * loopback sockets on 10808 and 10809, so those ports must be free on the machine that runs the
 * tests. logStatus is the call after which the test checks which selector is installed.
 */
package com.ixratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The proxy rules, with the fallback ports of the shipped public/network-config.json (10808, 10809). */
@RunWith(RobolectricTestRunner.class)
public class NetworkCompatibilityManagerTest {
  private static final URI API = URI.create("https://api.example.test/rst/app/home");
  /**
   * Taken when the test instance is created, before the manager can install its own selector.
   */
  private final ProxySelector original = ProxySelector.getDefault();
  private ConnectivityManager connectivity;
  private NetworkCompatibilityManager manager;

  @Before
  public void setUp() {
    Context context = RuntimeEnvironment.getApplication();
    connectivity = context.getSystemService(ConnectivityManager.class);
    manager = new NetworkCompatibilityManager(context);
  }

  @After
  public void tearDown() {
    manager.stop();
    ProxySelector.setDefault(original);
  }

  @Test
  public void withoutVpnOrSystemProxyRequestsGoDirect() {
    manager.logStatus();
    // With neither a VPN nor a system proxy, logStatus leaves the default selector in place.
    assertSame(original, ProxySelector.getDefault());
    assertSame(Proxy.NO_PROXY, manager.getExplicitProxy());
  }

  @Test
  public void vpnUsesTheFirstReachableFallbackPortWithItsProxyType() throws Exception {
    setVpn();
    // A VPN alone is not enough: with no port listening, the explicit proxy stays NO_PROXY.
    assertSame(Proxy.NO_PROXY, manager.getExplicitProxy());
    try (ServerSocket http = listen(10809)) {
      // 10809 gives an HTTP proxy. With 10808 also listening, the SOCKS proxy on 10808 wins, so
      // 10808 is tried first.
      assertEquals(proxy(Proxy.Type.HTTP, 10809), manager.getExplicitProxy());
      manager.logStatus();
      // The installed selector sends the API through the proxy but sends loopback URIs direct.
      assertEquals(Collections.singletonList(proxy(Proxy.Type.HTTP, 10809)), ProxySelector.getDefault().select(API));
      assertEquals(Collections.singletonList(Proxy.NO_PROXY),
          ProxySelector.getDefault().select(URI.create("https://localhost:18443/ga.json")));
      try (ServerSocket socks = listen(10808)) {
        assertEquals(proxy(Proxy.Type.SOCKS, 10808), manager.getExplicitProxy());
      }
    }
    // Once the sockets are closed, logStatus finds no proxy and puts the original selector back.
    manager.logStatus();
    assertSame(original, ProxySelector.getDefault());
  }

  @Test
  public void systemProxyWinsOverTheFallback() throws Exception {
    // A system proxy on the default (null) network is applied without a VPN. It still beats the
    // fallback when a VPN is present and 10809 is listening.
    shadowOf(connectivity).setProxyForNetwork(null, ProxyInfo.buildDirectProxy("proxy.example.test", 3128));
    Proxy system = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("proxy.example.test", 3128));
    manager.logStatus();
    assertEquals(Collections.singletonList(system), ProxySelector.getDefault().select(API));
    setVpn();
    try (ServerSocket http = listen(10809)) {
      assertEquals(system, manager.getExplicitProxy());
    }
  }

  private void setVpn() {
    NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
    shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), vpn);
  }

  private static ServerSocket listen(int port) throws Exception {
    return new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
  }

  private static Proxy proxy(Proxy.Type type, int port) {
    return new Proxy(type, new InetSocketAddress("127.0.0.1", port));
  }
}
