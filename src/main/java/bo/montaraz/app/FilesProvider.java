package bo.montaraz.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

// Sirve las carpetas privadas share, camera y media como content://, para compartir
// sus archivos o verlos con una app externa (Gmail, galería…).
public class FilesProvider extends ContentProvider {
  static final String AUTHORITY = "bo.montaraz.app.files";

  static Uri uriFor(String carpeta, String nombre) {
    return new Uri.Builder().scheme("content").authority(AUTHORITY)
        .appendPath(carpeta).appendPath(nombre).build();
  }

  // Carpeta → directorio físico.
  static File dirFor(Context ctx, String carpeta) {
    if ("share".equals(carpeta)) return new File(ctx.getCacheDir(), "share");
    if ("camera".equals(carpeta)) return new File(ctx.getCacheDir(), "camera");
    if ("media".equals(carpeta)) return new File(ctx.getFilesDir(), "media");
    // Any other folder name yields null, which resolve reports as FileNotFoundException.
    return null;
  }

  private File resolve(Uri uri) throws FileNotFoundException {
    List<String> seg = uri.getPathSegments();
    // A bare folder or a nested path is treated as a missing file rather than an error of another
    // kind.
    if (seg.size() != 2) throw new FileNotFoundException();
    File dir = dirFor(getContext(), seg.get(0));
    String nombre = seg.get(1);
    // Sin travesía de ruta ni barras: el nombre es plano por construcción.
    if (dir == null || nombre.contains("/") || nombre.contains(".."))
      throw new FileNotFoundException();
    // Creating the folder here lets a writer open the first file of a folder that does not exist
    // yet.
    dir.mkdirs();
    return new File(dir, nombre);
  }

  public boolean onCreate() { return true; }

  public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    File f = resolve(uri);
    int modo;
    // "w", "rw" or "wt" open read-write and create the file if absent, and "t" also truncates it
    // so "wt" overwrites; null, "r" or any mode without "w" opens read-only.
    if (mode != null && mode.contains("w")) {
      modo = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
      if (mode.contains("t")) modo |= ParcelFileDescriptor.MODE_TRUNCATE;
    } else {
      modo = ParcelFileDescriptor.MODE_READ_ONLY;
    }
    return ParcelFileDescriptor.open(f, modo);
  }

  // Metadatos (nombre y tamaño) para las apps que los piden.
  public Cursor query(Uri uri, String[] proj, String sel, String[] args, String ord) {
    try {
      File f = resolve(uri);
      if (proj == null) proj = new String[]{
          android.provider.OpenableColumns.DISPLAY_NAME,
          android.provider.OpenableColumns.SIZE};
      Object[] fila = new Object[proj.length];
      for (int i = 0; i < proj.length; i++) {
        if (android.provider.OpenableColumns.DISPLAY_NAME.equals(proj[i]))
          fila[i] = f.getName();
        else if (android.provider.OpenableColumns.SIZE.equals(proj[i]))
          fila[i] = f.length();
        else fila[i] = null;
      }
      MatrixCursor c = new MatrixCursor(proj, 1);
      c.addRow(fila);
      return c;
    } catch (FileNotFoundException e) { return null; }
  }

  // Para que las apps detecten bien qué entra (foto, HTML, texto…).
  public String getType(Uri uri) {
    // String.valueOf turns a null last segment into the text "null", which mime maps to
    // application/octet-stream.
    return LocalServer.mime(String.valueOf(uri.getLastPathSegment()));
  }

  public Uri insert(Uri uri, ContentValues v) { return null; }
  public int delete(Uri uri, String sel, String[] args) { return 0; }
  public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }
}
