/*
 * Tests of the offline map job run by MapService. A job JSON is written under mapa/jobs and
 * started with Bridge.mapStart. runService then creates the service the system was asked to start,
 * and awaitEnd polls the static MapService.running flag. Replies come from the Internet stub over
 * a temporary folder, where NetTest.put places each file under a host-and-path name. The tests
 * check the state JSON, the saved DEM tile and the per-cell output files. Cell files are built
 * both from Overpass-style JSON and from a vector tile encoded by the protobuf helpers at the end.
 */
package bo.montaraz.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import bo.montaraz.stubs.Internet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
  /**
   * Holds the stub's files; JUnit deletes the folder after each test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();

  /** Runs the service that Bridge.mapStart asked the system to start. */
  private void runService() {
    // Asserts that the next started service is MapService, then creates it and delivers one start
    // command with startId 1.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(MapService.class.getName(), started.getComponent().getClassName());
    Robolectric.buildService(MapService.class, started).create().startCommand(0, 1);
  }

  private static void awaitEnd() throws Exception {
    // Polls up to 3000 times with 20 ms sleeps, about 60 s, idling the main looper each time so
    // posted work runs.
    for (int i = 0; i < 3000 && MapService.running; i++) { Thread.sleep(20); Harness.idle(); }
    assertFalse(MapService.running);
  }

  /**
   * A cell is a bbox (s, w, n, e), an output path f, and an Overpass query q whose bbox repeats
   * the same order.
   */
  private static JSONObject cell(double s, double w, double n, double e, String f) throws Exception {
    return new JSONObject().put("s", s).put("w", w).put("n", n).put("e", e).put("f", f).put("q",
        "[out:json][timeout:180][bbox:" + s + "," + w + "," + n + "," + e + "];(way[highway];node[place];);out geom;");
  }

  /**
   * The name tag is added only when one is given.
   */
  private static JSONObject node(double lat, double lon, String k, String v, String name) throws Exception {
    JSONObject tags = new JSONObject().put(k, v);
    if (name != null) tags.put("name", name);
    return new JSONObject().put("type", "node").put("lat", lat).put("lon", lon).put("tags", tags);
  }

  /**
   * Flat lat,lon arguments become the way's geometry, e.g. (-15.9, -68.4, -15.8, -68.3) gives two
   * points.
   */
  private static JSONObject way(String k, String v, String name, double... latLon) throws Exception {
    JSONArray g = new JSONArray();
    for (int i = 0; i < latLon.length; i += 2) g.put(new JSONObject().put("lat", latLon[i]).put("lon", latLon[i + 1]));
    return new JSONObject().put("type", "way").put("geometry", g).put("tags", new JSONObject().put(k, v).put("name", name));
  }

  @Test
  public void demAndOverpassCellsSplittingTheDenseOne() throws Exception {
    File web = tmp.newFolder("web");
    Internet.start(web, 3, "x");
    NetTest.put(web, "s3.amazonaws.com/elevation-tiles-prod/terrarium/1/0/0.png", new byte[64]);
    // One element of each kind the cells sort: village, primary road, river, spring and building.
    // Only the building lies in cell b's bbox.
    JSONArray osm = new JSONArray()
        .put(node(-15.8, -68.6, "place", "village", "Sorata"))
        .put(way("highway", "primary", "Ruta 16", -15.9, -68.4, -15.8, -68.3))
        .put(way("waterway", "river", "Mapiri", -15.3, -68.9, -15.2, -68.8))
        .put(node(-15.2, -68.2, "natural", "spring", null))
        .put(node(-17.5, -68.5, "building", "yes", null));
    NetTest.put(web, "osm.json", new JSONObject().put("elements", osm).toString().getBytes(StandardCharsets.UTF_8));

    MainActivity a = Harness.start();
    Bridge b = Harness.bridge(a);
    JSONObject job = new JSONObject().put("nombre", "Sorata").put("resumen", "mapa/resumen.json")
        .put("dem", new JSONArray().put(new JSONArray("[1,0,0]")).put(new JSONArray("[1,1,0]")))
        .put("celdas", new JSONArray().put(cell(-16, -69, -15, -68, "mapa/celdas/a.json"))
            .put(cell(-18, -69, -17, -68, "mapa/celdas/b.json")));
    assertTrue(b.writeText("mapa/jobs/sorata.json", job.toString()));
    b.mapStart("sorata");
    Harness.idle();
    runService();
    assertTrue(b.mapRunning());
    // Waits up to about 5 s for the first state to appear.
    for (int i = 0; i < 500 && b.mapState("sorata").isEmpty(); i++) Thread.sleep(10);
    assertTrue(new JSONObject(b.mapState("sorata")).getBoolean("on"));
    awaitEnd();

    assertFalse(b.mapRunning());
    JSONObject st = new JSONObject(b.mapState("sorata"));
    assertEquals("listo", st.getString("fase"));
    assertFalse(st.getBoolean("on"));
    // The two cells become five. Cell a is replaced by a_0 to a_3 and a.json is never written,
    // while b stays. The cell list in sorata.celdas.json has the same 5 entries.
    assertEquals(5, st.getInt("celdas"));
    assertEquals(5, st.getInt("celdasOk"));
    assertEquals(2, st.getInt("hechos"));
    // What mapState returns is identical to the persisted sorata.state.json.
    assertEquals(st.toString(), new JSONObject(MapService.readFile(new File(a.getFilesDir(), "mapa/jobs/sorata.state.json"))).toString());
    assertEquals(64, new File(a.getFilesDir(), "mapa/dem/1/0/0.png").length());

    File cells = new File(a.getFilesDir(), "mapa/celdas");
    assertFalse(new File(cells, "a.json").exists());
    JSONObject q1 = new JSONObject(MapService.readFile(new File(cells, "a_1.json")));
    assertEquals("Ruta 16", q1.getJSONArray("vias").getJSONObject(0).getString("n"));
    assertEquals("Sorata", new JSONObject(MapService.readFile(new File(cells, "a_0.json"))).getJSONArray("poblados").getJSONObject(0).getString("n"));
    assertEquals("Mapiri", new JSONObject(MapService.readFile(new File(cells, "a_2.lo.json"))).getJSONArray("rios").getJSONObject(0).getString("n"));
    // Springs and houses are flat lon,lat pairs.
    assertEquals("[-68.2,-15.2]", new JSONObject(MapService.readFile(new File(cells, "a_3.json"))).getJSONArray("vertientes").toString());
    // The building at -17.5, -68.5 falls in cell b (-18 to -17, -69 to -68) and is stored as a
    // flat lon,lat pair.
    assertEquals("[-68.5,-17.5]", new JSONObject(MapService.readFile(new File(cells, "b.json"))).getJSONArray("casas").toString());
    assertEquals(5, new JSONArray(MapService.readFile(new File(a.getFilesDir(), "mapa/jobs/sorata.celdas.json"))).length());
    // The summary holds one road, one river and one place. Houses and springs are not counted.
    JSONObject resumen = new JSONObject(MapService.readFile(new File(a.getFilesDir(), "mapa/resumen.json")));
    assertEquals(1, resumen.getJSONArray("vias").length());
    assertEquals(1, resumen.getJSONArray("rios").length());
    assertEquals(1, resumen.getJSONArray("poblados").length());
  }

  @Test
  public void cancelEndsTheJob() throws Exception {
    Internet.start(tmp.newFolder("web"), 3, "x");
    MainActivity a = Harness.start();
    Bridge b = Harness.bridge(a);
    b.writeText("mapa/jobs/c.json", new JSONObject().put("celdas", new JSONArray()
        .put(cell(-16, -69, -15, -68, "mapa/c/a.json"))).toString());
    b.mapStart("c");
    Harness.idle();
    runService();
    // Cancelling right after start ends with phase "cancelado" and no cell file.
    b.mapCancel();
    awaitEnd();
    assertEquals("cancelado", new JSONObject(b.mapState("c")).getString("fase"));
    assertFalse(new File(a.getFilesDir(), "mapa/c/a.json").exists());
  }

  /* ---- a vector tile, written with a few lines of protobuf ---- */

  private static void varint(ByteArrayOutputStream o, long v) {
    // Base-128 varint: the low 7 bits go out per byte, with the high bit set while more follow.
    // For example, 4096 gives 0x80 then 0x20.
    while ((v & ~0x7FL) != 0) { o.write((int) ((v & 0x7F) | 0x80)); v >>>= 7; }
    o.write((int) v);
  }

  private static void bytes(ByteArrayOutputStream o, int field, byte[] b) {
    // A length-delimited field: key (field << 3) | 2, then the length, then the bytes.
    varint(o, (field << 3) | 2);
    varint(o, b.length);
    o.write(b, 0, b.length);
  }

  private static byte[] packed(int... v) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // Masking to unsigned 32 bits writes a negative int as 5 bytes instead of a 10-byte 64-bit
    // sign extension.
    for (int x : v) varint(o, x & 0xFFFFFFFFL);
    return o.toByteArray();
  }

  /**
   * Zigzag maps 0, -1, 1, -2 to 0, 1, 2, 3. For example, zz(800) = 1600 and zz(-400) = 799.
   */
  private static int zz(int v) { return (v << 1) ^ (v >> 31); }

  /** Geometry of points given as absolute x,y: MoveTo, LineTo the rest, ClosePath when asked. */
  private static int[] geom(boolean close, int... xy) {
    List<Integer> g = new ArrayList<>();
    int cx = 0, cy = 0;
    for (int i = 0; i < xy.length; i += 2) {
      if (i == 0) g.add(9);
      if (i == 2) g.add(2 | ((xy.length / 2 - 1) << 3));
      g.add(zz(xy[i] - cx)); g.add(zz(xy[i + 1] - cy));
      cx = xy[i]; cy = xy[i + 1];
    }
    if (close) g.add(15);
    return g.stream().mapToInt(Integer::intValue).toArray();
  }

  /** A layer of features, each {type, geometry, "key=value", ...}. */
  private static byte[] layer(String name, Object[]... feats) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    bytes(o, 1, name.getBytes(StandardCharsets.UTF_8));
    List<String> kv = new ArrayList<>();
    for (Object[] f : feats) {
      ByteArrayOutputStream fo = new ByteArrayOutputStream();
      int[] tags = new int[(f.length - 2) * 2];
      for (int i = 2; i < f.length; i++) {
        if (!kv.contains((String) f[i])) kv.add((String) f[i]);
        // One index serves as both key and value index because each distinct "key=value" string
        // adds one key and one value in the same order. A key shared by two strings is therefore
        // repeated in the keys table.
        tags[(i - 2) * 2] = tags[(i - 2) * 2 + 1] = kv.indexOf(f[i]);
      }
      bytes(fo, 2, packed(tags));
      varint(fo, 3 << 3);
      varint(fo, (Integer) f[0]);
      bytes(fo, 4, packed((int[]) f[1]));
      bytes(o, 2, fo.toByteArray());
    }
    for (String s : kv) bytes(o, 3, s.substring(0, s.indexOf('=')).getBytes(StandardCharsets.UTF_8));
    for (String s : kv) {
      ByteArrayOutputStream v = new ByteArrayOutputStream();
      bytes(v, 1, s.substring(s.indexOf('=') + 1).getBytes(StandardCharsets.UTF_8));
      bytes(o, 4, v.toByteArray());
    }
    varint(o, 5 << 3);
    varint(o, 4096);
    return o.toByteArray();
  }

  @Test
  public void vectorCellsThroughMvt() throws Exception {
    // Coordinates lie within the 4096 extent; the point 2048,2048 sits at the tile's center.
    int[] line = geom(false, 100, 100, 900, 900);
    int[] square = geom(true, 1000, 1000, 1400, 1000, 1400, 1400, 1000, 1400);
    int[] point = geom(false, 2048, 2048);
    ByteArrayOutputStream tile = new ByteArrayOutputStream();
    // Each layer becomes a Tile field 3 entry.
    bytes(tile, 3, layer("transportation", new Object[]{2, line, "class=primary"}));
    bytes(tile, 3, layer("transportation_name", new Object[]{2, line, "class=primary", "name=Ruta 16"}));
    bytes(tile, 3, layer("waterway", new Object[]{2, line, "class=river", "name=Mapiri"}));
    bytes(tile, 3, layer("water", new Object[]{3, square, "class=lake"}));
    bytes(tile, 3, layer("landcover", new Object[]{3, square, "class=wetland"}));
    bytes(tile, 3, layer("building", new Object[]{3, square}));
    bytes(tile, 3, layer("place", new Object[]{1, point, "class=village", "name=Sorata"}));
    bytes(tile, 3, layer("poi", new Object[]{1, point, "subclass=spring"}, new Object[]{1, point, "class=shelter"}));
    File web = tmp.newFolder("web");
    Internet.start(web, 1000, "x");
    NetTest.put(web, "tiles.openfreemap.org/planet/2/2/2.pbf", tile.toByteArray());

    MainActivity a = Harness.start();
    Bridge b = Harness.bridge(a);
    b.writeText("mapa/jobs/v.json", new JSONObject().put("celdas", new JSONArray()
        .put(cell(-66.5, 0, 0, 90, "mapa/v/t.json").put("t", new JSONArray("[2,2,2]")))).toString());
    b.mapStart("v");
    Harness.idle();
    runService();
    awaitEnd();
    JSONObject st = new JSONObject(b.mapState("v"));
    assertEquals("listo", st.getString("fase"));
    assertEquals(1, st.getInt("celdasOk"));

    JSONObject c = new JSONObject(MapService.readFile(new File(a.getFilesDir(), "mapa/v/t.json")));
    JSONArray vias = c.getJSONArray("vias");
    // The unnamed transportation line comes first with kind "primary". The named
    // transportation_name line follows it.
    assertEquals("primary", vias.getJSONObject(0).getString("k"));
    assertEquals("Ruta 16", vias.getJSONObject(1).getString("n"));
    assertEquals("Mapiri", c.getJSONArray("rios").getJSONObject(0).getString("n"));
    assertEquals("lake", c.getJSONArray("aguas").getJSONObject(0).getString("k"));
    assertEquals(1, c.getJSONArray("humedal").length());
    // The expected counts are two houses and two springs. The place layer's Sorata comes first,
    // and the unnamed shelter appears as "Refugio".
    assertEquals(2, c.getJSONArray("casas").length());
    assertEquals("Sorata", c.getJSONArray("poblados").getJSONObject(0).getString("n"));
    assertEquals("Refugio", c.getJSONArray("poblados").getJSONObject(1).getString("n"));
    assertEquals(2, c.getJSONArray("vertientes").length());
    // The .lo file keeps one road, one river and one place.
    JSONObject lo = new JSONObject(MapService.readFile(new File(a.getFilesDir(), "mapa/v/t.lo.json")));
    assertEquals(1, lo.getJSONArray("vias").length());
    assertEquals(1, lo.getJSONArray("rios").length());
    assertEquals(1, lo.getJSONArray("poblados").length());
    assertEquals(1, new JSONArray(MapService.readFile(new File(a.getFilesDir(), "mapa/jobs/v.celdas.json"))).length());
  }
}
