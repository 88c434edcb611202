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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
    WebResourceResponse root = c.shouldInterceptRequest(a.web, req(LocalServer.BASE));
    assertEquals(200, root.getStatusCode());
    assertEquals("text/html", root.getMimeType());
    assertEquals("no-store", root.getResponseHeaders().get("Cache-Control"));
    assertTrue(body(root).contains("window.__nativeCb"));

    File media = MediaUtil.mediaDir(a);
    try (FileOutputStream o = new FileOutputStream(new File(media, "a.jpg"))) { o.write(new byte[]{1, 2, 3}); }
    WebResourceResponse f = c.shouldInterceptRequest(a.web, req(LocalServer.BASE + "files/media/a.jpg"));
    assertEquals(200, f.getStatusCode());
    assertEquals("image/jpeg", f.getMimeType());
    assertEquals("max-age=31536000", f.getResponseHeaders().get("Cache-Control"));
    assertEquals(3, f.getData().available());

    new File(a.getFilesDir().getParentFile(), "secreto.txt").createNewFile();
    assertEquals(404, c.shouldInterceptRequest(a.web, req(LocalServer.BASE + "files/%2E%2E/secreto.txt")).getStatusCode());
    assertEquals(404, c.shouldInterceptRequest(a.web, req(LocalServer.BASE + "files/media")).getStatusCode());
    assertEquals(404, c.shouldInterceptRequest(a.web, req(LocalServer.BASE + "nada.js")).getStatusCode());
    assertNull(c.shouldInterceptRequest(a.web, req("https://example.org/x.js")));
  }

  @Test
  public void linksToOtherHostsOpenOutside() {
    MainActivity a = Harness.start();
    WebViewClient c = shadowOf(a.web).getWebViewClient();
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
    assertEquals("(window.__onBack ? window.__onBack() : false)", Harness.lastJs(a));
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(shadowOf(a).isTaskMovedToBack());
    a.onBackPressed();
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(shadowOf(a).isTaskMovedToBack());
  }
}
