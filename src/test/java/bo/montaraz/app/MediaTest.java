/*
 * Drives the camera, gallery, view, delete and file-provider paths of the app under Robolectric,
 * each through the Bridge of a started MainActivity. A capture test starts the flow, reads the
 * launched intent to find its output Uri, writes bytes there as a camera would, and then feeds a
 * result back to the activity. Replies are read as a JSON array of callback id, success flag and
 * payload. Media items in a payload are objects where "t" gives the kind, "p" gives a path
 * relative to the files directory and "th" gives an optional thumbnail path.
 */
package bo.montaraz.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ContentResolver cr = app.getContentResolver();

  /**
   * Builds valid, non-empty JPEG bytes in memory: a 16 by 12 bitmap filled with one opaque colour,
   * compressed at quality 90.
   */
  static byte[] jpeg() {
    Bitmap b = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
    b.eraseColor(0xFF3A83E8);
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    b.compress(Bitmap.CompressFormat.JPEG, 90, o);
    return o.toByteArray();
  }

  /** The camera app writes what it took into the file that it was given. */
  private IntentForResult shoot(MainActivity a, byte[] content) throws Exception {
    // The output Uri is only known from the EXTRA_OUTPUT extra of the launched intent, so the
    // intent is taken before anything is written.
    IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
    Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The first path segment names the provider folder, and cameraFile depends on that folder
    // being camera.
    assertEquals("camera", out.getPathSegments().get(0));
    try (OutputStream o = cr.openOutputStream(out)) { o.write(content); }
    return r;
  }

  /**
   * Maps a capture Uri back to its file on disk: the camera folder plus the Uri's last segment.
   * Tests use this to plant a video frame or to check that the file was removed.
   */
  private static File cameraFile(MainActivity a, IntentForResult r) {
    Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    return new File(FilesProvider.dirFor(a, "camera"), out.getLastPathSegment());
  }

  @Test
  public void photoFromTheCameraGoesToMedia() throws Exception {
    MainActivity a = Harness.start();
    Harness.bridge(a).takePhoto("c1");
    IntentForResult r = shoot(a, jpeg());
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
    // The returned data is null, so success here depends only on the file written to EXTRA_OUTPUT.
    shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
    JSONArray ans = Harness.answer(a, "c1");
    assertTrue(ans.getBoolean(1));
    JSONObject item = new JSONArray(ans.getString(2)).getJSONObject(0);
    assertEquals("img", item.getString("t"));
    // A photo has no thumbnail key; only the video test expects one.
    assertFalse(item.has("th"));
    // The stored name must be media/ followed by letters, digits, underscore, dot or dash, and
    // must end in .jpg.
    assertTrue(item.getString("p").matches("media/[A-Za-z0-9_.\\-]+\\.jpg"));
    assertTrue(new File(a.getFilesDir(), item.getString("p")).length() > 0);
    // The camera copy is gone after import, so the camera folder does not grow with each shot.
    assertFalse(cameraFile(a, r).exists());
  }

  @Test
  public void videoFromTheCameraWithItsThumbnail() throws Exception {
    MainActivity a = Harness.start();
    Harness.bridge(a).takeVideo("c2");
    // These are eight bytes, and the imported .mp4 is later required to be exactly 8 bytes long,
    // so the video is copied unchanged.
    IntentForResult r = shoot(a, new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, r.intent.getAction());
    Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    // Gives the shadow metadata retriever a frame at time 1 for the camera file path, so that a
    // thumbnail can be made. This has to happen before the result is delivered.
    ShadowMediaMetadataRetriever.addFrame(cameraFile(a, r).getPath(), 1, frame);
    shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
    JSONObject item = new JSONArray(Harness.answer(a, "c2").getString(2)).getJSONObject(0);
    assertEquals("vid", item.getString("t"));
    assertTrue(item.getString("p").endsWith(".mp4"));
    assertEquals(8, new File(a.getFilesDir(), item.getString("p")).length());
    assertTrue(item.getString("th").endsWith(".jpg"));
    assertTrue(new File(a.getFilesDir(), item.getString("th")).length() > 0);
  }

  @Test
  public void cancelledCaptureDeletesTheCameraFile() throws Exception {
    MainActivity a = Harness.start();
    Harness.bridge(a).takePhoto("c3");
    IntentForResult r = shoot(a, jpeg());
    shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
    // A cancel answers false with reason cancelado and still removes the camera file.
    assertEquals("[\"c3\",false,\"cancelado\"]", Harness.answer(a, "c3").toString());
    assertFalse(cameraFile(a, r).exists());
  }

  @Test
  public void galleryImportsWhatItCanRead() throws Exception {
    MainActivity a = Harness.start();
    // Two Uris have streams registered; the third has none, so opening it fails.
    Uri one = Uri.parse("content://galeria/1"), two = Uri.parse("content://galeria/2");
    Uri broken = Uri.parse("content://galeria/roto");
    shadowOf(cr).registerInputStream(one, new ByteArrayInputStream(jpeg()));
    shadowOf(cr).registerInputStream(two, new ByteArrayInputStream(jpeg()));
    Harness.bridge(a).pickMedia("g1");
    IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
    // The clip lists one, broken and two, in that order. Only the two readable items come back, so
    // one bad item is skipped rather than failing the whole pick.
    ClipData clip = ClipData.newRawUri("", one);
    clip.addItem(new ClipData.Item(broken));
    clip.addItem(new ClipData.Item(two));
    Intent data = new Intent();
    data.setClipData(clip);
    shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
    JSONArray items = new JSONArray(Harness.answer(a, "g1").getString(2));
    assertEquals(2, items.length());
    assertEquals("img", items.getJSONObject(1).getString("t"));

    Harness.bridge(a).pickMedia("g2");
    r = shadowOf(a).getNextStartedActivityForResult();
    // A single pick arrives as the intent's data. When that one Uri cannot be read, the answer is
    // false with reason leer.
    shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(broken));
    assertEquals("[\"g2\",false,\"leer\"]", Harness.answer(a, "g2").toString());
  }

  @Test
  public void viewAndDeleteOnlyInsideMedia() throws Exception {
    MainActivity a = Harness.start();
    Bridge b = Harness.bridge(a);
    // One file is inside media and one with the same name sits directly in the files directory, so
    // a path that escapes with .. would hit the outside file.
    File f = new File(MediaUtil.mediaDir(a), "x.jpg");
    f.createNewFile();
    File outside = new File(a.getFilesDir(), "x.jpg");
    outside.createNewFile();
    b.viewMedia("media/x.jpg");
    Harness.idle();
    // The view intent carries the provider Uri for media/x.jpg, a type taken from the .jpg
    // extension, and a read grant.
    Intent v = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, v.getAction());
    assertEquals(FilesProvider.uriFor("media", "x.jpg"), v.getData());
    assertEquals("image/jpeg", v.getType());
    assertTrue((v.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // A path that climbs out of media starts nothing.
    b.viewMedia("media/../x.jpg");
    assertNull(shadowOf(a).getNextStartedActivity());
    // Neither a climbing path nor another top folder deletes anything, so the outside file
    // survives. Only the plain media path removes its file.
    b.deleteFile("media/../x.jpg");
    b.deleteFile("otra/x.jpg");
    assertTrue(outside.exists());
    b.deleteFile("media/x.jpg");
    assertFalse(f.exists());
  }

  @Test
  public void providerServesItsThreeFoldersOnly() throws Exception {
    Harness.start();
    // A four-byte share file is written straight to disk and then read back through the provider.
    // The test checks the content, the MIME type taken from .zip, and the OpenableColumns row.
    File share = FilesProvider.dirFor(app, "share");
    share.mkdirs();
    java.nio.file.Files.write(new File(share, "r.zip").toPath(), new byte[]{1, 2, 3, 4});
    Uri u = FilesProvider.uriFor("share", "r.zip");
    assertEquals(4, MediaUtil.readAll(cr.openInputStream(u)).length());
    assertEquals("application/zip", cr.getType(u));
    try (Cursor c = cr.query(u, null, null, null, null)) {
      c.moveToFirst();
      assertEquals("r.zip", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(4, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
    }
    // Mode wt opens for writing with truncation, and the media folder accepts writes through the
    // provider.
    try (OutputStream o = cr.openOutputStream(FilesProvider.uriFor("media", "m.jpg"), "wt")) { o.write(1); }
    assertEquals(1, new File(MediaUtil.mediaDir(app), "m.jpg").length());
    // v.mp4 is never created, so the type is worked out from the name alone.
    assertEquals("video/mp4", cr.getType(FilesProvider.uriFor("camera", "v.mp4")));

    // A folder outside the served ones, and a name of .. inside an allowed folder, both give a
    // null cursor and throw FileNotFoundException when opened.
    for (Uri bad : new Uri[]{FilesProvider.uriFor("data", "x.json"), FilesProvider.uriFor("share", "..")}) {
      assertNull(cr.query(bad, null, null, null, null));
      try { cr.openInputStream(bad); fail(bad.toString()); } catch (FileNotFoundException expected) { }
    }
  }
}
