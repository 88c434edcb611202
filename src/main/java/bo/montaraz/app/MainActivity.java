/*
 * Hosts the single WebView that runs the interface and connects it to native features. Every page
 * request goes to LocalServer, and links to other hosts open in outside apps. The page calls
 * native code through Bridge, and answers come back through window.__nativeCb carrying the id the
 * page supplied. Each system activity (camera, gallery, save, open) stores its callback id in a
 * field before launching; onActivityResult takes and clears that id, then does the file work on a
 * background thread. Launch intents carry either an alarm route or a content Uri to a zip; readZip
 * turns the zip into JSON, which waits until onPageFinished marks the page ready.
 */
package bo.montaraz.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Única ventana. Aloja un WebView con la interfaz, y sirve también como puente
 * con los lectores de hardware (sensores, presión, cámara) y el sistema
 * (permisos, archivos, compartir).
 *
 * La interfaz se sirve a través de https://appassets.androidplatform.net
 * (LocalServer intercepta las peticiones).
 */
public class MainActivity extends Activity {

  /**
   * Created in onCreate; code that runs JavaScript checks it for null first.
   */
  WebView web;
  Sensors sensors;

  // Pendientes de callbacks de actividades del sistema.
  private final Map<Integer, String> permCbs = new HashMap<>();
  /**
   * Permission request codes are made by pre-incrementing this, so the first request uses 31.
   * permCbs maps each code to its JavaScript callback id until the result arrives.
   */
  private int permSeq = REQ_PERM;
  /**
   * Each kind of system activity holds one pending callback id. A second launch of the same kind
   * before the first returns replaces the id, so only the latest caller gets an answer.
   */
  private String cbCapture, cbPick, cbSave, cbOpen, pendingImport;
  /**
   * Output file given to the camera app; onActivityResult reads it and clears the field.
   */
  private File captureFile;
  private File saveSource;
  /**
   * Set only in onPageFinished; before then, imports and routes are held instead of evaluated.
   */
  private boolean pageReady;
  /**
   * Holds an alarm route that arrived before the page finished loading.
   */
  String pendingRoute;
  static final int REQ_PHOTO = 11, REQ_VIDEO = 12, REQ_PICK = 13, REQ_SAVE = 14, REQ_OPEN = 15, REQ_PERM = 30;

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);

    // Made before the WebView so the same Sensors instance can be given to Bridge and stopped in
    // the lifecycle methods.
    sensors = new Sensors(this);

    // ============ WebView ============
    web = new WebView(this);
    web.setBackgroundColor(0xFF0F2027); // mismo fondo que la app, sin destello blanco

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);            // la app guarda sus datos en el teléfono
    s.setAllowFileAccess(false);             // no leer archivos del sistema
    s.setAllowContentAccess(false);
    // Lets the page start audio or video without a tap.
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setTextZoom(100);                      // ignorar el "tamaño de letra" del sistema
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    web.setVerticalScrollBarEnabled(false);

    // Page scripts reach Bridge as window.AndroidBridge.
    web.addJavascriptInterface(new Bridge(this, sensors), "AndroidBridge");
    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        // Every request, page assets included, goes to LocalServer; a null return lets the WebView
        // load the request normally.
        return LocalServer.handle(MainActivity.this, req.getUrl());
      }
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Uri u = req.getUrl();
        String host = u.getHost();
        if (LocalServer.HOST.equals(host)) return false;   // la app se queda adentro
        // When no app can open the link, the exception is swallowed and the tap does nothing.
        // Returning true keeps the WebView from loading the link itself.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
        return true;
      }
      @Override
      public void onPageFinished(WebView view, String url) {
        pageReady = true;
        // The pending import is cleared before delivery, so it is delivered once even if
        // onPageFinished fires again.
        if (pendingImport != null) { String c = pendingImport; pendingImport = null; deliverImport(c); }
      }
    });

    // Must follow the WebView setup, because the layout places web inside the window.
    setupLayout();

    // Canales de notificación de las alarmas.
    AlarmScheduler.ensureChannels(this);

    web.loadUrl(LocalServer.BASE + "index.html");

    // The launching intent is handled while the page is still loading, so any route or import it
    // carries is held for later.
    handleIntent(getIntent());
  }

  // ============ Bordes-a-borde (API 30+) ============
  View topBar, bottomBar;
  /**
   * On API 30+ the WebView sits between two colored strips whose heights follow the system bar and
   * cutout insets.
   */
  private void setupLayout() {
    if (Build.VERSION.SDK_INT < 30) { // antes de API 30: la ventana ya ocupa todo sola
      setContentView(web);
      return;
    }
    // Los botones del sistema Y la isla/recorte de la cámara no son ventana
    // dibujable; miden cero en onCreate. Hay que aplicar los insets en caliente:
    // las barras superior e inferior respaldan el color de la app (la isla cae
    // sobre la superior), y los costados dejan respiro alrededor del contenido.
    getWindow().setDecorFitsSystemWindows(false);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xFF0F2027);
    topBar = new View(this); topBar.setBackgroundColor(0xFF0F2027);
    bottomBar = new View(this); bottomBar.setBackgroundColor(0xFF0B181D);
    // Width -1 matches the parent. The strips start at height 0, and the WebView's weight of 1
    // gives it all the height they leave.
    root.addView(topBar, new LinearLayout.LayoutParams(-1, 0));
    root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
    root.addView(bottomBar, new LinearLayout.LayoutParams(-1, 0));
    root.setOnApplyWindowInsetsListener((v, ins) -> {
      // Includes the camera cutout, so a notch or island adds to the top strip.
      Insets bars = ins.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      Insets ime = ins.getInsets(WindowInsets.Type.ime()); // el teclado también cuenta como inferior
      v.setPadding(bars.left, 0, bars.right, 0);
      topBar.getLayoutParams().height = bars.top;
      // Example: a 48 px navigation bar with an 800 px keyboard makes the bottom strip 800 px, so
      // the WebView shrinks to sit above the keyboard.
      bottomBar.getLayoutParams().height = Math.max(bars.bottom, ime.bottom);
      topBar.requestLayout(); bottomBar.requestLayout();
      // Consumed here so the WebView does not apply the same insets a second time.
      return WindowInsets.CONSUMED;
    });
    setContentView(root);

    // On API 33+ Back goes through the dispatcher to handleBack; onBackPressed covers older
    // versions.
    if (Build.VERSION.SDK_INT >= 33) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
            @Override public void onBackInvoked() { handleBack(); }
          });
    }
  }

  // ============ Barras del sistema ============
  /** Pantalla completa (las barras vuelven con un barrido desde el borde). */
  void setFullScreen(boolean on) {
    // Does nothing below API 30.
    if (Build.VERSION.SDK_INT >= 30) {
      WindowInsetsController c = getWindow().getInsetsController();
      if (c == null) return;
      // Hidden bars come back for a moment after a swipe from the edge.
      if (on) { c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsets.Type.systemBars()); }
      else c.show(WindowInsets.Type.systemBars());
    }
  }

  /** Color de las barras del sistema: lo que pida la página (el tema). Desde
   *  API 30 el color lo dibuja la app; antes, el sistema. */
  @SuppressWarnings("deprecation")
  void setBarColors(String topHex, String bottomHex) {
    // A malformed color makes parseColor throw, which stops the later steps. For example, a bad
    // topHex leaves both strips and the system bars unchanged.
    try {
      if (topBar != null) topBar.setBackgroundColor(Color.parseColor(topHex));
      if (bottomBar != null) bottomBar.setBackgroundColor(Color.parseColor(bottomHex));
      // Below API 30 there are no strips, so the system draws the bar colors.
      if (Build.VERSION.SDK_INT < 30) {
        getWindow().setStatusBarColor(Color.parseColor(topHex));
        getWindow().setNavigationBarColor(Color.parseColor(bottomHex));
      }
    } catch (Exception ignored) {}
  }

  // ============ Botón Atrás ============
  @Override
  public void onBackPressed() { handleBack(); }

  void handleBack() {
    if (web == null) { finish(); return; }
    // The page decides: evaluateJavascript returns the result as JSON text, so only a boolean true
    // from window.__onBack arrives as "true". With no handler, or any other result, the task moves
    // to the background and the activity is not finished.
    web.evaluateJavascript("(window.__onBack ? window.__onBack() : false)", v -> {
      if (!"true".equals(v)) moveTaskToBack(true);
    });
  }

  // ============ Ciclo de vida ============
  @Override
  protected void onPause() {
    super.onPause();
    sensors.stopAll(); // detener los sensores mientras la app no está en pantalla
    // Tells the page it is leaving the screen, if it defined a handler.
    if (web != null) web.evaluateJavascript("window.__onPause && window.__onPause()", null);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Only the pressure reader is restarted here.
    sensors.resumePressure();
    if (web != null) web.evaluateJavascript("window.__onResume && window.__onResume()", null);
  }

  /**
   * Sensors are stopped before the activity is destroyed.
   */
  @Override
  protected void onDestroy() { sensors.stopAll(); super.onDestroy(); }

  // ============ Puente callbacks → JavaScript (hilo principal) ============
  void callJs(final String expr) {
    // May be called from any thread; the script is posted to the UI thread, where the WebView must
    // be used.
    runOnUiThread(() -> { if (web != null) web.evaluateJavascript(expr, null); });
  }
  /**
   * A null id sends nothing. Example: id "a1", ok false, payload "cancelado" runs
   * window.__nativeCb("a1",false,"cancelado"); a null payload becomes an empty string.
   */
  void callJsString(final String id, final boolean ok, final String payload) {
    if (id == null) return;
    runOnUiThread(() -> { if (web != null) web.evaluateJavascript(
        "window.__nativeCb(" + JSONObject.quote(id) + "," + ok + "," + JSONObject.quote(payload == null ? "" : payload) + ")", null); });
  }

  // ============ Permisos comunes ============
  void askPermissions(final String id, final String[] perms) {
    runOnUiThread(() -> {
      boolean all = true;
      for (String p : perms) if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) all = false;
      // When every permission is already granted, the page gets "ok" at once and no dialog is
      // shown.
      if (all) { callJsString(id, true, "ok"); return; }
      int req = ++permSeq;
      permCbs.put(req, id);
      requestPermissions(perms, req);
    });
  }

  @Override
  public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
    // Removing the entry answers each request once; codes not in the map are ignored.
    String id = permCbs.remove(req);
    if (id == null) return;
    boolean gotAny = false;
    // A partial grant counts as success. Example: two permissions asked, one granted, so ok is
    // true.
    for (int r : res) if (r == PackageManager.PERMISSION_GRANTED) gotAny = true;
    // Sensors are told that permission changed whenever at least one permission was granted.
    if (gotAny) sensors.onPermissionGranted();
    callJsString(id, gotAny, gotAny ? "ok" : "denegado");
  }

  // ============ Cámara: foto o video ============
  void startCapture(final String id, final boolean wantVideo) {
    runOnUiThread(() -> {
      try {
        File dir = FilesProvider.dirFor(this, "camera");
        dir.mkdirs();
        // The file name is "cap_" plus a new id, ending in .mp4 for video or .jpg for a photo.
        captureFile = new File(dir, "cap_" + MediaUtil.newId() + (wantVideo ? ".mp4" : ".jpg"));
        Uri uri = FilesProvider.uriFor("camera", captureFile.getName());
        Intent i = new Intent(wantVideo ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The Uri is also set as ClipData so the read and write grant flags reach the camera app.
        i.setClipData(ClipData.newRawUri("", uri));
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cbCapture = id;
        startActivityForResult(i, wantVideo ? REQ_VIDEO : REQ_PHOTO);
      } catch (Exception e) {
        // Launch failures, such as no camera app, are reported as "sin_camara".
        callJsString(id, false, "sin_camara");
      }
    });
  }

  // ============ Galería: imágenes y videos ============
  void startPick(final String id) {
    runOnUiThread(() -> {
      try {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        cbPick = id;
        startActivityForResult(Intent.createChooser(i, "Elegir fotos o videos"), REQ_PICK);
      } catch (Exception e) {
        callJsString(id, false, "galeria");
      }
    });
  }

  /** Convierte archivos importados en el JSON que entiende la app:
   *  [{p, t:"img"|"vid", th:"archivo-miniatura"}]  */
  private JSONObject item(String name, String t, String thumb) throws Exception {
    JSONObject o = new JSONObject(); o.put("p", name); o.put("t", t);
    // The "th" key is added only for a non-empty thumbnail, so image items carry just "p" and "t".
    if (thumb != null && thumb.length() > 0) o.put("th", thumb);
    return o;
  }

  // ============ Respaldo: copia a cualquier carpeta o unidad (Save As) ============
  void startSaveCopy(final String id, final File src) {
    runOnUiThread(() -> {
      try {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/zip");
        // Offers the source file's name as the default name in the picker.
        i.putExtra(Intent.EXTRA_TITLE, src.getName());
        // The source file is kept until the save result arrives.
        cbSave = id; saveSource = src;
        startActivityForResult(i, REQ_SAVE);
      } catch (Exception e) { callJsString(id, false, "selector"); }
    });
  }

  // ============ Restaurar: elegir un paquete .zip desde cualquier carpeta ============
  void startOpenZip(final String id) {
    runOnUiThread(() -> {
      try {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // Zip files are accepted whichever of these three MIME types the provider reports.
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip", "application/x-zip-compressed", "application/octet-stream"});
        cbOpen = id;
        startActivityForResult(i, REQ_OPEN);
      } catch (Exception e) { callJsString(id, false, "selector"); }
    });
  }

  // ============ ZIP de Montaraz → JSON (datos + fotos y videos) ============
  String readZip(Uri uri) throws Exception {
    // Runs on background threads; it reads the whole stream from the content resolver.
    InputStream in = getContentResolver().openInputStream(uri);
    if (in == null) throw new Exception("sin datos");
    // Limits datos.json to 30 MiB. The size is checked after each 64 KiB chunk, so reading stops
    // as soon as the limit is passed.
    int N_JSON = 30 * 1024 * 1024;
    String json = null; File dir = MediaUtil.mediaDir(this);
    ZipInputStream z = new ZipInputStream(new BufferedInputStream(in));
    byte[] buf = new byte[65536];
    try {
      ZipEntry e;
      while ((e = z.getNextEntry()) != null) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        // Matches only the exact top-level name; if the zip holds it twice, the last copy wins.
        if ("datos.json".equals(n)) {
          ByteArrayOutputStream bo = new ByteArrayOutputStream(); int r;
          while ((r = z.read(buf)) > 0) { bo.write(buf, 0, r); if (bo.size() > N_JSON) throw new Exception("demasiado grande"); }
          json = bo.toString("UTF-8");
        } else if (n.startsWith("media/")) {
          // Drops the 6-character "media/" prefix.
          String fn = n.substring(6);
          // solo nombres simples de fotos o videos, sin rutas
          if (!fn.matches("[A-Za-z0-9_.\\-]{1,120}") || fn.startsWith(".")) continue;
          if (!(fn.endsWith(".jpg") || fn.endsWith(".mp4"))) continue;
          // An existing file is never overwritten; the entry is skipped and closeEntry moves past
          // its data.
          File f = new File(dir, fn); if (f.exists()) continue;
          // Writes to a ".part" file and then renames it, so a half-written file never appears
          // under its final name.
          File part = new File(dir, fn + ".part");
          FileOutputStream fo = new FileOutputStream(part); int r;
          try { while ((r = z.read(buf)) > 0) fo.write(buf, 0, r); }
          catch (Exception x) { fo.close(); part.delete(); throw x; }
          fo.close(); part.renameTo(f);
        }
        z.closeEntry();
      }
    } finally { z.close(); }
    // A zip without datos.json is rejected, even though its valid media files were already written
    // to the media folder.
    if (json == null) throw new Exception("no es de Montaraz");
    return json;
  }

  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    boolean ok = res == RESULT_OK;
    switch (req) {
      case REQ_PHOTO:
      case REQ_VIDEO: {
        // The callback id and capture file are taken and cleared first, so the next launch starts
        // with empty fields.
        final String id = cbCapture; cbCapture = null;
        final File f = captureFile; captureFile = null;
        final boolean video = req == REQ_VIDEO;
        // On cancel, the camera's output file is deleted.
        if (!ok || f == null) { if (f != null) f.delete(); callJsString(id, false, "cancelado"); return; }
        // Importing runs off the UI thread; the result comes back through callJsString.
        new Thread(() -> {
          try {
            // Si la cámara no escribió el archivo de salida, usar el que devuelve en data.
            File src = f;
            if ((!src.exists() || src.length() == 0) && data != null && data.getData() != null) {
              src = MediaUtil.toTemp(this, data.getData(), video ? ".mp4" : ".jpg");
            }
            if (!src.exists() || src.length() == 0) { callJsString(id, false, "cancelado"); return; }
            JSONArray arr = new JSONArray();
            // importVideo returns the stored name in index 0 and the thumbnail name in index 1.
            if (video) { String[] r = MediaUtil.importVideo(this, src, true); arr.put(item(r[0], "vid", r[1])); }
            else { arr.put(item(MediaUtil.importImage(this, src), "img", null)); src.delete(); }
            f.delete(); // borrar el archivo original de la cámara
            callJsString(id, true, arr.toString());
          } catch (Throwable e) { callJsString(id, false, "guardar"); }
        }).start();
        return;
      }
      case REQ_PICK: {
        final String id = cbPick; cbPick = null;
        if (!ok || data == null) { callJsString(id, false, "cancelado"); return; }
        // Las Uri se toman antes de lanzar el hilo (hasta 20).
        final ArrayList<Uri> uris = new ArrayList<>();
        // A multi-select result comes in ClipData, limited to the first 20 items; a single pick
        // comes through getData.
        if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount() && i < 20; i++) uris.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        new Thread(() -> {
          JSONArray arr = new JSONArray();
          for (Uri u : uris) {
            try {
              // The reported MIME type decides the kind; a null or non-video type is imported as
              // an image.
              String mime = getContentResolver().getType(u);
              boolean video = mime != null && mime.startsWith("video/");
              File tmp = MediaUtil.toTemp(this, u, video ? ".mp4" : ".jpg");
              if (video) { String[] r = MediaUtil.importVideo(this, tmp, true); arr.put(item(r[0], "vid", r[1])); }
              else { arr.put(item(MediaUtil.importImage(this, tmp), "img", null)); tmp.delete(); }
            } catch (Throwable e) { /* saltar el que no se pudo leer */ }
          }
          // The pick fails only when nothing could be imported. Example: three chosen with one
          // unreadable returns ok with two items.
          if (arr.length() == 0) callJsString(id, false, "leer");
          else callJsString(id, true, arr.toString());
        }).start();
        return;
      }
      case REQ_SAVE: {
        final String id = cbSave; cbSave = null;
        final File src = saveSource; saveSource = null;
        // Needs a result, a target Uri and the remembered source file; without any of these it
        // reports "cancelado".
        if (!ok || data == null || data.getData() == null || src == null) { callJsString(id, false, "cancelado"); return; }
        final Uri uri = data.getData();
        new Thread(() -> {
          try {
            // Mode "wt" truncates the target, so an older, longer file leaves no leftover bytes at
            // the end. Both streams are closed on success and on failure.
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
              MediaUtil.copy(in, out);
            }
            callJsString(id, true, "ok");
          } catch (Exception e) { callJsString(id, false, "guardar"); }
        }).start();
        return;
      }
      case REQ_OPEN: {
        final String id = cbOpen; cbOpen = null;
        if (!ok || data == null || data.getData() == null) { callJsString(id, false, "cancelado"); return; }
        final Uri uri = data.getData();
        new Thread(() -> {
          // The JSON that readZip returns becomes the callback payload.
          try { callJsString(id, true, readZip(uri)); }
          catch (Throwable e) { callJsString(id, false, "leer"); }
        }).start();
        return;
      }
    }
    // Request codes not handled above go to the default handling.
    super.onActivityResult(req, res, data);
  }

  /** Cuando el sistema reutiliza esta ventana, procesa también el nuevo intent. */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The reused activity handles the new intent just as onCreate handles the first one.
    handleIntent(intent);
  }

  /** Una alarma nombra su ruta (extra "ruta"); abrir o compartir un PAQUETE
   *  desde afuera entrega el paquete para importarlo. */
  private void handleIntent(Intent intent) {
    if (intent == null) return;
    String ruta = intent.getStringExtra("ruta");
    // The route is used only if it is lowercase letters alone, e.g. "agenda", and it is quoted
    // before it goes into the script.
    if (ruta != null && ruta.matches("[a-z]+")) {
      // Si la página todavía no cargó, la ruta queda pendiente.
      if (pageReady) callJs("window.App && App.go(" + JSONObject.quote(ruta) + ")");
      else pendingRoute = ruta;
      return;
    }
    Uri uri = null;
    // VIEW carries the file in its data; SEND carries it in EXTRA_STREAM.
    if (Intent.ACTION_VIEW.equals(intent.getAction())) uri = intent.getData();
    else if (Intent.ACTION_SEND.equals(intent.getAction())) uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    // Only content Uris are read; file Uris and other schemes are ignored.
    if (uri == null || !"content".equals(uri.getScheme())) return;
    final Uri fuente = uri;
    new Thread(() -> {
      try {
        String json = readZip(fuente);
        // Back on the UI thread, where pageReady is set. If the page is not ready, the JSON
        // replaces any import already pending.
        runOnUiThread(() -> { if (pageReady) deliverImport(json); else pendingImport = json; });
      } catch (Throwable e) {
        // Any read failure, including a zip without datos.json, shows only this message.
        runOnUiThread(() -> Toast.makeText(this, "Ese archivo no es un paquete de Montaraz", Toast.LENGTH_LONG).show());
      }
    }).start();
  }

  private void deliverImport(String json) {
    // The JSON goes in as one quoted string literal, and the call runs only if the page defines
    // window.__onImport.
    web.evaluateJavascript("window.__onImport && window.__onImport(" + JSONObject.quote(json) + ")", null);
  }
}
