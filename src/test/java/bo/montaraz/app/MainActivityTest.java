/*
 * Tests of the activity's WebView wiring. They cover the start URL, the bridge and channels,
 * request interception for the page and for files, outside links, the back key, pause/resume hooks
 * and route intents. Each test drives the WebViewClient or activity directly and checks either the
 * response or the last script the WebView evaluated. req builds minimal requests and body drains a
 * response. newIntent delivers a later intent and idles the main looper, so that scripts it posts
 * are already evaluated when the test reads them.
 */
package bo.montaraz.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * A main-frame GET with a gesture and no headers, built around the given URL.
   */
  private static WebResourceRequest req(final String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  /**
   * readAll also closes the response stream.
   */
  private static String body(WebResourceResponse r) throws Exception {
    return MediaUtil.readAll(r.getData());
  }

  @Test
  public void startsFromLauncherWithPageBridgeAndChannels() {
    MainActivity a = Harness.start();
    assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(a.web).getLastLoadedUrl());
    assertNotNull(Harness.bridge(a));
    NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(nm.getNotificationChannel(AlarmScheduler.CH_ALARMA));
    assertNotNull(nm.getNotificationChannel(AlarmScheduler.CH_SILENCIO));
  }

  @Test
  public void servesPageAndUserFilesOnlyInsideFilesDir() throws Exception {
    MainActivity a = Harness.start();
    WebViewClient c = shadowOf(a.web).getWebViewClient();
    // The page root is served as HTML with no-store. Its body carries the window.__nativeCb hook
    // that Harness.answer waits for.
    WebResourceResponse root = c.shouldInterceptRequest(a.web, req(LocalServer.BASE));
    assertEquals(200, root.getStatusCode());
    assertEquals("text/html", root.getMimeType());
    assertEquals("no-store", root.getResponseHeaders().get("Cache-Control"));
    assertTrue(body(root).contains("window.__nativeCb"));

    File media = MediaUtil.mediaDir(a);
    // A three-byte file in media/ is served under files/media/. It gets a cache age of 31536000 s
    // (365 days), and available() shows exactly the 3 bytes.
    try (FileOutputStream o = new FileOutputStream(new File(media, "a.jpg"))) { o.write(new byte[]{1, 2, 3}); }
    WebResourceResponse f = c.shouldInterceptRequest(a.web, req(LocalServer.BASE + "files/media/a.jpg"));
    assertEquals(200, f.getStatusCode());
    assertEquals("image/jpeg", f.getMimeType());
    assertEquals("max-age=31536000", f.getResponseHeaders().get("Cache-Control"));
    assertEquals(3, f.getData().available());

    new File(a.getFilesDir().getParentFile(), "secreto.txt").createNewFile();
    // An encoded ".." that would reach a file beside filesDir gives 404 although the file exists.
    // A directory path and an unknown asset also give 404.
    assertEquals(404, c.shouldInterceptRequest(a.web, req(LocalServer.BASE + "files/%2E%2E/secreto.txt")).getStatusCode());
    assertEquals(404, c.shouldInterceptRequest(a.web, req(LocalServer.BASE + "files/media")).getStatusCode());
    assertEquals(404, c.shouldInterceptRequest(a.web, req(LocalServer.BASE + "nada.js")).getStatusCode());
    // A foreign host gets null, so the WebView handles that request itself.
    assertNull(c.shouldInterceptRequest(a.web, req("https://example.org/x.js")));
  }

  @Test
  public void linksToOtherHostsOpenOutside() {
    MainActivity a = Harness.start();
    WebViewClient c = shadowOf(a.web).getWebViewClient();
    // A same-host link stays in the WebView (false). Another host returns true and starts an
    // ACTION_VIEW intent with that URL.
    assertFalse(c.shouldOverrideUrlLoading(a.web, req(LocalServer.BASE + "otra.html")));
    assertNull(shadowOf(a).getNextStartedActivity());
    assertTrue(c.shouldOverrideUrlLoading(a.web, req("https://example.org/pesca")));
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("https://example.org/pesca", i.getDataString());
  }

  @Test
  public void backAsksThePageFirst() {
    MainActivity a = Harness.start();
    a.onBackPressed();
    // Back first asks the page. A "true" result means the page handled it. A "null" result, as
    // when no __onBack exists, moves the task to the back.
    assertEquals("(window.__onBack ? window.__onBack() : false)", Harness.lastJs(a));
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(shadowOf(a).isTaskMovedToBack());
    a.onBackPressed();
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(shadowOf(a).isTaskMovedToBack());
  }

  @Test
  public void pauseStopsSensorsAndResumeRestartsTheBarometer() {
    SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
    // The controller is kept so the test can pause and resume this same activity.
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, Harness.launcher()).setup();
    MainActivity a = c.get();
    // Only the barometer listener is registered. Pause unregisters it and tells the page, and
    // resume registers it again.
    Harness.bridge(a).baroStart();
    assertEquals(1, shadowOf(sm).getListeners().size());
    c.pause();
    assertTrue(shadowOf(sm).getListeners().isEmpty());
    assertEquals("window.__onPause && window.__onPause()", Harness.lastJs(a));
    c.resume();
    assertEquals(1, shadowOf(sm).getListeners().size());
    assertEquals("window.__onResume && window.__onResume()", Harness.lastJs(a));
  }

  /** The system hands a later intent to the running activity. */
  static void newIntent(MainActivity a, Intent i) {
    // onNewIntent is protected, so it is called by reflection.
    ReflectionHelpers.callInstanceMethod(a, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, i));
    Harness.idle();
  }

  @Test
  public void routeWaitsForThePageOnceThenGoesToApp() {
    Intent i = Harness.launcher().putExtra("ruta", "agenda");
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
    MainActivity a = c.get();
    Bridge b = Harness.bridge(a);
    // The launch route is handed out once; later calls get "".
    assertEquals("agenda", b.startRoute());
    assertEquals("", b.startRoute());
    Harness.pageLoaded(a);
    newIntent(a, new Intent(a, MainActivity.class).putExtra("ruta", "mapas"));
    // Once the page has loaded, a new route is sent as an App.go script. "Mapas(1)" produces the
    // same "mapas" call.
    assertEquals("window.App && App.go(\"mapas\")", Harness.lastJs(a));
    newIntent(a, new Intent(a, MainActivity.class).putExtra("ruta", "Mapas(1)"));
    assertEquals("window.App && App.go(\"mapas\")", Harness.lastJs(a));
    // Routes delivered after page load do not refill startRoute.
    assertEquals("", b.startRoute());
  }
}
