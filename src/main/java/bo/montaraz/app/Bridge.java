package bo.montaraz.app;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Capa de comunicación de la app: funciones expuestas al JavaScript
 *  del WebView. */
public final class Bridge {

  private final MainActivity act;
  private final Sensors sensors;

  Bridge(MainActivity act, Sensors sensors) {
    this.act = act;
    this.sensors = sensors;
  }

  @JavascriptInterface
  public String info() {
    try {
      JSONObject o = new JSONObject();
      o.put("version", act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName);
      o.put("sdk", Build.VERSION.SDK_INT);
      o.put("model", Build.MANUFACTURER + " " + Build.MODEL);
      o.put("compass", sensors.hasCompass());
      o.put("baro", sensors.hasBarometer());
      return o.toString();
    } catch (Exception e) {
      // Any failure, including missing package info, returns an empty object instead of throwing
      // into JavaScript.
      return "{}";
    }
  }

  /**
   * Creates files/data on every call, so the first save needs no setup.
   */
  private File dataFile(String key) {
    File dir = new File(act.getFilesDir(), "data");
    dir.mkdirs();
    // Every character outside [A-Za-z0-9_-] becomes "_", so keys such as "a.b" and "a_b" map to
    // the same file.
    return new File(dir, key.replaceAll("[^A-Za-z0-9_\\-]", "_") + ".json");
  }

  /** Leer datos persistidos del usuario (la capa de persistencia).
   *  Devuelve "" si no hay nada. */
  @JavascriptInterface
  public String load(String key) {
    File f = dataFile(key);
    if (!f.exists()) return "";
    try {
      return MediaUtil.readAll(new FileInputStream(f));
    } catch (Exception e) {
      return "";
    }
  }

  /** Guardar datos persistidos del usuario. Escritura atómica. */
  @JavascriptInterface
  public boolean save(String key, String json) {
    File f = dataFile(key);
    // The data is written to a temp file, flushed to disk with sync(), and then renamed, so a
    // reader sees either the old content or the new content in full.
    File tmp = new File(f.getPath() + ".tmp");
    try {
      FileOutputStream out = new FileOutputStream(tmp);
      out.write(json.getBytes("UTF-8"));
      out.getFD().sync();
      out.close();
      return tmp.renameTo(f);
    } catch (Exception e) {
      return false;
    }
  }

  @JavascriptInterface
  public void orientStart() {
    sensors.startOrientation();
  }

  @JavascriptInterface
  public void orientStop() {
    sensors.stopOrientation();
  }

  /** Última lectura de orientación (JSON). */
  @JavascriptInterface
  public String orient() {
    return sensors.orientationJson();
  }

  @JavascriptInterface
  public void locStart() {
    sensors.startLocation();
  }

  @JavascriptInterface
  public void locStop() {
    sensors.stopLocation();
  }

  @JavascriptInterface
  public String loc() {
    return sensors.locationJson();
  }

  /** Estado de los satélites GNSS (JSON). */
  @JavascriptInterface
  public String gnss() {
    return sensors.gnssJson();
  }

  @JavascriptInterface
  public double declination(double lat, double lon, double altM) {
    return Sensors.declinationFor(lat, lon, altM);
  }

  @JavascriptInterface
  public String perms() {
    try {
      JSONObject o = new JSONObject();
      o.put("location", sensors.hasLocationPermission());
      o.put("fine", act.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED);
      o.put("gpsOn", sensors.gpsEnabled());
      o.put("notifications", ((android.app.NotificationManager)
          act.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled());
      o.put("exact", AlarmScheduler.canExact(act));
      return o.toString();
    } catch (Exception e) {
      return "{}";
    }
  }

  @JavascriptInterface
  public void requestLocation(String cbId) {
    act.askPermissions(cbId, new String[]{
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    });
  }

  @JavascriptInterface
  public void requestNotifications(String cbId) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, the callback
    // reports ok right away.
    if (Build.VERSION.SDK_INT >= 33) {
      act.askPermissions(cbId, new String[]{Manifest.permission.POST_NOTIFICATIONS});
    } else {
      act.callJsString(cbId, true, "ok");
    }
  }

