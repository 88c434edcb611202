/*
 * Covers the Bridge's system calls: permission prompts and their answers, settings screens, window
 * flags, bar colours and orientation, vibration, toasts, the clipboard, external links, and the
 * network, signal, battery and storage reports. Each call is made on the Bridge of a freshly
 * started MainActivity. Many results are read only after idling the main looper, since the window,
 * started intents and toasts are checked afterwards. Permission dialogs are answered by calling
 * onRequestPermissionsResult with the request code that the shadow recorded.
 */
package bo.montaraz.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void permissionsAnsweredFromTheDialog() throws Exception {
    MainActivity a = Harness.start();
    Bridge b = Harness.bridge(a);
    // Before any grant, perms reports location as false and includes keys for notifications, exact
    // alarms and whether GPS is on.
    JSONObject p = new JSONObject(b.perms());
    assertFalse(p.getBoolean("location"));
    assertTrue(p.has("notifications") && p.has("exact") && p.has("gpsOn"));

    b.requestLocation("p1");
    Harness.idle();
    // The request code is read back from the shadow so the reply matches the activity's own
    // request.
    int code = shadowOf(a).getLastRequestedPermission().requestCode;
    // When both are denied, the answer is false with reason denegado.
    a.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED,
        PackageManager.PERMISSION_DENIED});
    assertEquals("[\"p1\",false,\"denegado\"]", Harness.answer(a, "p1").toString());

    // A new activity keeps the second request separate from the first one.
    a = Harness.start();
    b = Harness.bridge(a);
    b.requestLocation("p2");
    Harness.idle();
    code = shadowOf(a).getLastRequestedPermission().requestCode;
    // Coarse alone is enough: with fine denied and coarse granted, the answer is still true.
    a.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED,
        PackageManager.PERMISSION_GRANTED});
    assertEquals("[\"p2\",true,\"ok\"]", Harness.answer(a, "p2").toString());

    // With the permission already held, requestNotifications answers true without any result being
    // fed in.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    b.requestNotifications("p3");
    assertEquals("[\"p3\",true,\"ok\"]", Harness.answer(a, "p3").toString());
  }

  @Test
  public void settingsScreensAndTheAppDetailsWhenOneIsMissing() {
    MainActivity a = Harness.start();
    Bridge b = Harness.bridge(a);
    // Each key is paired with the settings action it must open; an empty key opens the app details
    // screen.
    String[][] screens = {
        {"location", Settings.ACTION_LOCATION_SOURCE_SETTINGS},
        {"overlay", Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
        {"exact", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM},
        {"notifications", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
        {"voice", "com.android.settings.TTS_SETTINGS"},
        {"", Settings.ACTION_APPLICATION_DETAILS_SETTINGS}};
    for (String[] s : screens) {
      b.openSettings(s[0]);
      Harness.idle();
      assertEquals(s[0], s[1], shadowOf(a).getNextStartedActivity().getAction());
    }
    Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:bo.montaraz.app"));
    ResolveInfo ri = new ResolveInfo();
    ri.activityInfo = new ActivityInfo();
    ri.activityInfo.packageName = "com.android.settings";
    ri.activityInfo.name = "Detalles";
    // Makes the details intent resolvable and turns on activity checking, so starting an
    // unresolved intent fails. The voice screen, which is not registered, then falls back to app
    // details.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, ri);
    shadowOf(app).checkActivities(true);
    b.openSettings("voice");
    Harness.idle();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
  }

  @Test
  public void windowScreenBarsAndOrientation() {
    MainActivity a = Harness.start();
    Bridge b = Harness.bridge(a);
    b.keepAwake(true);
    Harness.idle();
    assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    b.keepAwake(false);
    Harness.idle();
    assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Colours given as #RRGGBB are shown fully opaque.
    b.setBars("#112233", "#445566");
    Harness.idle();
    assertEquals(0xFF112233, ((ColorDrawable) a.topBar.getBackground()).getColor());
    assertEquals(0xFF445566, ((ColorDrawable) a.bottomBar.getBackground()).getColor());
    // One colour that cannot be parsed leaves both bars unchanged, including the bar given a valid
    // colour.
    b.setBars("verde", "#000000");
    Harness.idle();
    assertEquals(0xFF112233, ((ColorDrawable) a.topBar.getBackground()).getColor());
    assertEquals(0xFF445566, ((ColorDrawable) a.bottomBar.getBackground()).getColor());

    // Immersive mode lets a swipe show the bars for a while.
    b.immersive(true);
    Harness.idle();
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
        a.getWindow().getInsetsController().getSystemBarsBehavior());

    b.setOrientation("landscape");
    Harness.idle();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
    // Any value other than landscape falls back to portrait.
    b.setOrientation("otra");
    Harness.idle();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
  }

  @Test
  public void vibrateToastCopyAndOpenExternal() {
    MainActivity a = Harness.start();
    Bridge b = Harness.bridge(a);
    Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    // Durations are clamped: 5000 becomes 2000 and 0 becomes 1.
    b.vibrate(5000);
    assertEquals(2000, shadowOf(v).getMilliseconds());
    b.vibrate(0);
    assertEquals(1, shadowOf(v).getMilliseconds());

    b.toast("Hola");
    Harness.idle();
    assertEquals("Hola", ShadowToast.getTextOfLatestToast());

    b.copyText("-16.5, -68.15");
    Harness.idle();
    ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("-16.5, -68.15", cm.getPrimaryClip().getItemAt(0).getText().toString());

    b.openExternal("geo:-16.5,-68.15");
    Harness.idle();
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("geo:-16.5,-68.15", i.getDataString());
  }

  @Test
  public void networkSignalBatteryAndSpace() throws Exception {
    TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    // The operator code 73602 is expected back as MCC 736 and MNC 02, keeping the leading zero.
    shadowOf(tm).setSimOperator("73602");
    shadowOf(tm).setNetworkOperator("73602");
    shadowOf(tm).setNetworkOperatorName("Entel");
    // A sticky battery broadcast with level 45 of scale 50 gives 90 percent, and a full status
    // counts as charging.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
    Bridge b = Harness.bridge(Harness.start());

    JSONObject n = new JSONObject(b.netInfo());
    // Only the keys of netInfo are checked, not their values.
    assertTrue(n.has("online") && n.has("wifi") && n.has("medido"));
    JSONObject s = new JSONObject(b.signal());
    assertEquals("736", s.getString("mcc"));
    assertEquals("02", s.getString("mnc"));
    assertEquals("Entel", s.getString("op"));
    assertEquals("73602", s.getString("red"));
    assertEquals("{\"nivel\":90,\"carga\":true,\"sistema\":false}", b.battery());
    assertTrue(b.freeSpace() > 0);
  }
}
