/*
 * Robolectric tests for GPS track recording: MainActivity's bridge starts, tunes, stops, archives
 * and clears a track kept by TrackService. A bridge call only asks the system to start or stop the
 * service, so each test builds and runs the service itself from the intent the app sent. Sensor
 * readings and locations reach it through the shadows of the shared managers. The tests read
 * results from the bridge's answers, TrackService's static fields and the track file.
 */
package bo.montaraz.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
  private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
  /**
   * Null in tests that never run the service; tearDown reaches it only while TrackService.running
   * is true.
   */
  private ServiceController<TrackService> service;

  @After
  public void tearDown() {
    // Skipped once a test has destroyed the service itself, as the first recording test does.
    if (TrackService.running) service.destroy();
  }

  private void deliver(double lat, float acc) {
    // Advances the main looper's clock by two seconds first, so each fix's elapsed-realtime stamp
    // lies after the previous one.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat); l.setLongitude(-68.15); l.setAccuracy(acc); l.setAltitude(3640);
    l.setTime(System.currentTimeMillis());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(lm).simulateLocation(l);
    // Lets the service handle the fix before the test reads its state.
    Harness.idle();
  }

  /** Runs the service that the bridge asked the system to start. */
  private ServiceController<TrackService> run(Intent started) {
    // Flags 0 and start id 1; a later start command on the same controller uses id 2.
    return Robolectric.buildService(TrackService.class, started).create().startCommand(0, 1);
  }

  @Test
  public void startNeedsLocationPermission() throws Exception {
    MainActivity a = Harness.start();
    Harness.bridge(a).trackStart("t0");
    // The answer is a JSON array of id, success and reason; without fine-location permission it is
    // false with "denegado".
    assertEquals("[\"t0\",false,\"denegado\"]", Harness.answer(a, "t0").toString());
  }

  @Test
  public void recordsAcceptedFixesAndHeartbeatsThenArchives() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    MainActivity a = Harness.start();
    Bridge b = Harness.bridge(a);
    b.trackStart("t1");
    assertEquals("[\"t1\",true,\"ok\"]", Harness.answer(a, "t1").toString());

    // The barometer is added before the service is created, so it is present when the service
    // starts.
    Sensor baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
    shadowOf(sm).addSensor(baro);
    service = run(shadowOf(app).getNextStartedService());
    assertEquals(TrackService.NOTIF, shadowOf(service.get()).getLastForegroundNotificationId());
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(baro)
        .setValues(new float[]{650f}).build());
    // Thirty seconds pass with no fix, so the file's first line is a heartbeat carrying pressure p
    // and no latitude.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    deliver(-16.5, 8f);
    // Accuracy 80 against 8 before: n stays 2 (one heartbeat, one fix), so this fix is not
    // recorded.
    deliver(-16.501, 80f);
    JSONObject st = new JSONObject(b.trackState());
    assertTrue(st.getBoolean("on"));
    assertEquals(2, st.getInt("n"));
    List<String> lines = Files.readAllLines(TrackService.file(a).toPath(), StandardCharsets.UTF_8);
    assertEquals(2, lines.size());
    JSONObject beat = new JSONObject(lines.get(0));
    assertEquals(650.0, beat.getDouble("p"), 0.01);
    assertFalse(beat.has("la"));
    JSONObject fix = new JSONObject(lines.get(1));
    assertEquals(-16.5, fix.getDouble("la"), 1e-7);
    assertEquals(3640.0, fix.getDouble("a"), 0.1);

    b.trackAhorro(true);
    // Ahorro mode restarts the service; replaying that intent leaves a latest GPS request with a
    // 5000 ms interval.
    service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    List<android.location.LocationRequest> reqs = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER);
    assertEquals(5000, reqs.get(reqs.size() - 1).getIntervalMillis());
    b.trackAhorro(false);

    // While recording, archiving returns false and clearing leaves the track file in place.
    assertFalse(b.trackArchive("salida"));
    b.trackClear();
    assertTrue(TrackService.file(a).exists());

    b.trackStop();
    Harness.idle();
    assertEquals(TrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    assertFalse(new JSONObject(b.trackState()).getBoolean("on"));
    // After the stop, "salida 1" is saved as salida_1.ndjson beside the track file, and the track
    // file is removed.
    assertTrue(b.trackArchive("salida 1"));
    assertTrue(new File(TrackService.file(a).getParentFile(), "salida_1.ndjson").isFile());
    assertFalse(TrackService.file(a).exists());
  }

  @Test
  public void recordsFixesWhenLocationIsSwitchedOnAfterTheStart() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // Location is off when the track starts; switching it on later must still let fixes through.
    shadowOf(lm).setLocationEnabled(false);
    MainActivity a = Harness.start();
    Harness.bridge(a).trackStart("t2");
    service = run(shadowOf(app).getNextStartedService());
    shadowOf(lm).setLocationEnabled(true);
    Harness.idle();
    deliver(-16.5, 8f);
    assertEquals(1, TrackService.count);
  }

  @Test
  public void clearDeletesThePendingTrackWhenStopped() throws Exception {
    MainActivity a = Harness.start();
    // A hand-written one-line track with no service running, which clear must delete.
    Files.write(TrackService.file(a).toPath(), "{\"t\":1}\n".getBytes(StandardCharsets.UTF_8));
    Harness.bridge(a).trackClear();
    assertFalse(TrackService.file(a).exists());
  }
}
