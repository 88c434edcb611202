/*
 * Decodes one vector tile, gzip-compressed or raw protobuf, for tile z/x/y and writes two JSON
 * files from it. convertir unzips the bytes, leer walks the protobuf with ProtoReader into Layer
 * and Feat objects that hold the key/value tables and the raw tag and geometry integers. For each
 * known layer, prop resolves attributes through those tables and partes turns tile-local geometry
 * into lon/lat parts. Selected features become JSON fragments in MapService.Sb builders, a
 * detailed set and a reduced set, which are finally spliced into the full file and the .lo.json
 * file. Every ProtoReader shares one byte array and advances a cursor, so values must be read or
 * skipped in wire order.
 */
package bo.montaraz.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/** Minimal MVT converter. Layers: transportation, transportation_name, waterway,
 *  water, landcover, building, place, poi. */
final class Mvt {
    private Mvt() {}

    /** Decompresses the bytes when they start with the gzip magic number; otherwise returns them as-is. */
    static byte[] gunzipSiHace(byte[] b) throws Exception {
        // Inputs of two bytes or fewer, or without 0x1f 0x8b at the start, are treated as
        // already-decompressed protobuf and returned as the same array.
        if (b.length <= 2 || (b[0] & 0xff) != 0x1f || (b[1] & 0xff) != 0x8b) return b;
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(b));
        // The output buffer starts at four times the compressed size as a guess;
        // ByteArrayOutputStream grows past it when needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length * 4);
        byte[] buf = new byte[65536];
        // Copies until read reports end of stream with -1.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /**
     * Cursor over the slice [pos, end) of a shared byte array; each read advances pos, so after
     * every tag its value must be read or skipped before the next tag.
     */
    private static final class ProtoReader {
        final byte[] data;
        int pos, end;
        ProtoReader(byte[] d, int s, int e) { data = d; pos = s; end = e; }
        boolean more() { return pos < end; }
        /**
         * Base-128 varint, lowest seven bits first: bytes 0xAC 0x02 give 0x2C | (0x02 << 7) = 300.
         */
        long varint() {
            long r = 0; int sh = 0;
            while (true) {
                int b = data[pos++] & 0xff;
                r |= (long) (b & 0x7f) << sh;
                if (b < 128) return r;
                sh += 7;
            }
        }
        /**
         * A tag packs field number and wire type: 0x1A (26) is field 26 >> 3 = 3 with wire type 26
         * & 7 = 2.
         */
        int tag() { return (int) varint(); }
        /**
         * Rejects lengths that are negative or run past this reader's end, so sub and str stay
         * inside the slice.
         */
        private int len() {
            long n = varint();
            if (n < 0 || n > end - pos) throw new RuntimeException("len");
            return (int) n;
        }
        /**
         * Returns a child reader over the next length-delimited bytes and moves this reader past
         * them; both read the same array.
         */
        ProtoReader sub() {
            int n = len();
            ProtoReader r = new ProtoReader(data, pos, pos + n);
            pos += n; return r;
        }
        String str() {
            int n = len();
            String s = new String(data, pos, n, StandardCharsets.UTF_8);
            pos += n; return s;
        }
        /**
         * Eight bytes, little-endian, as the fixed64 wire type stores a double.
         */
        double dbl() {
            long b = 0;
            for (int i = 0; i < 8; i++) b |= (long) (data[pos++] & 0xff) << (8 * i);
            return Double.longBitsToDouble(b);
        }
        /**
         * Four bytes, little-endian, as the fixed32 wire type stores a float.
         */
        float flt() {
            int b = 0;
            for (int i = 0; i < 4; i++) b |= (data[pos++] & 0xff) << (8 * i);
            return Float.intBitsToFloat(b);
        }
        /**
         * Skips one value by wire type: varint, 8-byte fixed, length-delimited or 4-byte fixed;
         * group types 3 and 4 and any other type throw.
         */
        void skip(int wt) {
            if (wt == 0) varint();
            else if (wt == 1) pos += 8;
            else if (wt == 2) pos += len();
            else if (wt == 5) pos += 4;
            else throw new RuntimeException("wt");
        }
        /**
         * Reads a packed repeated varint field into an array that starts at 16 slots, doubles when
         * full and is trimmed to the count; each value is narrowed to int.
         */
        int[] packed() {
            ProtoReader p = sub();
            int[] tmp = new int[16]; int n = 0;
            while (p.more()) {
                if (n == tmp.length) tmp = Arrays.copyOf(tmp, n * 2);
                tmp[n++] = (int) p.varint();
            }
            return Arrays.copyOf(tmp, n);
        }
    }

