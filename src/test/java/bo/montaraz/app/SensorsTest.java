/*
 * Drives the orientation, location, satellite, barometer and odometer calls of the Bridge through
 * Robolectric's shadow sensor and location managers. Sensors are added to the shadow SensorManager
 * before the activity starts. Events are then pushed to whatever listeners the Bridge registered,
 * and readings are polled back as JSON strings; orient and baro give an empty string before their
 * first reading. Location fixes are delivered only after the main looper's clock has moved on, so
 * each fix carries a fresh time and elapsed-realtime stamp.
 */
package bo.montaraz.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
  private SensorManager sm;
  private LocationManager lm;
  /**
   * Wall-clock time at the start of the test. deliver adds the shadow elapsed time to it, so fix
   * times move forward with the looper's clock.
   */
  private final long t0 = System.currentTimeMillis();

  @Before
  public void setUp() {
    Context app = RuntimeEnvironment.getApplication();
    sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
  }

  /**
   * Creates a shadow sensor of the given type and adds it to the shadow SensorManager, which is
   * where the Bridge finds it.
   */
  private Sensor add(int type) {
    Sensor s = ShadowSensor.newInstance(type);
    shadowOf(sm).addSensor(s);
    return s;
  }

  /**
   * Builds one event for s with the given accuracy and values, and hands it to every listener
   * registered on the shadow manager.
   */
  private void send(Sensor s, int accuracy, float... v) {
    shadowOf(sm).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(s).setValues(v).setAccuracy(accuracy).build());
  }

  private static Location fix(String provider, double lat, double lon, float acc, long t) {
    Location l = new Location(provider);
    l.setLatitude(lat); l.setLongitude(lon); l.setAccuracy(acc); l.setTime(t);
    return l;
  }

  /** Two seconds pass on the phone's clock, then the fix arrives. */
  private Location deliver(Location l) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // Both the time and the elapsed-realtime nanos come from the advanced clock, so the time
    // passed to fix is always overwritten here.
    l.setTime(t0 + SystemClock.elapsedRealtime());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(lm).simulateLocation(l);
    Harness.idle();
    return l;
  }

  private Bridge withLocation() {
    // Both location permissions are granted before start, so that locStart can register for
    // updates.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    return Harness.bridge(Harness.start());
  }

  @Test
  public void compassFromRotationVector() throws Exception {
    Sensor rv = add(Sensor.TYPE_ROTATION_VECTOR);
    Sensor mag = add(Sensor.TYPE_MAGNETIC_FIELD);
    Bridge b = Harness.bridge(Harness.start());
    assertEquals("", b.orient());
    b.orientStart();
    // A rotation vector of (0, 0, 0, 1) is the identity rotation, so r is the 3x3 identity matrix
    // written out row by row.
    send(rv, 3, 0f, 0f, 0f, 1f);
    // A field of (30, 0, 40) has magnitude sqrt(900 + 1600) = 50, which is reported as mag. fused
    // marks that the rotation vector was the source.
    send(mag, 3, 30f, 0f, 40f);
    JSONObject o = new JSONObject(b.orient());
    assertEquals("[1,0,0,0,1,0,0,0,1]", o.getJSONArray("r").toString());
    assertEquals(3, o.getInt("acc"));
    assertEquals(50.0, o.getDouble("mag"), 1e-6);
    assertTrue(o.getBoolean("fused"));
    b.orientStop();
    // Stopping removes every listener from the shadow manager.
    assertTrue(shadowOf(sm).getListeners().isEmpty());
  }

  @Test
  public void compassFromAccelerometerAndMagnetometer() throws Exception {
    Sensor acc = add(Sensor.TYPE_ACCELEROMETER);
    Sensor mag = add(Sensor.TYPE_MAGNETIC_FIELD);
    Bridge b = Harness.bridge(Harness.start());
    b.orientStart();
    send(acc, 3, 0f, 0f, 9.81f);
    // With only the accelerometer there is nothing to compute yet, so orient stays empty until a
    // magnetometer event arrives.
    assertEquals("", b.orient());
    // Gravity along +z with the field in the y-z plane gives a rotation matrix whose first and
    // last diagonal entries are 1. acc comes out as 2, the magnetometer's accuracy.
    send(mag, 2, 0f, 30f, -40f);
    JSONObject o = new JSONObject(b.orient());
    JSONArray r = o.getJSONArray("r");
    assertFalse(o.getBoolean("fused"));
    assertEquals(1.0, r.getDouble(0), 1e-4);
    assertEquals(1.0, r.getDouble(8), 1e-4);
    assertEquals(2, o.getInt("acc"));
  }

  @Test
  public void locationKeepsTheBetterGpsFixAndListsSatellites() throws Exception {
    Bridge b = withLocation();
    b.locStart();
    Harness.idle();
    // A GPS fix at 5 m accuracy is followed by a network fix at 40 m. The GPS fix is kept, so lat
    // stays -16.5 and gps is true.
    deliver(fix(LocationManager.GPS_PROVIDER, -16.5, -68.15, 5f, 0));
    deliver(fix(LocationManager.NETWORK_PROVIDER, -16.6, -68.2, 40f, 0));
    JSONObject l = new JSONObject(b.loc());
    assertEquals(-16.5, l.getDouble("lat"), 1e-7);
    assertTrue(l.getBoolean("gps"));
    // decl matches the Bridge's own declination for a third argument of 0. With 3600 at the same
    // place, the absolute value exceeds 1.
    assertEquals(b.declination(-16.5, -68.15, 0), l.getDouble("decl"), 0.01);
    assertTrue(Math.abs(b.declination(-16.5, -68.15, 3600)) > 1);

    // One GPS satellite with svid 7, C/N0 33.3 and usedInFix true (the third boolean). It is
    // listed with id 7, u set to 1 and cn 33.3.
    GnssStatus s = new GnssStatus.Builder().addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 33.3f, 45f, 120f,
        true, true, true, false, 0f, false, 0f).build();
    shadowOf(lm).simulateGnssStatus(s);
    Harness.idle();
    JSONObject sat = new JSONArray(b.gnss()).getJSONObject(0);
    assertEquals(7, sat.getInt("id"));
    assertEquals(1, sat.getInt("u"));
    assertEquals(33.3, sat.getDouble("cn"), 1e-6);

    b.gpsFast(true);
    Harness.idle();
    // Fast mode re-requests GPS updates at a 200 ms interval.
    assertEquals(200, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    b.locStop();
  }

  @Test
  public void barometerSmoothsPressure() throws Exception {
    Sensor p = add(Sensor.TYPE_PRESSURE);
    Bridge b = Harness.bridge(Harness.start());
    assertEquals("", b.baro());
    b.baroStart();
    // Two samples, 1000 and then 1002, read 1000.3. The result stays near the first sample, so the
    // second reading is only partly taken in.
    send(p, 3, 1000f);
    send(p, 3, 1002f);
    assertEquals(1000.3, new JSONObject(b.baro()).getDouble("p"), 1e-6);
    b.baroStop();
    assertTrue(shadowOf(sm).getListeners().isEmpty());
  }

  @Test
  public void odometerAddsGoodGpsStepsButNotJumps() {
    Bridge b = withLocation();
    b.locStart();
    b.odoStart();
    Harness.idle();
    // p1 is 0.00005 degrees of latitude from p0, about 5.6 m. p2 is about 1.1 km further on. The
    // total equals only the p0 to p1 distance, so the jump to p2 is not added.
    Location p0 = deliver(fix(LocationManager.GPS_PROVIDER, -16.5, -68.15, 5f, 0));
    Location p1 = fix(LocationManager.GPS_PROVIDER, -16.50005, -68.15, 5f, 0);
    p1.setSpeed(3f);
    deliver(p1);
    Location p2 = fix(LocationManager.GPS_PROVIDER, -16.51, -68.15, 5f, 0);
    p2.setSpeed(3f);
    deliver(p2);
    assertEquals(p0.distanceTo(p1), b.odoTake(), 0.01);
    // odoTake returns the distance gathered since the last take and then resets it, so a second
    // call gives 0.
    assertEquals(0.0, b.odoTake(), 0);
    b.odoStop();
    b.locStop();
  }
}