  /** Abrir la pantalla de ajustes pedida (ubicación, superposición, alarmas
   *  exactas, notificaciones, voz); por defecto, los detalles de la app. */
  @JavascriptInterface
  public void openSettings(final String what) {
    // JavascriptInterface methods run off the main thread. Starting activities, toasts, window
    // flags and orientation changes are posted to the UI thread.
    act.runOnUiThread(new Runnable() {
      @Override public void run() {
        Uri pkg = Uri.parse("package:" + act.getPackageName());
        Intent i;
        if ("location".equals(what)) {
          i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        } else if ("overlay".equals(what)) {
          i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg);
        } else if ("exact".equals(what) && Build.VERSION.SDK_INT >= 31) {
          i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg);
        } else if ("notifications".equals(what)) {
          i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
          i.putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName());
        } else if ("voice".equals(what)) {
          i = new Intent("com.android.settings.TTS_SETTINGS");
        } else {
          i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg);
        }
        try {
          act.startActivity(i);
        } catch (Exception e) {
          // si esa pantalla no existe, los detalles de la app
          try { act.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)); }
          catch (Exception ignored) { }
        }
      }
    });
  }

  /** Mantener la pantalla encendida mientras on sea true. */
  @JavascriptInterface
  public void keepAwake(final boolean on) {
    act.runOnUiThread(new Runnable() {
      @Override public void run() {
        if (on) act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }

  @JavascriptInterface
  public void vibrate(int ms) {
    try {
      Vibrator v = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
      if (v == null) return;
      // Clamps the duration to 1–2000 ms: 0 becomes 1 and 5000 becomes 2000.
      int d = Math.max(1, Math.min(ms, 2000));
      v.vibrate(VibrationEffect.createOneShot(d, VibrationEffect.DEFAULT_AMPLITUDE));
    } catch (Exception ignored) { }
  }

  @JavascriptInterface
  public void toast(final String msg) {
    act.runOnUiThread(new Runnable() {
      @Override public void run() {
        Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
      }
    });
  }

  @JavascriptInterface
  public void copyText(final String text) {
    act.runOnUiThread(new Runnable() {
      @Override public void run() {
        try {
          ((android.content.ClipboardManager)
              act.getSystemService(Context.CLIPBOARD_SERVICE))
              .setPrimaryClip(ClipData.newPlainText("Montaraz", text));
        } catch (Exception ignored) { }
      }
    });
  }

  @JavascriptInterface
  public void setBars(final String top, final String bottom) {
    act.runOnUiThread(new Runnable() {
      @Override public void run() { act.setBarColors(top, bottom); }
    });
  }

  /** Foto desde la cámara. */
  @JavascriptInterface
  public void takePhoto(String cbId) {
    act.startCapture(cbId, false);
  }

  @JavascriptInterface
  public void takeVideo(String cbId) {
    act.startCapture(cbId, true);
  }

  /** Elegir una foto de la galería. */
  @JavascriptInterface
  public void pickMedia(String cbId) {
    act.startPick(cbId);
  }

  private File mediaFile(String path) {
    // Solo archivos sueltos en mediaDir: sin subdirectorios ni escapes.
    if (path == null || !path.startsWith("media/")) return null;
    String name = path.substring("media/".length());
    if (name.contains("/") || name.contains("..")) return null;
    return new File(MediaUtil.mediaDir(act), name);
  }

  /** Borrar un archivo de media, si existe. */
  @JavascriptInterface
  public void deleteFile(String path) {
    File f = mediaFile(path);
    if (f != null) f.delete();
  }

  /** Abrir una foto/video local en la app por defecto del teléfono. */
  @JavascriptInterface
  public void viewMedia(String path) {
    File f = mediaFile(path);
    if (f == null || !f.exists()) return;
    try {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setDataAndType(FilesProvider.uriFor("media", f.getName()), LocalServer.mime(f.getName()));
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
      act.startActivity(i);
    } catch (Exception e) {
      toast("No hay una aplicación para abrir este archivo");
    }
  }

  @JavascriptInterface
  public boolean hasApp(String pkg) {
    try { act.getPackageManager().getPackageInfo(pkg, 0); return true; }
    catch (Exception e) { return false; }
  }

  /** Enviar un intent. Por paquete directo en WhatsApp (destino "wa:número") y en
   *  Drive; el correo lleva destinatario y asunto en "mail:correo|asunto". */
  private void send(Intent si, String target) {
    si.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    if (target != null && target.startsWith("wa:")) {
      // Keeps only the digits of the number. With no digits, WhatsApp opens with no preselected
      // chat.
      String num = target.substring(3).replaceAll("[^0-9]", "");
      if (num.length() > 0) si.putExtra("jid", num + "@s.whatsapp.net");
      target = "whatsapp";
    } else if (target != null && target.startsWith("mail:")) {
      // The format is "mail:to|subject". Without "|", the whole rest is the address and no subject
      // is set.
      String rest = target.substring(5);
      int bar = rest.indexOf('|');
      String to = bar >= 0 ? rest.substring(0, bar) : rest;
      String subject = bar >= 0 ? rest.substring(bar + 1) : "";
      si.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
      if (subject.length() > 0) si.putExtra(Intent.EXTRA_SUBJECT, subject);
      if (hasApp("com.google.android.gm")) {
        try {
          Intent gm = new Intent(si);
          gm.setPackage("com.google.android.gm");
          act.startActivity(gm);
          return;
        } catch (Exception ignored) { }
      }
      // If Gmail is missing or fails, the empty target skips the package branches below and goes
      // straight to the chooser.
      target = "";
    }
    if ("whatsapp".equals(target)) {
      // Tries the consumer app first, then the business app. Each attempt uses a copy of si, so
      // the chooser below still gets the intent with no package set.
      for (String pkg : new String[] { "com.whatsapp", "com.whatsapp.w4b" }) {
        if (hasApp(pkg)) {
          try {
            Intent wi = new Intent(si);
            wi.setPackage(pkg);
            act.startActivity(wi);
            return;
          } catch (Exception ignored) { }
        }
      }
    } else if ("drive".equals(target)) {
      if (hasApp("com.google.android.apps.docs")) {
        try {
          Intent di = new Intent(si);
          di.setPackage("com.google.android.apps.docs");
          act.startActivity(di);
          return;
        } catch (Exception ignored) { }
      }
    }
    try {
      Intent ch = Intent.createChooser(si, "Compartir");
      ch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      act.startActivity(ch);
    } catch (Exception e) {
      toast("No hay aplicaciones para compartir");
    }
  }

  /** Compartir texto plano. */
  @JavascriptInterface
  public void shareText(String text, String target) {
    Intent si = new Intent(Intent.ACTION_SEND);
    si.setType("text/plain");
    si.putExtra(Intent.EXTRA_TEXT, text);
    send(si, target);
  }

  /** Compartir fotos y/o videos locales. */
  @JavascriptInterface
  public void shareMedia(String pathsJson, String caption, String target) {
    try {
      JSONArray a = new JSONArray(pathsJson);
      ArrayList<Uri> uris = new ArrayList<>();
      ClipData clip = null;
      boolean hasVideo = false, hasImage = false;
      for (int i = 0; i < a.length(); i++) {
        File f = mediaFile(a.getString(i));
        if (f == null || !f.exists()) continue;
        Uri u = FilesProvider.uriFor("media", f.getName());
        uris.add(u);
        // Only the .mp4 extension counts as video. Any other media file counts as an image.
        if (f.getName().endsWith(".mp4")) hasVideo = true; else hasImage = true;
        if (clip == null) clip = ClipData.newRawUri("Montaraz", u);
        else clip.addItem(new ClipData.Item(u));
      }
      // If no listed path points to an existing media file, only the caption is shared, as text.
      if (uris.isEmpty()) { shareText(caption, target); return; }
      Intent si;
      if (uris.size() == 1) {
        si = new Intent(Intent.ACTION_SEND);
        si.putExtra(Intent.EXTRA_STREAM, uris.get(0));
      } else {
        si = new Intent(Intent.ACTION_SEND_MULTIPLE);
        si.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
      }
      si.setType(hasImage && hasVideo ? "*/*" : hasVideo ? "video/*" : "image/*");
      if (caption != null && caption.length() > 0) si.putExtra(Intent.EXTRA_TEXT, caption);
      // ClipData holds every URI, so the read grant covers all items, not just the first.
      si.setClipData(clip);
      send(si, target);
    } catch (Exception e) {
      toast("No se pudo compartir");
    }
  }

  /** Abrir un enlace (geo:, mailto:, https://) con la app adecuada o el navegador. */
  @JavascriptInterface
  public void openExternal(final String url) {
    act.runOnUiThread(new Runnable() {
      @Override public void run() {
        try {
          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          act.startActivity(i);
        } catch (Exception e) {
          Toast.makeText(act, "No hay una aplicación para abrir esto", Toast.LENGTH_LONG).show();
        }
      }
    });
  }

  /** Hosts permitidos para httpGet: Open-Meteo, Celestrak y los del mapa. */
  private static boolean allowedHost(String h) {
    return "api.open-meteo.com".equals(h) ||
           "geocoding-api.open-meteo.com".equals(h) ||
           "celestrak.org".equals(h) || mapHost(h);
  }

  /** Hosts permitidos para las descargas del mapa. */
  private static boolean mapHost(String h) {
    return "s3.amazonaws.com".equals(h) ||
           "overpass-api.de".equals(h) ||
           "overpass.kumi.systems".equals(h);
  }

  /** Descarga asíncrona y acotada desde JS.
   *  → callback id 'respuesta' 'http_404' …'host' …'red'. */
  @JavascriptInterface
  public void httpGet(final String cbId, final String url) {
    new Thread(new Runnable() {
      @Override public void run() {
        HttpURLConnection con = null;
        try {
          URL u = new URL(url);
          // Only HTTPS requests to the hosts in allowedHost are made. Anything else returns "host"
          // without opening a connection.
          if (!"https".equals(u.getProtocol()) || !allowedHost(u.getHost())) {
            act.callJsString(cbId, false, "host");
            return;
          }
          con = (HttpURLConnection) u.openConnection();
          con.setConnectTimeout(12000);
          con.setReadTimeout(20000);
          con.setRequestProperty("User-Agent", "Montaraz/1.0 (Android)");
          int code = con.getResponseCode();
          // Any status other than 200 is reported as http_<code>. Redirects are not handled here.
          if (code != 200) { act.callJsString(cbId, false, "http_" + code); return; }
          java.io.InputStream in = con.getInputStream();
          java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
          byte[] buf = new byte[16384];
          int total = 0, n;
          while ((n = in.read(buf)) > 0) {
            total += n;
            // The response is capped at 3 MB (3,145,728 bytes). A longer one is reported as
            // "grande", never as a partial success.
            if (total > 3 * 1024 * 1024) {   // tope de respuesta: 3 MB
              in.close();
              act.callJsString(cbId, false, "grande");
              return;
            }
            o.write(buf, 0, n);
          }
          in.close();
          act.callJsString(cbId, true, o.toString("UTF-8"));
        } catch (Exception e) {
          act.callJsString(cbId, false, "red");
        } finally {
          if (con != null) con.disconnect();
        }
      }
    }).start();
  }

  /** Archivo de intercambio en cache/share. */
  private File shareFile(String name) {
    File dir = new File(act.getCacheDir(), "share");
    dir.mkdirs();
    // Dots are allowed in this pattern, so the file extension survives. Other characters become
    // "_", and a file with the same name is overwritten.
    return new File(dir, name.replaceAll("[^A-Za-z0-9_.\\-]", "_"));
  }

  /** Empaquetar datos del usuario + sus archivos de media en un zip
   *  bajo cache/share. media/<archivo> indica el archivo en files/media. */
  @JavascriptInterface
  public void zipCreate(final String cbId, final String name, final String jsonData) {
    new Thread(new Runnable() {
      @Override public void run() {
        File out = null;
        ZipOutputStream zip = null;
        try {
          out = shareFile(name);
          // limpiar respaldos viejos antes de escribir uno nuevo
          File[] old = out.getParentFile().listFiles();
          if (old != null) for (File f : old) {
            // Deletes .zip files in cache/share that are older than one hour (60 * 60 * 1000 =
            // 3,600,000 ms) before writing the new one.
            if (f.getName().endsWith(".zip") && System.currentTimeMillis() - f.lastModified() > 60 * 60 * 1000) f.delete();
          }
          zip = new ZipOutputStream(
              new BufferedOutputStream(new FileOutputStream(out)));
          zip.putNextEntry(new ZipEntry("datos.json"));
          zip.write(jsonData.getBytes("UTF-8"));
          zip.closeEntry();
          int media = 0;
          File[] files = MediaUtil.mediaDir(act).listFiles();
          if (files != null) for (File f : files) {
            // Includes only files whose "media/<name>" text appears somewhere in jsonData. This is
            // a substring match, and the JSON is not parsed.
            if (!f.isFile() || !jsonData.contains("media/" + f.getName())) continue;
            ZipEntry e = new ZipEntry("media/" + f.getName());
            e.setTime(f.lastModified());
            // Videos and JPEGs are stored at level 0 (no compression); other files are deflated.
            zip.setLevel(f.getName().endsWith(".mp4") || f.getName().endsWith(".jpg")
                ? 0 : java.util.zip.Deflater.DEFAULT_COMPRESSION);
            zip.putNextEntry(e);
            FileInputStream in = new FileInputStream(f);
            try { MediaUtil.copy(in, zip); } finally { in.close(); }
            zip.closeEntry();
            media++;
          }
          zip.close();
          JSONObject o = new JSONObject();
          o.put("name", out.getName());
          // The size is read after zip.close(), so it is the final size of the archive.
          o.put("size", out.length());
          o.put("media", media);
          act.callJsString(cbId, true, o.toString());
        } catch (Throwable e) {
          // A failed archive is closed and removed, so no broken zip is left in cache/share.
          if (zip != null) {
            try { zip.close(); } catch (Exception ignored) { }
            out.delete();
          }
          act.callJsString(cbId, false, "zip");
        }
      }
    }).start();
  }

  /** Compartir el zip ya creado por URI temporal (sin escribir en público). */
  @JavascriptInterface
  public void zipShare(String name, String target, String mensaje) {
    File f = shareFile(name);
    if (!f.exists()) return;
    Uri u = FilesProvider.uriFor("share", f.getName());
    Intent si = new Intent(Intent.ACTION_SEND);
    si.setType("application/zip");
    si.putExtra(Intent.EXTRA_STREAM, u);
    if (mensaje != null && mensaje.length() > 0) {
      si.putExtra(Intent.EXTRA_SUBJECT, mensaje);
      si.putExtra(Intent.EXTRA_TEXT, mensaje);
    }
    si.setClipData(ClipData.newRawUri(f.getName(), u));
    send(si, target);
  }

  /** Exportar un archivo suelto por el selector de compartir. */
  @JavascriptInterface
  public void shareFile(String name, String content, String mime, String text) {
    try {
      File f = shareFile(name);
      FileOutputStream out = new FileOutputStream(f);
      out.write(content.getBytes("UTF-8"));
      out.close();
      Uri u = FilesProvider.uriFor("share", f.getName());
      Intent si = new Intent(Intent.ACTION_SEND);
      si.setType(mime == null || mime.length() == 0 ? "application/octet-stream" : mime);
      si.putExtra(Intent.EXTRA_STREAM, u);
      if (text != null && text.length() > 0) si.putExtra(Intent.EXTRA_TEXT, text);
      si.setClipData(ClipData.newRawUri(f.getName(), u));
      send(si, "");
    } catch (Exception e) {
      toast("No se pudo preparar el archivo");
    }
  }

  /** Abrir el selector del sistema para guardar una copia del respaldo. */
  @JavascriptInterface
  public void zipSave(String cbId, String name) {
    File f = shareFile(name);
    // If the backup is missing, the callback gets "guardar" and no picker opens.
    if (!f.exists()) { act.callJsString(cbId, false, "guardar"); return; }
    act.startSaveCopy(cbId, f);
  }

  /** Restaurar desde un zip elegido por el usuario. */
  @JavascriptInterface
  public void zipOpen(String cbId) {
    act.startOpenZip(cbId);
  }

  /** Recibe el JSON de avisos; devuelve cuántos quedaron programados, o -1 si falló. */
  @JavascriptInterface
  public int setAlarms(String json) {
    try {
      int n = AlarmScheduler.set(act, json);
      // Invalid JSON returns -1.
      new JSONArray(json);
      return n;
    } catch (Exception e) {
      return -1;
    }
  }

  /** Dispara un aviso de prueba por el mismo camino del aviso real. */
  @JavascriptInterface
  public void testAlarm(final String mode, final String say) {
    act.runOnUiThread(new Runnable() {
      @Override public void run() {
        AlarmReceiver.fire(act, 999001, "Prueba de aviso",
            "Así te avisará Montaraz cuando llegue una buena hora.", say, mode, null);
      }
    });
  }

  /** Leer en voz alta con el TTS del sistema. callback → ok/sin_voz. */
  @JavascriptInterface
  public void speak(final String cbId, final String texto) {
    act.runOnUiThread(new Runnable() {
      @Override public void run() {
        Speaker.say(act, texto, 0, 12000, new Speaker.Done() {
          @Override public void done(boolean ok) {
            act.callJsString(cbId, ok, ok ? "ok" : "sin_voz");
          }
        });
      }
    });
  }

  /** Iniciar la descarga del mapa de fondo (un servicio en primer plano la
   *  mantiene viva aunque el celular suspenda la app). id = slug de la
   *  descarga definido en JS. */
  @JavascriptInterface
  public void mapStart(final String id) {
    act.runOnUiThread(new Runnable() {
      @Override public void run() {
        // A service started this way must move itself to the foreground soon after starting. Start
        // errors are ignored.
        try { act.startForegroundService(new Intent(act, MapService.class).putExtra("id", id)); }
        catch (Exception ignored) { }
      }
    });
  }

  /** Cancelar la descarga en curso. */
  @JavascriptInterface
  public void mapCancel() {
    MapService.cancel = true;
  }

  /** Estado de la descarga de fondo (JSON), para rehidratar la
   *  pantalla. Vacío si no hay respaldo. */
  @JavascriptInterface
  public String mapState(String id) {
    // El estado en memoria del servicio vale si es de ESTE id; si no, se
    // cae al respaldo en disco.
    String mem = MapService.state;
    // The in-memory state counts only if it is for this id. The match is a plain substring search,
    // so it depends on the JSON being written exactly as "id":"<id>" with no spaces.
    if (mem != null && mem.contains("\"id\":\"" + id + "\"")) {
      // Si el servicio ya no corre, la descarga se marca como cortada.
      if (!MapService.running && mem.contains("\"on\":true")) {
        // The state still says running but the service has stopped, so the download is reported as
        // interrupted rather than active.
        mem = mem.replace("\"on\":true", "\"on\":false,\"cortado\":true");
      }
      return mem;
    }
    // Falls back to the job file on disk. A bad id or a missing file gives "".
    try { return MapService.readFile(rel("mapa/jobs/" + id + ".state.json")); }
    catch (Exception e) { return ""; }
  }

  /** ¿Hay una descarga de fondo corriendo? */
  @JavascriptInterface
  public boolean mapRunning() {
    return MapService.running;
  }

  /** Estado de la red: conexión activa, tipo (WiFi/otro) y si es de cobro por
   *  dato. */
  @JavascriptInterface
  public String netInfo() {
    try {
      android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
          act.getSystemService(Context.CONNECTIVITY_SERVICE);
      android.net.Network n = cm.getActiveNetwork();
      android.net.NetworkCapabilities c = cm.getNetworkCapabilities(n);
      boolean online = c != null && c.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
      // Ethernet is reported as Wi-Fi.
      boolean wifi = c != null && (c.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)
          || c.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET));
      boolean medido = cm.isActiveNetworkMetered();
      return "{\"online\":" + online + ",\"wifi\":" + wifi + ",\"medido\":" + medido + "}";
    } catch (Exception e) { return "{\"online\":true,\"wifi\":false,\"medido\":true}"; }
  }

  /** Espacio libre en el teléfono (bytes). */
  @JavascriptInterface
  public long freeSpace() {
    return act.getFilesDir().getUsableSpace();
  }

  /** Foto fija del enlace celular. */
  @JavascriptInterface
  public String signal() {
    return Signal.read(act).toString();
  }

  /** Bajar el padrón de antenas de OpenCellID para un MCC y guardarlo
   *  en mapa/antenas.json. */
  @JavascriptInterface
  public void antenas(final String cbId, final String token, final String mcc) {
    new Thread(new Runnable() {
      @Override public void run() {
        HttpURLConnection con = null;
        try {
          // Both inputs are checked before they go into the URL. The token must be 6–80 characters
          // from [A-Za-z0-9._-], and the MCC must be exactly three digits.
          if (!token.matches("[A-Za-z0-9._\\-]{6,80}") || !mcc.matches("\\d{3}")) {
            act.callJsString(cbId, false, "token");
            return;
          }
          URL u = new URL("https://opencellid.org/ocid/downloads?token=" + token +
              "&type=mcc&file=" + mcc + ".csv.gz");
          con = (HttpURLConnection) u.openConnection();
          con.setConnectTimeout(20000);
          con.setReadTimeout(120000);
          con.setRequestProperty("User-Agent", "Montaraz/1.0 (Android)");
          int code = con.getResponseCode();
          if (code != 200) {
            // 401 and 403 are reported as "token" so the page can ask for a new token. Any other
            // non-200 code becomes http_<code>.
            act.callJsString(cbId, false, code == 401 || code == 403 ? "token" : "http_" + code);
            return;
          }
          String ct = con.getContentType();
          // A text content type is treated as a rejected token rather than gzip data. A missing
          // content type goes on to decompression.
          if (ct != null && ct.contains("text")) {
            // Una respuesta de texto se trata como token rechazado.
            act.callJsString(cbId, false, "token");
            return;
          }
          BufferedReader r = new BufferedReader(new java.io.InputStreamReader(
              new GZIPInputStream(con.getInputStream()), "UTF-8"));
          // The initial capacity is 1 << 20 = 1,048,576 chars, to limit regrowth on large files.
          StringBuilder o = new StringBuilder(1 << 20);
          o.append('[');
          String ln;
          int n = 0;
          while ((ln = r.readLine()) != null) {
            // columnas: radio,mcc,net,area,cid,unit,lon,lat,rango,...
            String[] c = ln.split(",");
            // Skips the CSV header row and any row with fewer than the 9 columns that are read.
            if (c.length < 9 || c[0].equals("radio")) continue;
            try {
              double lon = Double.parseDouble(c[6]), lat = Double.parseDouble(c[7]);
              int rango = (int) Double.parseDouble(c[8]);
              // n goes up before the separator, so only the first array element has no leading
              // comma. The value returned is n.
              if (n++ > 0) o.append(',');
              // coordenadas redondeadas a 5 decimales (~1 m)
              o.append('[').append(Math.round(lon * 1e5) / 1e5).append(',')
                  .append(Math.round(lat * 1e5) / 1e5).append(',').append(rango).append(',')
                  .append(Integer.parseInt(c[2])).append(",\"").append(c[0].replaceAll("[^A-Z]", ""))
                  .append("\"]");
            } catch (Exception skip) { /* fila incompleta */ }
          }
          r.close();
          o.append(']');
          // Uses the same confined path resolution as the file helpers. The whole array is written
          // in one pass, without a temp file.
          File out = rel("mapa/antenas.json");
          out.getParentFile().mkdirs();
          FileOutputStream fo = new FileOutputStream(out);
          fo.write(o.toString().getBytes("UTF-8"));
          fo.close();
          act.callJsString(cbId, true, String.valueOf(n));
        } catch (Exception e) {
          act.callJsString(cbId, false, "red");
        } finally {
          if (con != null) con.disconnect();
        }
      }
    }).start();
  }

  /* ================= odómetro ================= */

  @JavascriptInterface
  public void odoStart() {
    sensors.odoStart();
  }

  @JavascriptInterface
  public void odoStop() {
    sensors.odoStop();
  }

  /** Toma la lectura del odómetro. */
  @JavascriptInterface
  public double odoTake() {
    return sensors.odoTake();
  }

  /** GPS a intervalo corto (on) o normal. */
  @JavascriptInterface
  public void gpsFast(boolean on) {
    sensors.setFastGps(on);
  }

  /* ================= sistema y arranque ================= */

  /** Orientación de la pantalla: landscape, auto, sensor o vertical por defecto. */
  @JavascriptInterface
  public void setOrientation(String modo) {
    act.runOnUiThread(new Runnable() {
      @Override public void run() {
        // An unknown or null mode falls back to portrait.
        act.setRequestedOrientation("landscape".equals(modo)
            ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            : "auto".equals(modo)
                ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                : "sensor".equals(modo)
                    ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
    });
  }

  /** Pantalla completa mientras on sea true. */
  @JavascriptInterface
  public void immersive(final boolean on) {
    act.runOnUiThread(new Runnable() {
      @Override public void run() { act.setFullScreen(on); }
    });
  }

  /** Registrar qué pantalla abrir al arrancar (vacío: la de inicio). */
  @JavascriptInterface
  public void setBootOpen(String ruta) {
    act.getSharedPreferences("arranque", 0).edit()
        .putString("ruta", ruta == null ? "" : ruta).apply();
  }

  /** ¿Hay permiso para dibujar encima de otras apps? */
  @JavascriptInterface
  public boolean canOverlay() {
    return Settings.canDrawOverlays(act);
  }

  /** Ruta pendiente de abrir al iniciar; se entrega una sola vez. */
  @JavascriptInterface
  public String startRoute() {
    // Reads and clears the route, so only the first call after startup gets it.
    String r = act.pendingRoute;
    act.pendingRoute = null;
    return r == null ? "" : r;
  }

  /* ================= altímetro barométrico ================= */

  @JavascriptInterface
  public void baroStart() {
    sensors.startPressure();
  }

  @JavascriptInterface
  public void baroStop() {
    sensors.stopPressure();
  }

  /** Última lectura del barómetro (JSON). */
  @JavascriptInterface
  public String baro() {
    return sensors.pressureJson();
  }

  /* ================= grabación de recorrido ================= */

  /** Arrancar el servicio de grabación si hay permiso de ubicación. */
  @JavascriptInterface
  public void trackStart(final String cbId) {
    final boolean fino = act.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
    final boolean bruto = act.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
    // Either precise or approximate location is enough to start recording.
    if (!fino && !bruto) { act.callJsString(cbId, false, "denegado"); return; }
    act.runOnUiThread(new Runnable() {
      @Override public void run() {
        try {
          act.startForegroundService(new Intent(act, TrackService.class));
          act.callJsString(cbId, true, "ok");
        } catch (Exception e) { act.callJsString(cbId, false, "servicio"); }
      }
    });
  }

  @JavascriptInterface
  public void trackStop() {
    act.runOnUiThread(new Runnable() {
      @Override public void run() { act.stopService(new Intent(act, TrackService.class)); }
    });
  }

  /** Batería: {nivel:0-100, carga:bool, sistema:bool} ({} si no se puede leer). */
  @JavascriptInterface
  public String battery() {
    try {
      Intent b = act.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      if (b == null) return "{}";
      int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
      int status = b.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      // A full battery counts as charging.
      boolean carga = status == BatteryManager.BATTERY_STATUS_CHARGING
          || status == BatteryManager.BATTERY_STATUS_FULL;
      // modo ahorro del sistema
      android.os.PowerManager pm = (android.os.PowerManager)
          act.getSystemService(Context.POWER_SERVICE);
      boolean sistema = pm != null && pm.isPowerSaveMode();
      // The level is scaled to a percentage: level 45 with scale 50 gives 90. The scale is floored
      // at 1 so the division is never by zero. A missing level gives -1.
      return "{\"nivel\":" + (level >= 0 ? Math.round(level * 100f / Math.max(1, scale)) : -1) +
          ",\"carga\":" + carga + ",\"sistema\":" + sistema + "}";
    } catch (Exception e) { return "{}"; }
  }

  /** Activar o desactivar el modo ahorro del grabador. */
  @JavascriptInterface
  public void trackAhorro(boolean on) {
    TrackService.ahorro = on;
    try {
      act.startService(new Intent(act, TrackService.class).setAction(TrackService.AHORRO));
    } catch (Exception ignored) { }
  }

  /** Estado del grabador: {on, since (ms), n (filas), size (bytes)}. */
  @JavascriptInterface
  public String trackState() {
    File f = TrackService.file(act);
    return "{\"on\":" + TrackService.running + ",\"since\":" + TrackService.since +
        ",\"n\":" + TrackService.count + ",\"size\":" + (f.exists() ? f.length() : 0) + "}";
  }

  /** Renombrar el NDJSON pendiente como track archivado, en la misma
   *  carpeta. Falla si el grabador está corriendo. */
  @JavascriptInterface
  public boolean trackArchive(String name) {
    // A running recorder still holds the file, so archiving and clearing are refused while it
    // runs.
    if (TrackService.running) return false;
    File src = TrackService.file(act);
    if (!src.exists()) return false;
    // The name is reduced to [A-Za-z0-9_-] and saved with ".ndjson" in the same folder. The rename
    // fails if the target cannot be written.
    File dst = new File(src.getParentFile(), name.replaceAll("[^A-Za-z0-9_\\-]", "_") + ".ndjson");
    return src.renameTo(dst);
  }

  /** Tirar a la basura el archivo pendiente. */
  @JavascriptInterface
  public void trackClear() {
    if (TrackService.running) return;
    File f = TrackService.file(act);
    if (f.exists()) f.delete();
  }

  /* ================= archivos de datos del usuario ================= */

  /** Resuelve una ruta relativa bajo files/, rechazando escapes
   *  (.. o rutas absolutas) y verificando por ruta canónica que
   *  nada salga de files/. */
  private File rel(String p) throws Exception {
    // This is a quick rejection of the obvious escapes. The canonical check below is the one that
    // holds.
    if (p == null || p.contains("..") || p.startsWith("/")) throw new Exception("ruta");
    File base = act.getFilesDir().getCanonicalFile();
    File f = new File(base, p).getCanonicalFile();
    // The check appends a separator, so files/ itself (empty p) and siblings such as "filesX" are
    // rejected. Both paths are canonical, so symbolic links are resolved before the comparison.
    if (!f.getPath().startsWith(base.getPath() + File.separator))
      throw new Exception("ruta");
    return f;
  }

  /** Escribir un archivo de datos (índices, configuraciones) bajo
   *  files/. Escritura atómica. */
  @JavascriptInterface
  public boolean writeText(String p, String content) {
    try {
      File f = rel(p);
      f.getParentFile().mkdirs();
      File tmp = new File(f.getPath() + ".tmp");
      FileOutputStream out = new FileOutputStream(tmp);
      out.write(content.getBytes("UTF-8"));
      out.close();
      // The rename swaps in the complete file. If the rename fails, the method returns false and
      // the original is left as it was.
      return tmp.renameTo(f);
    } catch (Exception e) { return false; }
  }

  /** Borrar una lista de archivos (array JSON de rutas relativas).
   *  Devuelve cuántos. */
  @JavascriptInterface
  public int deleteFiles(String arrayJson) {
    int n = 0;
    try {
      JSONArray arr = new JSONArray(arrayJson);
      for (int i = 0; i < arr.length(); i++) {
        try {
          File f = rel(arr.getString(i));
          // Counts only regular files that were actually deleted. Directories and paths rejected
          // by rel() are skipped.
          if (f.isFile() && f.delete()) n++;
        } catch (Exception ignored) { }   // una ruta mala no tumba el lote
      }
    } catch (Exception e) { /* JSON inválido: nada */ }
    return n;
  }

  /** Borrar un directorio completo. Solo opera bajo mapa/. */
  @JavascriptInterface
  public boolean deleteDir(String p) {
    try {
      File f = rel(p);
      // rel() has already confined the path to files/. This prefix check further limits recursive
      // deletion to the map tree.
      if (!p.startsWith("mapa/") || !f.isDirectory()) return false;
      borrar(f);
      return true;
    } catch (Exception e) { return false; }
  }

  /**
   * Deletes depth-first, because File.delete does not remove a directory that still has children.
   * Failures are ignored.
   */
  private static void borrar(File f) {
    File[] hijos = f.listFiles();
    if (hijos != null) for (File h : hijos) {
      if (h.isDirectory()) borrar(h); else h.delete();
    }
    f.delete();
  }

  /** Tamaño en bytes de un archivo o directorio bajo files/, o -1 si no existe. */
  @JavascriptInterface
  public long fileSize(String p) {
    try {
      File f = rel(p);
      return f.exists() ? size(f) : -1;
    } catch (Exception e) { return -1; }
  }

  /**
   * Sums sizes recursively. An unreadable or empty directory adds 0.
   */
  private static long size(File f) {
    if (f.isFile()) return f.length();
    long n = 0;
    File[] hijos = f.listFiles();
    if (hijos != null) for (File h : hijos) n += size(h);
    return n;
  }

  /* ================= descarga de lotes (cancelable) ================= */

  private volatile boolean dlCancel;

  /** Activa la cancelación de la descarga en curso. */
  @JavascriptInterface
  public void downloadCancel() {
    dlCancel = true;
  }

  /** Descarga concurrente de lotes de archivos. jsonArray:
   *  [{u:url, f:'ruta/relativa', force:bool}]. Progreso por
   *  window.__onProgress(cbId, hechos, total, bytes); al final
   *  callback → {ok,fail,bytes} / error 'red'|'cancelado'. Solo
   *  hosts del mapa. Los archivos ya existentes se saltan (salvo force). */
  @JavascriptInterface
  public void downloadMany(final String cbId, final String jsonArray) {
    // The flag is cleared at the start of every batch, so a cancel sent before this call has no
    // effect. The flag is shared, so a later cancel stops every batch running on this Bridge and
    // every fetchTo in progress.
    dlCancel = false;
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          final JSONArray a = new JSONArray(jsonArray);
          final int total = a.length();
          final int[] r = new int[2];   // [hechos, fallos]
          final long[] bytes = new long[1];
          final int[] idx = new int[1];
          // cbId is quoted as a JSON string literal so it can be placed directly inside the
          // JavaScript call built for progress reports.
          final String q = JSONObject.quote(cbId);
          // Uses one to four worker threads. With an empty array, a single worker starts and stops
          // at once; with 2 items, there are 2 workers.
          int hilos = Math.min(4, Math.max(1, total));
          Thread[] pool = new Thread[hilos];
          for (int h = 0; h < hilos; h++) {
            pool[h] = new Thread(new Runnable() {
              @Override public void run() {
                while (!dlCancel) {
                  int i;
                  // The index counter is shared by all workers. Taking and incrementing it under
                  // the lock hands each array position to exactly one thread.
                  synchronized (idx) { i = idx[0]++; }
                  if (i >= total) break;
                  long got = -1;
                  try {
                    JSONObject it = a.getJSONObject(i);
                    got = fetchTo(it.getString("u"), rel(it.getString("f")),
                        it.optBoolean("force"));
                  } catch (Exception ignored) { }
                  int hechos;
                  synchronized (r) {
                    // Each finished item increments the done count, whether it worked or not. Only
                    // fetched bytes are added. The ok count reported at the end is done minus
                    // failed.
                    if (got < 0) r[1]++; else bytes[0] += got;
                    hechos = ++r[0];
                  }
                  // Progress is reported on every third finished item and on the last one. With 7
                  // items, reports go out at 3, 6 and 7.
                  if (hechos % 3 == 0 || hechos == total) {
                    act.callJs("window.__onProgress&&window.__onProgress(" +
                        q + "," + hechos + "," + total + "," + bytes[0] + ")");
                  }
                }
              }
            });
            pool[h].start();
          }
          for (Thread t : pool) t.join();
          // Cancellation takes priority over the totals. Workers stop taking new items, and any
          // fetchTo already running drops its partial file.
          if (dlCancel) act.callJsString(cbId, false, "cancelado");
          else act.callJsString(cbId, true,
              "{\"ok\":" + (r[0] - r[1]) + ",\"fail\":" + r[1] +
              ",\"bytes\":" + bytes[0] + "}");
        } catch (Exception e) {
          act.callJsString(cbId, false, "red");
        }
      }
    }).start();
  }

  /** Descarga una URL a archivo (atómico). Devuelve bytes (0 si ya estaba) o -1. */
  private long fetchTo(String url, File dest, boolean force) {
    // A non-empty file already on disk counts as a success with 0 bytes. An empty file is fetched
    // again.
    if (!force && dest.isFile() && dest.length() > 0) return 0;
    HttpURLConnection con = null;
    File tmp = null;
    FileOutputStream out = null;
    try {
      URL u = new URL(url);
      if (!"https".equals(u.getProtocol()) || !mapHost(u.getHost())) return -1;
      con = (HttpURLConnection) u.openConnection();
      con.setConnectTimeout(15000);
      // Overpass hosts get a 200 s read timeout, compared with 30 s for other hosts.
      con.setReadTimeout(u.getHost().startsWith("overpass") ? 200000 : 30000);
      con.setRequestProperty("User-Agent", "Montaraz/1.0 (Android; app de pesca y caza)");
      if (con.getResponseCode() != 200) return -1;
      dest.getParentFile().mkdirs();
      // Data is written to a ".part" file and renamed only when complete, so a cut or failed
      // download never replaces dest.
      tmp = new File(dest.getPath() + ".part");
      java.io.InputStream in = con.getInputStream();
      out = new FileOutputStream(tmp);
      byte[] buf = new byte[32768];
      long total = 0;
      int n;
      boolean cortado = false;
      while ((n = in.read(buf)) > 0) {
        if (dlCancel) { cortado = true; break; }
        out.write(buf, 0, n);
        total += n;
        // 80 * 1024 * 1024 = 83,886,080 bytes. Past that size the file is dropped and the download
        // counts as failed.
        if (total > 80 * 1024 * 1024) { cortado = true; break; }   // tope: 80 MB por archivo
      }
      out.close();
      in.close();
      // An empty body counts as a failure, just like a cancel, the size cap, or a failed rename.
      // In all these cases the .part file is removed.
      if (cortado || total == 0 || !tmp.renameTo(dest)) { tmp.delete(); return -1; }
      return total;
    } catch (Exception e) {
      // A read that fails midway closes the file and drops the .part.
      if (out != null) {
        try { out.close(); } catch (Exception ignored) { }
        tmp.delete();
      }
      return -1;
    } finally {
      if (con != null) con.disconnect();
    }
  }
}