    /**
     * One decoded layer: keys and vals are the layer-wide tables that Feat.tags indexes into, and
     * extent stays 4096 when the layer has no field 5.
     */
    private static final class Layer {
        String name = "";
        int extent = 4096;
        List<String> keys = new ArrayList<>();
        /**
         * Entries are String, Double or Boolean; every numeric kind becomes Double, and a value
         * message with no recognized field adds null so later indexes stay aligned.
         */
        List<Object> vals = new ArrayList<>();
        List<Feat> feats = new ArrayList<>();
    }

    /**
     * tags alternates key index and value index; type is the geometry type (1 point, 2 line, 3
     * polygon) and stays 0 when absent; geom is the raw command stream.
     */
    private static final class Feat {
        int[] geom, tags;
        int type;
    }

    /**
     * Keeps only top-level field 3 with wire type 2 (layers). Inside a layer, field 1 is the name,
     * 2 a feature, 3 a key, 4 a value and 5 the extent; within a value message the last recognized
     * field wins.
     */
    private static List<Layer> leer(byte[] data) {
        List<Layer> layers = new ArrayList<>();
        ProtoReader tile = new ProtoReader(data, 0, data.length);
        while (tile.more()) {
            int t = tile.tag();
            if (t >> 3 != 3 || (t & 7) != 2) { tile.skip(t & 7); continue; }
            ProtoReader lr = tile.sub();
            Layer layer = new Layer();
            while (lr.more()) {
                int tg = lr.tag(), f = tg >> 3, wt = tg & 7;
                if (f == 1 && wt == 2) layer.name = lr.str();
                else if (f == 3 && wt == 2) layer.keys.add(lr.str());
                else if (f == 5 && wt == 0) layer.extent = (int) lr.varint();
                else if (f == 4 && wt == 2) {
                    ProtoReader vr = lr.sub(); Object v = null;
                    while (vr.more()) {
                        int vt = vr.tag(), vf = vt >> 3, vw = vt & 7;
                        if (vf == 1 && vw == 2) v = vr.str();
                        else if (vf == 2 && vw == 5) v = (double) vr.flt();
                        else if (vf == 3 && vw == 1) v = vr.dbl();
                        else if ((vf == 4 || vf == 5) && vw == 0) v = (double) vr.varint();
                        else if (vf == 6 && vw == 0) {
                            // sint64 zigzag: zz = 3 gives 1 ^ -1 = -2, and zz = 4 gives 2.
                            long zz = vr.varint(); v = (double) ((zz >>> 1) ^ -(zz & 1));
                        } else if (vf == 7 && vw == 0) v = vr.varint() != 0;
                        else vr.skip(vw);
                    }
                    layer.vals.add(v);
                } else if (f == 2 && wt == 2) {
                    ProtoReader fr = lr.sub(); Feat ft = new Feat();
                    while (fr.more()) {
                        int ftag = fr.tag(), ff = ftag >> 3, fw = ftag & 7;
                        if (ff == 2 && fw == 2) ft.tags = fr.packed();
                        else if (ff == 3 && fw == 0) ft.type = (int) fr.varint();
                        else if (ff == 4 && fw == 2) ft.geom = fr.packed();
                        else fr.skip(fw);
                    }
                    // Features without geometry are dropped; layers are kept even when they end up
                    // with no features.
                    if (ft.geom != null) layer.feats.add(ft);
                } else lr.skip(wt);
            }
            layers.add(layer);
        }
        return layers;
    }

    /**
     * Returns the value of the first tag pair whose key name equals key, or null. A key index
     * outside the table is passed over, and a value index outside it gives null. Whole-number
     * doubles print without a fraction, so 3.0 gives "3" and 2.5 gives "2.5"; booleans print as
     * true or false.
     */
    private static String prop(Layer l, Feat f, String key) {
        if (f.tags == null) return null;
        // The i + 1 bound ignores an unpaired trailing key index.
        for (int i = 0; i + 1 < f.tags.length; i += 2) {
            if (f.tags[i] < l.keys.size() && key.equals(l.keys.get(f.tags[i]))) {
                Object v = f.tags[i + 1] < l.vals.size() ? l.vals.get(f.tags[i + 1]) : null;
                if (v == null) return null;
                if (v instanceof Double) {
                    double d = (Double) v;
                    return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
                }
                return v.toString();
            }
        }
        return null;
    }

