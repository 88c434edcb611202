/*
 * Answers WebView requests addressed to one fixed HTTPS host: paths under /files/ are read from
 * the app's filesDir, every other path from the www folder of the APK assets, and "/" or an empty
 * path becomes /index.html. Requests for any other host get null, meaning handle does not serve
 * them, while anything it cannot or will not open gets an empty 404. The mime lookup is shared
 * with FilesProvider.
 */
package bo.montaraz.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

// Equivalente mínimo de WebViewAssetLoader sobre los assets del APK.
final class LocalServer {
  static final String HOST = "appassets.androidplatform.net";
  static final String BASE = "https://" + HOST + "/";

  private LocalServer() {}

  static WebResourceResponse handle(Context ctx, Uri uri) {
    if (!HOST.equals(uri.getHost())) return null;
    String path = uri.getPath();
    if (path == null || path.equals("/")) path = "/index.html";
    try {
      InputStream in;
      if (path.startsWith("/files/")) {
        // Solo archivos que de verdad estén dentro de filesDir.
        File base = ctx.getFilesDir().getCanonicalFile();
        // substring(7) drops "/files/", so "/files/media/a.jpg" becomes "media/a.jpg";
        // canonicalising resolves ".." and links, and the separator appended to base keeps a
        // sibling such as "files2" from passing the prefix test.
        File f = new File(base, path.substring(7)).getCanonicalFile();
        if (!f.getPath().startsWith(base.getPath() + File.separator) || !f.isFile())
          return notFound();
        in = new FileInputStream(f);
      } else {
        // Asset paths are not canonicalised, so any ".." is refused outright.
        if (path.contains("..")) return notFound();
        in = ctx.getAssets().open("www" + path);
      }
      // media/ y el DEM del mapa se cachean un año; el resto, no-store.
      boolean inmutable = path.startsWith("/files/media/")
          || path.startsWith("/files/mapa/dem/");
      Map<String, String> h = new HashMap<>();
      // Lets scripts from other origins read these responses.
      h.put("Cache-Control", inmutable ? "max-age=31536000" : "no-store");
      h.put("Access-Control-Allow-Origin", "*");
      // A charset is given only for text extensions; binary types get null.
      return new WebResourceResponse(mime(path), isText(path) ? "utf-8" : null,
          200, "OK", h, in);
    } catch (Exception e) { return notFound(); }
  }

  private static WebResourceResponse notFound() {
    return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
        new HashMap<String, String>(), new ByteArrayInputStream(new byte[0]));
  }

  private static boolean isText(String p) {
    return p.endsWith(".html") || p.endsWith(".js") || p.endsWith(".css")
        || p.endsWith(".json") || p.endsWith(".svg") || p.endsWith(".txt")
        || p.endsWith(".ndjson");
  }

  static String mime(String p) {
    // Lowercasing first lets ".JPG" or ".Html" match the same types.
    p = p.toLowerCase();
    if (p.endsWith(".html")) return "text/html";
    if (p.endsWith(".js")) return "application/javascript";
    if (p.endsWith(".css")) return "text/css";
    if (p.endsWith(".json")) return "application/json";
    if (p.endsWith(".svg")) return "image/svg+xml";
    if (p.endsWith(".png")) return "image/png";
    if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
    if (p.endsWith(".webp")) return "image/webp";
    if (p.endsWith(".woff2")) return "font/woff2";
    if (p.endsWith(".mp4")) return "video/mp4";
    if (p.endsWith(".3gp")) return "video/3gpp";
    if (p.endsWith(".zip")) return "application/zip";
    if (p.endsWith(".txt") || p.endsWith(".ndjson")) return "text/plain";
    return "application/octet-stream";
  }
}
