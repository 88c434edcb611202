package bo.montaraz.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

// Fotos y videos del usuario en files/media: importar, copiar y leer.
// Cada nombre que escribe pasa el filtro de readZip, para que un respaldo lo restaure.
final class MediaUtil {

  private MediaUtil() {}

  /** files/media (la carpeta que FilesProvider sirve como "media"), creada si falta. */
  static File mediaDir(Context ctx) {
    File d = FilesProvider.dirFor(ctx, "media");
    d.mkdirs();
    return d;
  }

  /** Id nuevo y único, seguro en un nombre de archivo (letras, dígitos y guiones). */
  static String newId() {
    return UUID.randomUUID().toString();
  }

  /** Copia el flujo hasta su final; no cierra ninguno de los dos. */
  static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[65536];
    int n;
    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
  }

  /** Lee el flujo entero como texto UTF-8 y lo cierra. */
  static String readAll(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      copy(in, bo);
      return bo.toString("UTF-8");
    } finally { in.close(); }
  }

  /** Copia lo que tiene la Uri a un archivo nuevo del caché con esa extensión. */
  static File toTemp(Context ctx, Uri uri, String ext) throws IOException {
    InputStream in = ctx.getContentResolver().openInputStream(uri);
    if (in == null) throw new IOException("sin datos");
    File f = File.createTempFile("imp_", ext, ctx.getCacheDir());
    try (OutputStream out = new FileOutputStream(f)) {
      copy(in, out);
    } catch (IOException e) {
      f.delete();
      throw e;
    } finally { in.close(); }
    return f;
  }

  /** Decodifica la imagen y la guarda como JPEG en media/; devuelve "media/<nombre>.jpg". */
  static String importImage(Context ctx, File src) throws IOException {
    Bitmap bmp = BitmapFactory.decodeFile(src.getPath());
    if (bmp == null) throw new IOException("no es una imagen");
    String name = newId() + ".jpg";
    writeJpeg(bmp, new File(mediaDir(ctx), name));
    return "media/" + name;
  }

  /** Pone el video en media/ como "<id>.mp4" y una miniatura JPEG al lado.
   *  Devuelve {"media/<id>.mp4", "media/<id>_th.jpg"}, o "" sin miniatura. */
  static String[] importVideo(Context ctx, File src, boolean move) throws IOException {
    // The frame is read from src before it moves; the thumbnail goes beside the video.
    Bitmap frame = null;
    MediaMetadataRetriever r = new MediaMetadataRetriever();
    try {
      r.setDataSource(src.getPath());
      frame = r.getFrameAtTime();
    } catch (Exception e) { /* sin cuadro legible: sin miniatura */ }
    finally { r.release(); }
    String id = newId();
    File dst = new File(mediaDir(ctx), id + ".mp4");
    // Moving can fail across file systems; then the video is copied.
    if (!move || !src.renameTo(dst)) {
      try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
        copy(in, out);
      }
      if (move) src.delete();
    }
    String thumb = "";
    if (frame != null) {
      writeJpeg(frame, new File(dst.getParentFile(), id + "_th.jpg"));
      thumb = "media/" + id + "_th.jpg";
    }
    return new String[]{"media/" + id + ".mp4", thumb};
  }

  private static void writeJpeg(Bitmap bmp, File f) throws IOException {
    try (OutputStream out = new FileOutputStream(f)) {
      if (!bmp.compress(Bitmap.CompressFormat.JPEG, 88, out)) throw new IOException("jpeg");
    }
  }
}