    /** Decodes the feature geometry into parts of interleaved lon/lat coordinates. */
    private static List<double[]> partes(Feat f, int z, int x, int y, int extent) {
        // Each command integer holds its id in the low 3 bits and a repeat count above: 9 is
        // MoveTo (1) once, 18 is LineTo (2) twice, 15 is ClosePath (7). Parameters are zigzag
        // deltas added to the cursor cx, cy, which carries over from part to part.
        List<double[]> out = new ArrayList<>();
        double n = Math.pow(2, z);
        int[] g = f.geom;
        int i = 0, cx = 0, cy = 0;
        double[] cur = null; int m = 0;
        while (i < g.length) {
            int cmd = g[i] & 7, cnt = g[i] >>> 3; i++;
            if (cmd == 1 || cmd == 2) {
                // The i + 1 bound stops at a truncated parameter pair instead of reading past the
                // array.
                for (int c = 0; c < cnt && i + 1 < g.length; c++) {
                    int ax = g[i++], ay = g[i++];
                    cx += (ax >>> 1) ^ -(ax & 1);
                    cy += (ay >>> 1) ^ -(ay & 1);
                    // A MoveTo starts a new part and flushes the previous one trimmed to m points,
                    // so polygon rings and the lines of a multi-line come back as separate parts.
                    if (cmd == 1) {
                        if (cur != null && m > 0) out.add(Arrays.copyOf(cur, m * 2));
                        cur = new double[64]; m = 0;
                    }
                    if (cur == null) { cur = new double[64]; m = 0; }
                    if (m * 2 + 2 > cur.length) cur = Arrays.copyOf(cur, cur.length * 2);
                    // Tile pixel to lon/lat with the Web Mercator tile formulas: at z = 0, x = y =
                    // 0, extent 4096 and cx = cy = 2048, lon is 0 and lat2 is 0, so lat is 0.
                    double lat2 = (1.0 - (y + (double) cy / extent) / n * 2.0) * Math.PI;
                    cur[m * 2] = (x + (double) cx / extent) / n * 360.0 - 180.0;
                    cur[m * 2 + 1] = Math.toDegrees(Math.atan(Math.sinh(lat2)));
                    m++;
                }
            } else if (cmd == 7) {
                // ClosePath repeats the part's first vertex so the ring ends where it began; it
                // adds one point, so two more slots are enough.
                if (cur != null && m > 0) {
                    if (m * 2 + 2 > cur.length) cur = Arrays.copyOf(cur, cur.length + 2);
                    cur[m * 2] = cur[0]; cur[m * 2 + 1] = cur[1]; m++;
                }
            } else break;
        }
        if (cur != null && m > 0) out.add(Arrays.copyOf(cur, m * 2));
        return out;
    }

    /**
     * Null becomes an empty quoted string, so names always render as JSON strings.
     */
    private static String q(String s) { return JSONObject.quote(s == null ? "" : s); }

    /**
     * Maps a transportation class to the road kind written out, or null to drop the feature: the
     * five main classes get _link when ramp is "1", minor becomes residential, and path keeps its
     * subclass only if MapService.VIAS contains it.
     */
    private static String via(String c, String s, String ramp) {
        if (c == null) return null;
        switch (c) {
        case "motorway": case "trunk": case "primary": case "secondary": case "tertiary":
            return "1".equals(ramp) ? c + "_link" : c;
        case "minor": return "residential";
        case "service": return "service";
        case "track": return "track";
        case "path": return s != null && MapService.VIAS.contains(s) ? s : "path";
        default: return null;
        }
    }

