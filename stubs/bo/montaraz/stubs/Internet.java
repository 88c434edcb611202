/*
 * Stand-in for the internet, for the tests: the servers that the app names (terrarium tiles on
 * s3.amazonaws.com, Overpass, OpenFreeMap, OpenCellID, Open-Meteo, Celestrak) can't be reached
 * here, so one small HTTP server on 127.0.0.1 answers for them from the files of a folder.
 * Its start, once per JVM, points the https:// URLs of those hosts at it over plain HTTP;
 * every other URL keeps the JDK's own handler. The app's code is not changed for it.
 */
package bo.montaraz.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Internet {
  static final List<String> HOSTS = Arrays.asList("s3.amazonaws.com", "overpass-api.de",
      "overpass.kumi.systems", "tiles.openfreemap.org", "opencellid.org", "api.open-meteo.com",
      "geocoding-api.open-meteo.com", "celestrak.org");
  // Settings live in system properties: the URL handler and the server outlive one test's classes.
  private static final String PORT = "internet.port", ROOT = "internet.root",
      MAX = "internet.overpassMax", TOKEN = "internet.token";

  private Internet() {}

  /**
   * Serves the files of root as https://host/path from root/host/path. Overpass answers from
   * root/osm.json and refuses a box with more than overpassMax elements; OpenCellID takes
   * token and answers from root/cells.csv.
   */
  public static synchronized void start(File root, int overpassMax, String token) throws IOException {
    System.setProperty(ROOT, root.getPath());
    System.setProperty(MAX, String.valueOf(overpassMax));
    System.setProperty(TOKEN, token);
    if (System.getProperty(PORT) != null) return;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", Internet::answer);
    server.start();
    System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
    final URL jdkHttps = new URL("https://localhost/");
    URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
      @Override protected URLConnection openConnection(URL u) throws IOException {
        if (!HOSTS.contains(u.getHost())) return new URL(jdkHttps, u.toExternalForm()).openConnection();
        return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT)),
            "/" + u.getHost() + u.getFile()).openConnection();
      }
    });
  }

  private static void answer(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String query = ex.getRequestURI().getRawQuery();
    File root = new File(System.getProperty(ROOT));
    try {
      if (path.equals("/tiles.openfreemap.org/planet")) {
        send(ex, 200, "application/json", new JSONObject().put("tiles", new JSONArray()
            .put("https://tiles.openfreemap.org/planet/{z}/{x}/{y}.pbf")).toString().getBytes(StandardCharsets.UTF_8));
      } else if (path.endsWith("/api/interpreter")) {
        send(ex, 200, "application/json", overpass(root, param(query, "data")).getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/opencellid.org/ocid/downloads")) {
        if (!System.getProperty(TOKEN).equals(param(query, "token"))) {
          send(ex, 200, "text/plain", "Invalid token".getBytes(StandardCharsets.UTF_8));
        } else {
          send(ex, 200, "application/gzip", cells(root, param(query, "file").replace(".csv.gz", "")));
        }
      } else {
        File f = new File(root, path).getCanonicalFile();
        if (!f.getPath().startsWith(root.getCanonicalPath() + File.separator) || !f.isFile()) {
          send(ex, 404, "text/plain", new byte[0]);
        } else {
          send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
        }
      }
    } catch (Exception e) {
      send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  private static String param(String query, String name) {
    if (query != null) for (String kv : query.split("&")) {
      int eq = kv.indexOf('=');
      if (eq > 0 && kv.substring(0, eq).equals(name)) return URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
    }
    return "";
  }

  /** The elements of root/osm.json inside the query's [bbox:s,w,n,e]. */
  private static String overpass(File root, String q) throws Exception {
    Matcher m = Pattern.compile("\\[bbox:([^,\\]]+),([^,\\]]+),([^,\\]]+),([^,\\]]+)\\]").matcher(q);
    if (!m.find()) return "{\"remark\":\"runtime error: no bbox\",\"elements\":[]}";
    double s = Double.parseDouble(m.group(1)), w = Double.parseDouble(m.group(2));
    double n = Double.parseDouble(m.group(3)), e = Double.parseDouble(m.group(4));
    JSONArray all = new JSONObject(new String(Files.readAllBytes(new File(root, "osm.json").toPath()),
        StandardCharsets.UTF_8)).getJSONArray("elements");
    JSONArray in = new JSONArray();
    for (int i = 0; i < all.length(); i++) {
      JSONObject el = all.getJSONObject(i);
      if (inside(el, s, w, n, e)) in.put(el);
    }
    if (in.length() > Integer.parseInt(System.getProperty(MAX))) {
      return "{\"remark\":\"runtime error: Query timed out in \\\"query\\\" at line 1 after 180 seconds.\",\"elements\":[]}";
    }
    return new JSONObject().put("elements", in).toString();
  }

  /** A node by its lat/lon; a way or relation by any point of its geometry. */
  private static boolean inside(JSONObject el, double s, double w, double n, double e) throws Exception {
    if (el.has("lat")) return within(el, s, w, n, e);
    JSONArray parts = new JSONArray();
    if (el.has("geometry")) parts.put(el.getJSONArray("geometry"));
    JSONArray members = el.optJSONArray("members");
    if (members != null) for (int i = 0; i < members.length(); i++) {
      JSONArray g = members.getJSONObject(i).optJSONArray("geometry");
      if (g != null) parts.put(g);
    }
    for (int i = 0; i < parts.length(); i++) {
      JSONArray g = parts.getJSONArray(i);
      for (int k = 0; k < g.length(); k++) if (within(g.getJSONObject(k), s, w, n, e)) return true;
    }
    return false;
  }

  private static boolean within(JSONObject p, double s, double w, double n, double e) throws Exception {
    double lat = p.getDouble("lat"), lon = p.getDouble("lon");
    return lat >= s && lat <= n && lon >= w && lon <= e;
  }

  /** The header and the rows of root/cells.csv whose mcc column is mcc, gzipped. */
  private static byte[] cells(File root, String mcc) throws IOException {
    List<String> lines = Files.readAllLines(new File(root, "cells.csv").toPath(), StandardCharsets.UTF_8);
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
      for (int i = 0; i < lines.size(); i++) {
        String[] c = lines.get(i).split(",");
        if (i == 0 || (c.length > 1 && c[1].equals(mcc))) gz.write((lines.get(i) + "\n").getBytes(StandardCharsets.UTF_8));
      }
    }
    return bo.toByteArray();
  }

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream o = ex.getResponseBody()) { o.write(body); }
  }
}
