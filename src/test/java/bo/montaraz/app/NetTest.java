/*
 * Checks the Bridge's network calls against a local web root held in a temporary folder: response
 * files are written there, and Internet is started on that folder before each test. Most files sit
 * under a folder named for the host, followed by the URL path. httpGet, downloadMany with its
 * cancel, and antenas are driven through the Bridge, and their answers are read as [id, ok,
 * payload]. Refused hosts, missing files and a wrong token each map to a short reason string.
 */
package bo.montaraz.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bo.montaraz.stubs.Internet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private File web;

  /**
   * Writes body to root/path, creating the parent folders first because Files.write does not
   * create them.
   */
  static void put(File root, String path, byte[] body) throws Exception {
    File f = new File(root, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), body);
  }

  @Before
  public void setUp() throws Exception {
    // Each test gets a fresh folder, so files put by one test are not seen by another.
    web = tmp.newFolder("web");
    Internet.start(web, 1000, "clave-buena");
  }

  @Test
  public void httpGetOnlyToAllowedHosts() throws Exception {
    put(web, "api.open-meteo.com/v1/forecast", "{\"hourly\":{}}".getBytes(StandardCharsets.UTF_8));
    MainActivity a = Harness.start();
    Bridge b = Harness.bridge(a);
    // A query string is allowed, and the response body comes back as a JSON string in the payload.
    b.httpGet("h1", "https://api.open-meteo.com/v1/forecast?latitude=-16.5&longitude=-68.15");
    assertEquals("[\"h1\",true,\"{\\\"hourly\\\":{}}\"]", Harness.answer(a, "h1").toString());
    // A host outside the allowed set is refused with reason host.
    b.httpGet("h2", "https://example.org/x");
    assertEquals("[\"h2\",false,\"host\"]", Harness.answer(a, "h2").toString());
    // An allowed host with no file behind the path reports the status as http_404.
    b.httpGet("h3", "https://celestrak.org/NORAD/elements/nada.txt");
    assertEquals("[\"h3\",false,\"http_404\"]", Harness.answer(a, "h3").toString());
  }

  @Test
  public void downloadManyCountsAndCancels() throws Exception {
    // Only two tile files exist, of 300 and 200 bytes. The third item has no file, and the fourth
    // fails even though a 10-byte file exists for it. So the answer is ok 2, fail 2 and bytes 300
    // + 200 = 500.
    put(web, "s3.amazonaws.com/elevation-tiles-prod/terrarium/1/0/0.png", new byte[300]);
    put(web, "s3.amazonaws.com/elevation-tiles-prod/terrarium/1/1/0.png", new byte[200]);
    put(web, "api.open-meteo.com/x.png", new byte[10]);
    MainActivity a = Harness.start();
    Bridge b = Harness.bridge(a);
    String base = "https://s3.amazonaws.com/elevation-tiles-prod/terrarium/1/";
    JSONArray items = new JSONArray()
        .put(new JSONObject().put("u", base + "0/0.png").put("f", "mapa/dem/1/0/0.png"))
        .put(new JSONObject().put("u", base + "1/0.png").put("f", "mapa/dem/1/1/0.png"))
        .put(new JSONObject().put("u", base + "1/1.png").put("f", "mapa/dem/1/1/1.png"))
        .put(new JSONObject().put("u", "https://api.open-meteo.com/x.png").put("f", "mapa/x.png"));
    b.downloadMany("d1", items.toString());
    assertEquals("{\"ok\":2,\"fail\":2,\"bytes\":500}", Harness.answer(a, "d1").getString(2));
    assertEquals(300, new File(a.getFilesDir(), "mapa/dem/1/0/0.png").length());
    assertFalse(new File(a.getFilesDir(), "mapa/dem/1/1/1.png").exists());
    assertFalse(new File(a.getFilesDir(), "mapa/x.png").exists());

    JSONArray many = new JSONArray();
    // Sends 200 copies of one tile and calls downloadCancel at once; the answer is false with
    // reason cancelado.
    for (int i = 0; i < 200; i++) many.put(new JSONObject().put("u", base + "1/0.png").put("f", "mapa/lote/" + i + ".png"));
    b.downloadMany("d2", many.toString());
    b.downloadCancel();
    assertEquals("[\"d2\",false,\"cancelado\"]", Harness.answer(a, "d2").toString());
    File[] left = new File(a.getFilesDir(), "mapa/lote").listFiles();
    // listFiles is null if the folder was never created. Any file that is left must be complete,
    // not a .part file.
    if (left != null) for (File f : left) assertFalse(f.getName().endsWith(".part"));
  }

  @Test
  public void antenasNeedsTheTokenAndKeepsTheMcc() throws Exception {
    put(web, "cells.csv", ("radio,mcc,net,area,cell,unit,lon,lat,range,samples\n"
        + "LTE,736,2,100,1,0,-68.1500001,-16.5000001,1000,5\n"
        + "GSM,736,1,101,2,0,-68.2,-16.6,500,3\n"
        + "UMTS,716,10,102,3,0,-77.0,-12.0,800,2\n").getBytes(StandardCharsets.UTF_8));
    MainActivity a = Harness.start();
    Bridge b = Harness.bridge(a);
    // A token other than the one given to Internet.start is refused with reason token.
    b.antenas("n1", "clave-mala", "736");
    assertEquals("[\"n1\",false,\"token\"]", Harness.answer(a, "n1").toString());
    b.antenas("n2", "clave-buena", "736");
    // Only the two rows with MCC 736 are kept, and the payload is their count as a string.
    assertEquals("[\"n2\",true,\"2\"]", Harness.answer(a, "n2").toString());
    JSONArray rows = new JSONArray(MapService.readFile(new File(a.getFilesDir(), "mapa/antenas.json")));
    // Each row becomes [lon, lat, range, samples, radio], with the coordinates shortened:
    // -68.1500001 becomes -68.15.
    assertEquals("[-68.15,-16.5,1000,2,\"LTE\"]", rows.get(0).toString());
    assertEquals(2, rows.length());
    assertTrue(rows.get(1).toString().endsWith("\"GSM\"]"));
  }
}