    /** Converts one PBF tile into a compact JSON file and its light version (.lo.json). */
    static int convertir(byte[] raw, int z, int x, int y, File out, File liviano) throws Exception {
        byte[] data = gunzipSiHace(raw);
        List<Layer> layers = leer(data);
        MapService.Sb vias = new MapService.Sb(), rios = new MapService.Sb();
        MapService.Sb aguas = new MapService.Sb();
        MapService.Sb humedal = new MapService.Sb();
        MapService.Sb pob = new MapService.Sb(), casas = new MapService.Sb();
        MapService.Sb vert = new MapService.Sb();
        MapService.Sb viasR = new MapService.Sb(), riosR = new MapService.Sb();
        MapService.Sb aguaR = new MapService.Sb(), pobR = new MapService.Sb();
        // Tolerance passed to MapService.coords for detailed output: 0.0004 at zoom 11 and below,
        // 0.0 above; the light file uses 0.002 throughout.
        double tol = z <= 11 ? 0.0004 : 0.0;

        // Layers with other names match no case and are ignored.
        for (Layer l : layers) {
            switch (l.name) {
            case "transportation":
                for (Feat f : l.feats) {
                    // Only line geometries (type 2) are roads.
                    if (f.type != 2) continue;
                    String k = via(prop(l, f, "class"), prop(l, f, "subclass"), prop(l, f, "ramp"));
                    if (k == null) continue;
                    for (double[] part : partes(f, z, x, y, l.extent)) {
                        // Parts with fewer than two points (under 4 numbers) are skipped.
                        if (part.length < 4) continue;
                        int np = part.length / 2;
                        vias.add("{\"k\":\"" + k + "\",\"n\":\"\",\"c\":"
                                + MapService.coords(part, np, tol) + "}");
                        // Only kinds in VIAS_RESUMEN reach the light file, at the coarser 0.002
                        // tolerance.
                        if (MapService.VIAS_RESUMEN.contains(k))
                            viasR.add("{\"k\":\"" + k + "\",\"n\":\"\",\"c\":"
                                    + MapService.coords(part, np, 0.002) + "}");
                    }
                }
                break;
            case "transportation_name":
                for (Feat f : l.feats) {
                    if (f.type != 2) continue;
                    // Named roads join the same vias list as unnamed ones, marked with "l":1; ramp
                    // is null here, so they never get the _link suffix, and an empty name falls
                    // back to ref.
                    String k = via(prop(l, f, "class"), prop(l, f, "subclass"), null);
                    String nm = prop(l, f, "name"); if (nm == null || nm.isEmpty()) nm = prop(l, f, "ref");
                    if (k == null || nm == null || nm.isEmpty()) continue;
                    for (double[] part : partes(f, z, x, y, l.extent)) {
                        if (part.length < 4) continue;
                        vias.add("{\"k\":\"" + k + "\",\"l\":1,\"n\":" + q(nm) + ",\"c\":"
                                + MapService.coords(part, part.length / 2, tol) + "}");
                    }
                }
                break;
            case "waterway":
                for (Feat f : l.feats) {
                    if (f.type != 2) continue;
                    String k = prop(l, f, "class");
                    // Only classes in MapService.RIOS are kept; of those, only river also goes to
                    // the light file.
                    if (k == null || !MapService.RIOS.contains(k)) continue;
                    String nm = prop(l, f, "name");
                    for (double[] part : partes(f, z, x, y, l.extent)) {
                        if (part.length < 4) continue;
                        rios.add("{\"k\":\"" + k + "\",\"n\":" + q(nm) + ",\"c\":"
                                + MapService.coords(part, part.length / 2, tol) + "}");
                        if ("river".equals(k))
                            riosR.add("{\"k\":\"" + k + "\",\"n\":" + q(nm) + ",\"c\":"
                                    + MapService.coords(part, part.length / 2, 0.002) + "}");
                    }
                }
                break;
            case "water":
                for (Feat f : l.feats) {
                    // Water areas must be polygons (type 3); oceans and swimming pools are left
                    // out, and every class other than river or reservoir is written as lake.
                    if (f.type != 3) continue;
                    String k = prop(l, f, "class");
                    if ("ocean".equals(k) || "swimming_pool".equals(k)) continue;
                    String gk = "river".equals(k) ? "river" : "reservoir".equals(k) ? "reservoir" : "lake";
                    StringBuilder rings = new StringBuilder(), slim = new StringBuilder();
                    double span = 0;
                    for (double[] part : partes(f, z, x, y, l.extent)) {
                        // A ring needs at least four points (8 numbers), which is three vertices
                        // plus the closing repeat.
                        if (part.length < 8) continue;
                        if (rings.length() > 0) { rings.append(','); slim.append(','); }
                        int np = part.length / 2;
                        rings.append(MapService.coords(part, np, tol));
                        slim.append(MapService.coords(part, np, 0.002));
                        // span keeps the largest MapService.span over the rings; only bodies whose
                        // span exceeds 0.012 reach the light file.
                        span = Math.max(span, MapService.span(part, np));
                    }
                    if (rings.length() == 0) continue;
                    aguas.add("{\"n\":\"\",\"k\":\"" + gk + "\",\"r\":[" + rings + "]}");
                    if (span > 0.012) aguaR.add("{\"n\":\"\",\"k\":\"" + gk + "\",\"r\":[" + slim + "]}");
                }
                break;
            case "landcover":
                for (Feat f : l.feats) {
                    // Only wetland polygons are kept from landcover.
                    if (f.type != 3 || !"wetland".equals(prop(l, f, "class"))) continue;
                    StringBuilder rings = new StringBuilder();
                    for (double[] part : partes(f, z, x, y, l.extent)) {
                        if (part.length < 8) continue;
                        if (rings.length() > 0) rings.append(',');
                        rings.append(MapService.coords(part, part.length / 2, tol));
                    }
                    if (rings.length() > 0)
                        humedal.add("{\"n\":\"\",\"r\":[" + rings + "]}");
                }
                break;
            case "building":
                for (Feat f : l.feats) {
                    // Every building is used whatever its geometry type and reduced to the mean of
                    // its first part's vertices; for a ring closed by ClosePath that mean counts
                    // the first vertex twice.
                    List<double[]> parts = partes(f, z, x, y, l.extent);
                    if (parts.isEmpty()) continue;
                    double sx = 0, sy = 0; int np = 0;
                    double[] r0 = parts.get(0);
                    for (int i = 0; i + 1 < r0.length; i += 2) {
                        sx += r0[i]; sy += r0[i + 1]; np++;
                    }
                    // np is at least 1 because partes returns only parts that hold points.
                    casas.add(MapService.num(sx / np) + "," + MapService.num(sy / np));
                }
                break;
            case "place":
                for (Feat f : l.feats) {
                    if (f.type != 1) continue;
                    String k = prop(l, f, "class");
                    String nm = prop(l, f, "name");
                    if (k == null || nm == null || !MapService.POBLADOS.contains(k)) continue;
                    List<double[]> parts = partes(f, z, x, y, l.extent);
                    if (parts.isEmpty()) continue;
                    double[] pt = parts.get(0);
                    // Turns the longitude back into a fractional tile column and keeps only places
                    // inside this tile's column: at z = 1 and x = 1, lon -10 gives tx = 2 ×
                    // 170/360 ≈ 0.94, so the place is dropped.
                    double tx = Math.pow(2, z) * ((pt[0] + 180) / 360.0);
                    if (tx < x || tx >= x + 1) continue;
                    String item = "{\"n\":" + q(nm) + ",\"k\":\"" + k + "\",\"lat\":"
                            + MapService.num(pt[1]) + ",\"lon\":" + MapService.num(pt[0]) + "}";
                    pob.add(item);
                    // The same item goes to the light file when its class is in POBLADOS_RESUMEN.
                    if (MapService.POBLADOS_RESUMEN.contains(k)) pobR.add(item);
                }
                break;
            case "poi":
                for (Feat f : l.feats) {
                    if (f.type != 1) continue;
                    String sub = prop(l, f, "subclass");
                    String cls = prop(l, f, "class");
                    List<double[]> parts = partes(f, z, x, y, l.extent);
                    if (parts.isEmpty()) continue;
                    double[] pt = parts.get(0);
                    // Springs go to vertientes as bare lon,lat pairs; shelters join poblados with
                    // kind shelter and the name "Refugio" when unnamed, but never the light file.
                    if ("spring".equals(sub)) {
                        vert.add(MapService.num(pt[0]) + "," + MapService.num(pt[1]));
                    } else if ("shelter".equals(sub) || "shelter".equals(cls)) {
                        String nm = prop(l, f, "name");
                        pob.add("{\"n\":" + q(nm != null && !nm.isEmpty() ? nm : "Refugio")
                                + ",\"k\":\"shelter\",\"lat\":" + MapService.num(pt[1])
                                + ",\"lon\":" + MapService.num(pt[0]) + "}");
                    }
                }
                break;
            }
        }
        // Tile bounds from the same formulas: z = 1, x = 0, y = 0 gives w = -180, e = 0, n ≈ 85.05
        // and s = 0.
        double n = Math.pow(2, z);
        double w = x / n * 360 - 180, e = (x + 1) / n * 360 - 180;
        double no = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
        double so = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 1) / n))));
        // Each builder's b buffer is spliced between the array brackets as it stands.
        String json = "{\"v\":1,\"bbox\":{\"s\":" + so + ",\"w\":" + w + ",\"n\":" + no
                + ",\"e\":" + e + "},"
                + "\"vias\":[" + vias.b + "],\"rios\":[" + rios.b + "],"
                + "\"aguas\":[" + aguas.b + "],\"humedal\":[" + humedal.b + "],"
                + "\"poblados\":[" + pob.b + "],\"casas\":[" + casas.b + "],"
                + "\"vertientes\":[" + vert.b + "]}";
        // Creates the detailed file's parent directories before writing it.
        out.getParentFile().mkdirs();
        MapService.write(out, json);
        // The light file has no bbox and leaves out wetlands, buildings and springs.
        MapService.write(liviano, "{\"vias\":[" + viasR.b + "],\"rios\":[" + riosR.b
                + "],\"aguas\":[" + aguaR.b + "],\"poblados\":[" + pobR.b + "]}");
        // Always returns 1.
        return 1;
    }
}
