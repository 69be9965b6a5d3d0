/*
 * Keeps the process-wide default ProxySelector in line with Android's network state, so the app's
 * connections go through the system proxy, through a local fallback proxy while a VPN is active,
 * or direct. The constructor reads the fallback host and ports from a bundled JSON asset, and
 * start registers a default-network callback whose availability events are debounced on the main
 * looper and then re-checked on a worker thread. logStatus reads the active network and system
 * proxy, records the VPN state and hands both to applyProxySelector, which installs or removes the
 * selector. getExplicitProxy makes the same choice for a single request without installing
 * anything, and stop unregisters the callback and restores the selector captured at construction.
 */
package com.ixratra.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkCompatibilityManager {
    private static final String TAG = "NetworkCompat";
    /**
     * Events closer together than this collapse into a single re-check two seconds after the last
     * one.
     */
    private static final long NETWORK_CHANGE_DEBOUNCE_MS = 2_000L;
    private final ConnectivityManager connectivityManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Captured once at construction; every clear path restores this selector rather than null.
     */
    private final ProxySelector originalProxySelector = ProxySelector.getDefault();
    private ConnectivityManager.NetworkCallback callback;
    private Listener listener;
    /**
     * Host and port of the installed selector let a repeat apply with the same target return
     * without replacing it.
     */
    private ProxySelector installedProxySelector;
    private String installedProxyHost;
    private int installedProxyPort;
    /**
     * Volatile because these flags are written on worker threads and read on others, including
     * inside select() on request threads.
     */
    private volatile boolean lastVpnActive;
    private volatile boolean vpnStateInitialized;
    private volatile boolean stopped;
    /**
     * Defaults stay in effect if the config asset is missing or invalid; fallbackProxyPort is
     * later overwritten by whichever probed port accepts a connection.
     */
    private String fallbackProxyHost = "127.0.0.1";
    private int fallbackProxyPort = 10808;
    private int[] fallbackProxyPorts = new int[] {2080, 10809};
    /**
     * A single Runnable instance is needed so removeCallbacks in changed() can cancel the pending
     * run.
     */
    private final Runnable debouncedChange = this::notifyChanged;

    public NetworkCompatibilityManager(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        loadFallbackProxy(context);
    }

    /**
     * Any failure while reading or parsing is only logged, and fields already assigned before the
     * failure keep their new values.
     */
    private void loadFallbackProxy(Context context) {
        try {
            InputStream input = context.getAssets().open("public/network-config.json");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            input.close();
            JSONObject config = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            fallbackProxyHost = config.optString("fallbackProxyHost", fallbackProxyHost).trim();
            fallbackProxyPort = config.optInt("fallbackProxyPort", fallbackProxyPort);
            JSONArray configuredPorts = config.optJSONArray("fallbackProxyPorts");
            // Out-of-range entries are dropped, e.g. [0, 2080, 70000] becomes [2080]; an empty or
            // all-invalid array keeps the default port list.
            if (configuredPorts != null && configuredPorts.length() > 0) {
                ArrayList<Integer> ports = new ArrayList<>();
                for (int index = 0; index < configuredPorts.length(); index += 1) {
                    int port = configuredPorts.optInt(index, 0);
                    if (port > 0 && port <= 65535) ports.add(port);
                }
                if (!ports.isEmpty()) {
                    fallbackProxyPorts = new int[ports.size()];
                    for (int index = 0; index < ports.size(); index += 1) fallbackProxyPorts[index] = ports.get(index);
                }
            }
            Log.i(TAG, "Fallback proxy configured: " + fallbackProxyHost + ":" + Arrays.toString(fallbackProxyPorts));
        } catch (Exception error) {
            Log.w(TAG, "Fallback proxy config unavailable", error);
        }
    }

    /**
     * A second start while a callback is registered only replaces the listener and runs logStatus
     * on the calling thread, including its socket probes. After stop, callback is null, so a fresh
     * callback is registered.
     */
    public void start(Listener listener) {
        this.listener = listener;
        stopped = false;
        if (connectivityManager == null || callback != null) {
            logStatus();
            return;
        }

        // Only onAvailable and onLost trigger a re-check; capability and link-property updates are
        // ignored.
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                changed();
            }

            @Override
            public void onLost(Network network) {
                changed();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {}

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties properties) {}
        };
        try {
            // Below API 24 no callback is registered, yet callback stays non-null, so later starts
            // take the early return.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(callback);
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "Unable to register network callback", error);
        }
        // Seeds the VPN baseline before the first change event so notifyChanged can compare
        // against it.
        lastVpnActive = isVpnActive(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? connectivityManager.getActiveNetwork()
                : null);
        vpnStateInitialized = true;

        // Proxy reachability probes open sockets, so run the initial status off the calling thread.
        new Thread(this::logStatus, "NetworkCompatInit").start();
    }

    /**
     * Each event cancels the pending run and reschedules it, so a burst of events within two
     * seconds yields one notifyChanged.
     */
    private void changed() {
        mainHandler.removeCallbacks(debouncedChange);
        mainHandler.postDelayed(debouncedChange, NETWORK_CHANGE_DEBOUNCE_MS);
    }

    /**
     * Runs on its own thread because the VPN query and logStatus's proxy probes can block. The
     * listener is told only when VPN state flips: with lastVpnActive false and a VPN coming up,
     * logStatus runs and the listener is posted; a Wi-Fi to cellular switch with no VPN change
     * does nothing.
     */
    private void notifyChanged() {
        new Thread(() -> {
            Network activeNetwork = connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? connectivityManager.getActiveNetwork()
                    : null;
            boolean vpnActive = isVpnActive(activeNetwork);
            if (!vpnStateInitialized || vpnActive != lastVpnActive) {
                logStatus();
                // The listener is read once into a local so a concurrent stop nulling the field
                // cannot cause a null call.
                Listener currentListener = listener;
                if (currentListener != null) mainHandler.post(currentListener::onNetworkChanged);
            }
        }, "NetworkCompatChange").start();
    }

    /**
     * Below API 23 both values stay null, so the VPN reads as inactive and any installed selector
     * is removed.
     */
    public void logStatus() {
        if (connectivityManager == null) return;
        Network active = null;
        ProxyInfo defaultProxy = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                active = connectivityManager.getActiveNetwork();
                defaultProxy = connectivityManager.getDefaultProxy();
            }
        } catch (SecurityException error) {
            Log.w(TAG, "Network state unavailable; continuing with configured proxy", error);
        }
        boolean vpnActive = isVpnActive(active);
        lastVpnActive = vpnActive;
        vpnStateInitialized = true;
        Log.i(TAG, "Network=" + active + ", proxy=" + defaultProxy + ", VPN=" + vpnActive);
        // Applied before the early return below, so the selector is updated even when there is no
        // active network; the remaining lines only log details.
        applyProxySelector(defaultProxy, vpnActive);
        if (active == null) return;
        NetworkCapabilities capabilities = null;
        LinkProperties properties = null;
        try {
            capabilities = connectivityManager.getNetworkCapabilities(active);
            properties = connectivityManager.getLinkProperties(active);
        } catch (SecurityException error) {
            Log.w(TAG, "Network details unavailable", error);
        }
        if (capabilities != null) {
            Log.i(TAG, "VPN=" + capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    + ", INTERNET=" + capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        }
        if (properties != null) {
            Log.i(TAG, "DNS=" + properties.getDnsServers()
                    + ", routes=" + properties.getRoutes()
                    + ", mtu=" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? properties.getMtu() : "unknown"));
        }
    }

    /**
     * Synchronized with stop so an install cannot interleave with teardown, and the stopped check
     * keeps a late worker thread from reinstalling after stop. A system proxy with a host and
     * positive port is used whatever the VPN state; otherwise no VPN or no reachable fallback port
     * clears the selector, and a reachable fallback installs the fallback host with the probed
     * port.
     */
    private synchronized void applyProxySelector(ProxyInfo proxy, boolean vpnActive) {
        if (stopped) return;
        String host = proxy == null ? null : proxy.getHost();
        int port = proxy == null ? 0 : proxy.getPort();
        final boolean systemProxy = host != null && port > 0;
        if (!systemProxy) {
            if (!vpnActive) {
                clearInstalledProxySelector();
                Log.i(TAG, "VPN is inactive; using direct network routing");
                return;
            }
            if (!isFallbackProxyReachable()) {
                clearInstalledProxySelector();
                Log.i(TAG, "No reachable local proxy; using direct network routing");
                return;
            }
            host = fallbackProxyHost;
            port = fallbackProxyPort;
            Log.i(TAG, "Using reachable fallback proxy: " + host + ":" + port);
        }
        if (host == null || port <= 0) {
            if (installedProxySelector != null) {
                ProxySelector.setDefault(originalProxySelector);
                installedProxySelector = null;
                Log.i(TAG, "App proxy selector cleared; using default network routing");
            }
            return;
        }
        // The same target is already installed, so the existing selector is kept.
        if (installedProxySelector != null
                && host.equals(installedProxyHost)
                && port == installedProxyPort) {
            return;
        }

        installedProxyHost = host;
        installedProxyPort = port;
        final String proxyHost = host;
        final int proxyPort = port;
        installedProxySelector = new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // URIs without a host and loopback hosts always go direct, so local traffic never
                // passes through the proxy.
                String host = uri == null ? null : uri.getHost();
                if (host == null || "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host) || "::1".equals(host)) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                // A system proxy is always used. The fallback's VPN state is checked on every
                // request: when the VPN drops, requests go direct before the debounced refresh
                // removes the selector.
                Network currentNetwork = connectivityManager != null
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? connectivityManager.getActiveNetwork() : null;
                // systemProxy is fixed when the selector is built; only the fallback case consults
                // the live network on each request.
                return systemProxy || isVpnActive(currentNetwork)
                        ? Collections.singletonList(new Proxy(proxyTypeForPort(proxyPort), new InetSocketAddress(proxyHost, proxyPort)))
                        : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress socketAddress, IOException error) {
                Log.w(TAG, "App proxy connection failed: " + uri, error);
            }
        };
        // This replaces the JVM-wide default, so every client that consults
        // ProxySelector.getDefault(), such as HttpURLConnection, picks it up.
        ProxySelector.setDefault(installedProxySelector);
        Log.i(TAG, "App proxy selector installed: " + host + ":" + port);
    }

    /**
     * Not synchronized and does not check stopped; it may probe fallback ports, blocking up to 150
     * ms per closed port, e.g. about 300 ms when both default ports are closed.
     */
    public Proxy getExplicitProxy() {
        String host = null;
        int port = 0;
        try {
            ProxyInfo defaultProxy = connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? connectivityManager.getDefaultProxy() : null;
            host = defaultProxy == null ? null : defaultProxy.getHost();
            port = defaultProxy == null ? 0 : defaultProxy.getPort();
        } catch (SecurityException error) {
            Log.w(TAG, "System proxy unavailable; using configured fallback", error);
        }
        if (host == null || host.trim().isEmpty() || port <= 0) {
            boolean useFallback = isVpnActive(connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? connectivityManager.getActiveNetwork() : null);
            if (!useFallback) {
                Log.i(TAG, "VPN is inactive; explicit request uses direct routing");
                return Proxy.NO_PROXY;
            }
            if (!isFallbackProxyReachable()) {
                Log.i(TAG, "No reachable local proxy; explicit request uses direct routing");
                return Proxy.NO_PROXY;
            }
            host = fallbackProxyHost;
            port = fallbackProxyPort;
        }
        if (host == null || host.trim().isEmpty() || port <= 0) return Proxy.NO_PROXY;
        // The proxy type comes from the port alone, the same rule the installed selector uses.
        Proxy proxy = new Proxy(proxyTypeForPort(port), new InetSocketAddress(host, port));
        Log.d(TAG, "Explicit proxy for app request: " + host + ":" + port + " type=" + proxyTypeForPort(port));
        return proxy;
    }

    /**
     * A null network, missing manager, absent capabilities or a SecurityException all count as no
     * VPN, which sends callers to direct routing.
     */
    private boolean isVpnActive(Network network) {
        if (network == null || connectivityManager == null) return false;
        try {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (SecurityException error) {
            return false;
        }
    }

    /**
     * Forgetting host and port as well means the next apply with the same target reinstalls
     * instead of returning early.
     */
    private void clearInstalledProxySelector() {
        if (installedProxySelector == null) return;
        ProxySelector.setDefault(originalProxySelector);
        installedProxySelector = null;
        installedProxyHost = null;
        installedProxyPort = 0;
    }

    /**
     * Only the two listed ports map to SOCKS; any other port, e.g. 2080, gets HTTP.
     */
    private static Proxy.Type proxyTypeForPort(int port) {
        return port == 10808 || port == 7891 ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
    }

    private void installProxySelector(String host, int port) {
        if (host == null || host.trim().isEmpty() || port <= 0) return;
        if (installedProxySelector != null
                && host.equals(installedProxyHost)
                && port == installedProxyPort) {
            return;
        }
        installedProxyHost = host;
        installedProxyPort = port;
        final String proxyHost = host;
        final int proxyPort = port;
        installedProxySelector = new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri == null ? null : uri.getHost();
                if (host == null || "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host) || "::1".equals(host)) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                Network currentNetwork = connectivityManager != null
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? connectivityManager.getActiveNetwork() : null;
                return isVpnActive(currentNetwork)
                        ? Collections.singletonList(new Proxy(proxyTypeForPort(proxyPort), new InetSocketAddress(proxyHost, proxyPort)))
                        : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress socketAddress, IOException error) {
                Log.w(TAG, "App proxy connection failed: " + uri, error);
            }
        };
        ProxySelector.setDefault(installedProxySelector);
        Log.i(TAG, "App proxy selector installed: " + host + ":" + port);
    }

    /**
     * Ports are tried in configured order with a 150 ms connect timeout each, and the first
     * success is written to fallbackProxyPort. With [2080, 10809], a refused 2080 and an accepting
     * 10809 set the port to 10809, an HTTP proxy. Callers read fallbackProxyPort only after a true
     * return, so they always get a probed port.
     */
    private boolean isFallbackProxyReachable() {
        if (fallbackProxyHost == null || fallbackProxyHost.isEmpty()) return false;
        for (int port : fallbackProxyPorts) {
            if (port <= 0 || port > 65535) continue;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(fallbackProxyHost, port), 150);
                fallbackProxyPort = port;
                Log.i(TAG, "Fallback proxy reachable: " + fallbackProxyHost + ":" + port);
                return true;
            } catch (Exception error) {
                // Not reachable on this port; try the next one.
            }
        }
        Log.w(TAG, "Fallback proxy unavailable on ports " + Arrays.toString(fallbackProxyPorts));
        return false;
    }

    /**
     * Clearing all main-handler messages drops both a pending debounced change and any queued
     * listener post. Worker threads that are already running still finish, but their
     * applyProxySelector calls return early because stopped is set.
     */
    public synchronized void stop() {
        stopped = true;
        if (connectivityManager != null && callback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(callback);
            } catch (RuntimeException error) {
                Log.w(TAG, "Unable to unregister network callback", error);
            }
            callback = null;
        }
        if (installedProxySelector != null) {
            ProxySelector.setDefault(originalProxySelector);
            installedProxySelector = null;
        }
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Invoked on the main thread, only after a change in VPN state has been detected.
     */
    public interface Listener {
        void onNetworkChanged();
    }
}
