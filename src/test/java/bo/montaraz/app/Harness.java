package bo.montaraz.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does and reads the page's answers. */
final class Harness {
  private Harness() {}

  static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("bo.montaraz.app", "bo.montaraz.app.MainActivity");
  }

  static MainActivity start() {
    return Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
  }

  /** The page finished loading, as the WebView reports it. */
  static void pageLoaded(MainActivity a) {
    shadowOf(a.web).getWebViewClient().onPageFinished(a.web, shadowOf(a.web).getLastLoadedUrl());
  }

  /** The system hands the broadcast to each receiver that the manifest declares for it. */
  static void broadcast(Intent i) throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    List<ResolveInfo> rs = app.getPackageManager().queryBroadcastReceivers(i, 0);
    if (rs.isEmpty()) throw new AssertionError("ningún receptor para " + i);
    for (ResolveInfo r : rs) {
      ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance())
          .onReceive(app, i);
    }
    idle();
  }

  static Bridge bridge(MainActivity a) {
    return (Bridge) shadowOf(a.web).getJavascriptInterface("AndroidBridge");
  }

  static String lastJs(MainActivity a) {
    return shadowOf(a.web).getLastEvaluatedJavascript();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits until the script that runs lastly starts with the prefix, and returns it. */
  static String awaitJs(MainActivity a, String prefix) throws Exception {
    for (int i = 0; i < 1500; i++) {
      idle();
      String js = lastJs(a);
      if (js != null && js.startsWith(prefix)) return js;
      Thread.sleep(20);
    }
    throw new AssertionError("no llegó " + prefix + "; último: " + lastJs(a));
  }

  /** The answer to callback id: [id, ok, payload]. */
  static JSONArray answer(MainActivity a, String id) throws Exception {
    String js = awaitJs(a, "window.__nativeCb(" + JSONObject.quote(id) + ",");
    return new JSONArray("[" + js.substring("window.__nativeCb(".length(), js.length() - 1) + "]");
  }
}
