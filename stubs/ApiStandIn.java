/*
 * Stand-in for the app's API server and for the remote API domain list (ga.json), neither of which
 * can be had here. It serves HTTPS on loopback: GET /rst/app/home answers 200 as an API home would,
 * and GET /ga.json returns the JSON file that it is given, read anew on each request so that a run
 * can change it. Its certificate is made with keytool when it starts; the app's start trusts it
 * through the javax.net.ssl.trustStore setting, which points at the trust store written beside it.
 *
 * Run: java stubs/ApiStandIn.java PORT GA_JSON_FILE STORE_DIR
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiStandIn {
  static final String PASSWORD = "stand-in";

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
    System.out.println("API stand-in listening on https://localhost:" + args[0]);
  }

  public static HttpsServer start(int port, File gaJson, File storeDir) throws Exception {
    File keyStore = makeCertificate(storeDir);
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStore)) {
      keys.load(in, PASSWORD.toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/rst/app/home", exchange -> reply(exchange, 200, "{\"code\":0,\"msg\":\"ok\"}".getBytes()));
    server.createContext("/ga.json", exchange -> {
      if (gaJson.isFile()) {
        reply(exchange, 200, Files.readAllBytes(gaJson.toPath()));
      } else {
        reply(exchange, 404, "{}".getBytes());
      }
    });
    server.start();
    return server;
  }

  /** Makes the server's key (stand-in.p12) and the trust store that holds its certificate (trust.p12). */
  public static File makeCertificate(File storeDir) throws Exception {
    File keyStore = new File(storeDir, "stand-in.p12");
    File certificate = new File(storeDir, "stand-in.cer");
    File trustStore = new File(storeDir, "trust.p12");
    if (keyStore.isFile() && trustStore.isFile()) {
      return keyStore;
    }
    storeDir.mkdirs();
    keyStore.delete();
    trustStore.delete();
    keytool("-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", keyStore.getPath());
    keytool("-exportcert", "-rfc", "-alias", "stand-in", "-keystore", keyStore.getPath(), "-file", certificate.getPath());
    keytool("-importcert", "-noprompt", "-alias", "stand-in", "-keystore", trustStore.getPath(),
        "-file", certificate.getPath());
    return keyStore;
  }

  static void keytool(String... args) throws Exception {
    String[] command = new String[args.length + 5];
    command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    System.arraycopy(args, 0, command, 1, args.length);
    command[args.length + 1] = "-storetype";
    command[args.length + 2] = "PKCS12";
    command[args.length + 3] = "-storepass";
    command[args.length + 4] = PASSWORD;
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes());
    if (process.waitFor() != 0) {
      throw new IllegalStateException("keytool failed: " + output);
    }
  }

  static void reply(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
