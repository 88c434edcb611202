/*
 * Covers sharing text, media and files to other apps, building a backup zip, sharing and saving
 * it, and restoring or importing one. Helpers put media files in the app's media folder and make a
 * backup through zipCreate, whose answer gives the zip's name, its size and how many media files
 * went in. The zip is kept in the provider's share folder, so later steps can hand it out or read
 * it back through provider Uris. shareText targets are made present by installing package records
 * in the shadow PackageManager. A chooser is expected when the wanted package is absent or when no
 * target is given.
 */
package bo.montaraz.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShareBackupTest {
  /**
   * Backup data that names one photo, media/a.jpg; backups are expected to hold that file and no
   * other media.
   */
  private static final String DATOS = "{\"viajes\":[{\"foto\":\"media/a.jpg\"}]}";
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Adds a bare package record so the shadow PackageManager reports that package as installed.
   */
  private void install(String pkg) {
    PackageInfo p = new PackageInfo();
    p.packageName = pkg;
    shadowOf(app.getPackageManager()).installPackage(p);
  }

  /**
   * Writes size zero bytes under name in the media folder. Different sizes let tests tell the
   * files apart.
   */
  private static File media(MainActivity a, String name, int size) throws Exception {
    File f = new File(MediaUtil.mediaDir(a), name);
    Files.write(f.toPath(), new byte[size]);
    return f;
  }

  /** A backup made by zipCreate itself, with media/a.jpg and not media/b.mp4. */
  private static JSONObject backup(MainActivity a) throws Exception {
    media(a, "a.jpg", 10);
    media(a, "b.mp4", 20);
    // The payload of the answer is a JSON object with name, size and media count. The looper is
    // idled after reading it, so any posted work from zipCreate has run before the caller goes on.
    Harness.bridge(a).zipCreate("z", "respaldo.zip", DATOS);
    JSONObject o = new JSONObject(Harness.answer(a, "z").getString(2));
    Harness.idle();
    return o;
  }

  private static List<String> entries(File zip) throws Exception {
    List<String> names = new ArrayList<>();
    try (ZipInputStream z = new ZipInputStream(new FileInputStream(zip))) {
      // Collects entry names in stored order, which callers compare against an exact list.
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) names.add(e.getName());
    }
    return names;
  }

  @Test
  public void shareTextToEachTarget() {
    MainActivity a = Harness.start();
    Bridge b = Harness.bridge(a);
    // Before any target package is installed, a wa: target falls back to a chooser.
    b.shareText("Hola", "wa:+591 7000-0000");
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

    install("com.whatsapp");
    install("com.google.android.gm");
    install("com.google.android.apps.docs");
    b.shareText("Hola", "wa:+591 7000-0000");
    Intent wa = shadowOf(a).getNextStartedActivity();
    assertEquals("com.whatsapp", wa.getPackage());
    // The jid extra keeps only the digits of the number and adds a fixed suffix.
    assertEquals("59170000000@s.whatsapp.net", wa.getStringExtra("jid"));
    assertEquals("Hola", wa.getStringExtra(Intent.EXTRA_TEXT));

    // A mail target is split on | into the address and the subject.
    b.shareText("Hola", "mail:to@x|Asunto");
    Intent gm = shadowOf(a).getNextStartedActivity();
    assertEquals("com.google.android.gm", gm.getPackage());
    assertEquals("to@x", gm.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    assertEquals("Asunto", gm.getStringExtra(Intent.EXTRA_SUBJECT));

    b.shareText("Hola", "drive");
    assertEquals("com.google.android.apps.docs", shadowOf(a).getNextStartedActivity().getPackage());
    // An empty target gives a chooser whose inner intent is bound to no package.
    b.shareText("Hola", "");
    Intent ch = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, ch.getAction());
    assertNull(((Intent) ch.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
  }

  @Test
  public void shareMediaAndFiles() throws Exception {
    MainActivity a = Harness.start();
    Bridge b = Harness.bridge(a);
    media(a, "a.jpg", 10);
    media(a, "b.mp4", 20);
    b.shareMedia("[\"media/a.jpg\"]", "Pesca", "");
    Intent one = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, one.getAction());
    assertEquals("image/*", one.getType());
    assertEquals(FilesProvider.uriFor("media", "a.jpg"), one.getParcelableExtra(Intent.EXTRA_STREAM));
    assertEquals("Pesca", one.getStringExtra(Intent.EXTRA_TEXT));

    b.shareMedia("[\"media/a.jpg\",\"media/b.mp4\",\"media/nada.jpg\"]", "", "");
    Intent many = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, many.getAction());
    assertEquals("*/*", many.getType());
    assertEquals(2, many.getClipData().getItemCount());

    // When no file remains, only the text is shared, as text/plain.
    b.shareMedia("[\"media/nada.jpg\"]", "Solo texto", "");
    Intent text = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("text/plain", text.getType());
    assertEquals("Solo texto", text.getStringExtra(Intent.EXTRA_TEXT));

    // The space in the name becomes an underscore in the share folder, and the content is written
    // exactly as given.
    b.shareFile("ruta 1.gpx", "<gpx/>", "application/gpx+xml", "Mi ruta");
    Intent file = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(FilesProvider.uriFor("share", "ruta_1.gpx"), file.getParcelableExtra(Intent.EXTRA_STREAM));
    assertEquals("<gpx/>", MediaUtil.readAll(app.getContentResolver().openInputStream(FilesProvider.uriFor("share", "ruta_1.gpx"))));
  }

  @Test
  public void backupHoldsTheDataAndItsMediaThenSharesAndSaves() throws Exception {
    MainActivity a = Harness.start();
    Bridge b = Harness.bridge(a);
    JSONObject o = backup(a);
    // The zip keeps the requested name, and the reported size matches the file on disk.
    File zip = new File(FilesProvider.dirFor(a, "share"), "respaldo.zip");
    assertEquals("respaldo.zip", o.getString("name"));
    assertEquals(zip.length(), o.getLong("size"));
    // Only the media named in the data goes in, so the count is 1 and b.mp4 is left out;
    // datos.json is the first entry.
    assertEquals(1, o.getInt("media"));
    assertEquals(List.of("datos.json", "media/a.jpg"), entries(zip));

    b.zipShare("respaldo.zip", "", "Mi respaldo");
    Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(FilesProvider.uriFor("share", "respaldo.zip"), send.getParcelableExtra(Intent.EXTRA_STREAM));

    // Saving a name that was never created in the share folder fails with reason guardar.
    b.zipSave("s1", "otro.zip");
    assertEquals("[\"s1\",false,\"guardar\"]", Harness.answer(a, "s1").toString());
    b.zipSave("s2", "respaldo.zip");
    IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, r.intent.getAction());
    // The destination already holds 100000 bytes. After saving it has exactly the zip's length, so
    // the old content is not left at the end.
    File copy = new File(a.getCacheDir(), "copia.zip");
    Files.write(copy.toPath(), new byte[100000]);
    shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
    assertEquals("[\"s2\",true,\"ok\"]", Harness.answer(a, "s2").toString());
    assertEquals(zip.length(), copy.length());
  }

  @Test
  public void restoreReadsDataAndWritesMedia() throws Exception {
    MainActivity a = Harness.start();
    // The photo is deleted after the backup so that the restore has to write it back from the zip.
    backup(a);
    File photo = new File(MediaUtil.mediaDir(a), "a.jpg");
    photo.delete();
    Harness.bridge(a).zipOpen("o1");
    IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, r.intent.getAction());
    // Opening the backup through its provider Uri answers with the data text quoted as a JSON
    // string, and a.jpg is written back with its 10 bytes.
    shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK,
        new Intent().setData(FilesProvider.uriFor("share", "respaldo.zip")));
    assertEquals("[\"o1\",true," + JSONObject.quote(DATOS) + "]", Harness.answer(a, "o1").toString());
    assertEquals(10, photo.length());

    File bad = new File(FilesProvider.dirFor(a, "share"), "otro.zip");
    // This zip has a media entry but no datos.json, and it is refused with reason leer.
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(bad))) {
      z.putNextEntry(new ZipEntry("media/c.jpg"));
      z.write(1);
    }
    Harness.bridge(a).zipOpen("o2");
    r = shadowOf(a).getNextStartedActivityForResult();
    shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(FilesProvider.uriFor("share", "otro.zip")));
    assertEquals("[\"o2\",false,\"leer\"]", Harness.answer(a, "o2").toString());
  }

  @Test
  public void restoreWritesOnlyPlainMediaNamesAndKeepsExistingFiles() throws Exception {
    MainActivity a = Harness.start();
    File keep = media(a, "k.jpg", 3);
    File zip = new File(FilesProvider.dirFor(a, "share"), "raro.zip");
    zip.getParentFile().mkdirs();
    // The entry names cover a path that climbs out, a hidden name, a .png, a subfolder, a name
    // that already exists, an acceptable .mp4 and the data file. Each entry holds the two bytes
    // {}.
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
      for (String n : new String[]{"media/../../fuera.jpg", "media/.oculto.jpg", "media/x.png",
          "media/sub/y.jpg", "media/k.jpg", "media/bien-1.mp4", "datos.json"}) {
        z.putNextEntry(new ZipEntry(n));
        z.write(new byte[]{'{', '}'});
      }
    }
    Harness.bridge(a).zipOpen("o3");
    IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
    shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(FilesProvider.uriFor("share", "raro.zip")));
    // The data entry's text becomes the payload even though most of the other entries were
    // skipped.
    assertEquals("[\"o3\",true,\"{}\"]", Harness.answer(a, "o3").toString());
    // Only bien-1.mp4 is added. k.jpg keeps its 3 bytes rather than the two-byte entry, and
    // nothing lands outside media.
    List<String> names = new ArrayList<>(List.of(MediaUtil.mediaDir(a).list()));
    java.util.Collections.sort(names);
    assertEquals(List.of("bien-1.mp4", "k.jpg"), names);
    assertEquals(3, keep.length());
    assertFalse(new File(a.getFilesDir(), "fuera.jpg").exists());
  }

  @Test
  public void packageOpenedFromAnotherAppIsImported() throws Exception {
    backup(Harness.start());
    Uri pkg = FilesProvider.uriFor("share", "respaldo.zip");
    // A VIEW intent for a backup zip, aimed at MainActivity by class name, starts the activity the
    // way another app's request would.
    Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(pkg, "application/zip")
        .setClassName("bo.montaraz.app", "bo.montaraz.app.MainActivity");
    MainActivity a = Robolectric.buildActivity(MainActivity.class, view).setup().get();
    // The import completes asynchronously, so the loop sleeps and idles, up to 500 times at 10 ms,
    // until pendingImport is set.
    for (int i = 0; i < 500 && ReflectionHelpers.getField(a, "pendingImport") == null; i++) {
      Thread.sleep(10);
      Harness.idle();
    }
    // No import call reaches the page before it has loaded. pageLoaded then passes the pending
    // data to the page in one window.__onImport call.
    assertFalse(Harness.lastJs(a).startsWith("window.__onImport"));
    Harness.pageLoaded(a);
    String expected = "window.__onImport && window.__onImport(" + JSONObject.quote(DATOS) + ")";
    assertEquals(expected, Harness.lastJs(a));

    // Setting a different last script means the next check passes only if the SEND intent produces
    // a new import call.
    a.web.evaluateJavascript("otra", null);
    MainActivityTest.newIntent(a, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, pkg));
    assertEquals(expected, Harness.awaitJs(a, "window.__onImport"));

    File txt = new File(FilesProvider.dirFor(a, "share"), "nota.txt");
    Files.write(txt.toPath(), "hola".getBytes());
    // A file that is not a package gives a toast and is left in place.
    MainActivityTest.newIntent(a, new Intent(Intent.ACTION_VIEW, FilesProvider.uriFor("share", "nota.txt")));
    for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
      Thread.sleep(10);
      Harness.idle();
    }
    assertEquals("Ese archivo no es un paquete de Montaraz", ShadowToast.getTextOfLatestToast());
    assertTrue(txt.exists());
  }
}
