/*
 * Tests of the Bridge's device info, key-value storage and file methods, each on a freshly
 * launched activity. The file tests write, measure and delete paths relative to filesDir. They
 * also confirm that relative escapes and absolute paths are refused.
 */
package bo.montaraz.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

  @Test
  public void infoTellsVersionAndSensors() throws Exception {
    SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    // Adding a magnetic-field sensor makes "compass" true. No pressure sensor is added, so "baro"
    // is false.
    JSONObject o = new JSONObject(Harness.bridge(Harness.start()).info());
    assertEquals("1.0", o.getString("version"));
    assertEquals(35, o.getInt("sdk"));
    assertTrue(o.getBoolean("compass"));
    assertFalse(o.getBoolean("baro"));
  }

  @Test
  public void saveThenLoadTheSameText() {
    Bridge b = Harness.bridge(Harness.start());
    assertTrue(b.save("viajes", "[{\"n\":\"Río Beni\"}]"));
    assertEquals("[{\"n\":\"Río Beni\"}]", b.load("viajes"));
    assertTrue(b.save("viajes", "[]"));
    assertEquals("[]", b.load("viajes"));
    // An unknown key loads as an empty string.
    assertEquals("", b.load("nada"));
  }

  @Test
  public void filesStayInsideFilesDir() {
    MainActivity a = Harness.start();
    Bridge b = Harness.bridge(a);
    assertTrue(b.writeText("mapa/jobs/uno.json", "12345"));
    assertTrue(b.writeText("mapa/dem/1/2/3.png", "abc"));
    assertEquals(5, b.fileSize("mapa/jobs/uno.json"));
    // A directory's size is the sum of the files beneath it: 5 + 3 = 8. A missing path gives -1.
    assertEquals(8, b.fileSize("mapa"));
    assertEquals(-1, b.fileSize("mapa/nada"));
    // Both a ".." escape and an absolute path are refused, and nothing appears beside filesDir
    // (321).
    assertFalse(b.writeText("../fuera.txt", "x"));
    assertFalse(b.writeText("/data/x.txt", "x"));
    assertFalse(new File(a.getFilesDir().getParentFile(), "fuera.txt").exists());

    // Of the four entries, only the existing file counts. The directory, the missing file and the
    // escaping path add nothing, and mapa/jobs survives (328).
    assertEquals(1, b.deleteFiles("[\"mapa/jobs/uno.json\",\"mapa/jobs\",\"nada.txt\",\"../x\"]"));
    assertEquals(0, b.deleteFiles("no es json"));
    assertFalse(b.deleteDir("data"));
    // The mapa/dem subtree is removed while its sibling mapa/jobs stays.
    assertTrue(b.deleteDir("mapa/dem"));
    assertFalse(new File(a.getFilesDir(), "mapa/dem").exists());
    assertTrue(new File(a.getFilesDir(), "mapa/jobs").isDirectory());
  }
}
