/*
 * Runs one map download job at a time as a foreground service. onStartCommand checks the job id,
 * posts the progress notification and starts a thread that runs runJob, which reads the job
 * description from mapa/jobs/<id>.json under the app files directory. The job first fetches
 * elevation PNG tiles with six worker threads. It then builds per-cell layers, either from vector
 * tiles with four threads or from Overpass queries one cell at a time, which convertir and
 * elemento stream into a full and a light JSON file. Progress counters are instance fields updated
 * under the service monitor, and publish exports them as the static state string. The static
 * cancel flag is polled by every loop and read, and success, cancellation and errors all end in
 * finish.
 */
package bo.montaraz.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Descarga en primer plano de un mapa para usarlo sin internet:
 *   - teselas de relieve (DEM);
 *   - capas por celda: vías, ríos, aguas, humedales, poblados, casas y
 *     vertientes, más una versión liviana (.lo.json);
 *   - un archivo resumen global opcional.
 * Publica el estado en {@link #state} y en una notificación; al terminar lo
 * guarda en {@code mapa/jobs/<id>.state.json}.
 */
public final class MapService extends Service {

    /**
     * Id of the notification channel, also reused as the SharedPreferences file name where
     * plantillaOfm caches the tile template.
     */
    static final String CH = "mapas";
    /**
     * Id of the ongoing progress notification; finish posts its result under NOTIF + 1, so the
     * result is not removed along with the foreground notification.
     */
    static final int NOTIF = 4713;
    /**
     * Action of the intent sent by the notification's Cancel button; onStartCommand turns it into
     * cancel = true instead of starting a job.
     */
    static final String STOP = "bo.montaraz.app.CANCELAR_MAPA";
    /**
     * Sent as the User-Agent header on every request made by bajar and fetch.
     */
    static final String UA = "Montaraz/1.9 (Android; bo.montaraz.app; mapas sin internet)";

    /** Estado actual en JSON (fase, hechos, total, bytes, celdas, msg...). */
    static volatile String state = "";
    /**
     * True from the moment a job thread is started until finish or onDestroy; onStartCommand
     * ignores new starts while it is set, so a second job cannot run alongside the first.
     */
    static volatile boolean running = false;
    /**
     * Polled by the worker loops, the retry loops and the stream read loops, which then stop
     * early; it is reset to false only when a new job starts.
     */
    static volatile boolean cancel = false;

    /** Nombres de las fases, por índice. */
    private static final String[] FASES = {"relieve", "caminos", "listo", "error", "cancelado"};

    /**
     * Both stay null until onStartCommand accepts a job; publish and finish check nm for null
     * before using it.
     */
    private NotificationManager nm;
    private Notification.Builder nb;

    /**
     * jobId is restricted to letters, digits, '_' and '-' because it is spliced into file paths;
     * nombre is the job's display name used in notification titles.
     */
    private String jobId, nombre;
    /**
     * fase indexes FASES (0 relief, 1 cells, 2 done, 3 error, 4 cancelled); total and hechos count
     * DEM tiles; the celdas* fields count cells, and celdasTotal grows when a cell is split.
     */
    private int fase, total, hechos, celdasTotal, celdasOk, celdasFail;
    /**
     * bytes accumulates downloaded bytes across both phases; lastNotif is the time of the last
     * notification update, used by publish to throttle updates.
     */
    private long bytes, lastNotif;
    private String msg = "";

    /**
     * The service cannot be bound; callers read progress through the static state string instead.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A cancel request only raises the flag; the running job notices it and calls finish(4),
        // which stops the service.
        if (intent != null && STOP.equals(intent.getAction())) {
            cancel = true;
            return START_NOT_STICKY;
        }
        // A null intent or a job already running is ignored, so a repeated start while downloading
        // does not restart or duplicate the work.
        if (running || intent == null) return START_NOT_STICKY;
        jobId = intent.getStringExtra("id");
        // The id must be non-empty and use only the allowed characters, since it becomes part of
        // mapa/jobs/<id>.* file names; otherwise the service stops at once.
        if (jobId == null || !jobId.matches("[A-Za-z0-9_\\-]+")) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // The channel is created only when missing, with low importance so progress updates make
        // no sound.
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null && nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(CH, "Descarga de mapas",
                NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // Tapping the notification opens MainActivity with extra ruta=mapas; SINGLE_TOP reuses an
        // activity instance already on top.
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).putExtra("ruta", "mapas")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 2 keeps this service PendingIntent separate from the activity one; it
        // delivers the STOP action back to onStartCommand.
        PendingIntent stop = PendingIntent.getService(this, 2,
            new Intent(this, MapService.class).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE);

        // Ongoing plus only-alert-once keeps the progress notification pinned and quiet while
        // publish updates it repeatedly.
        nb = new Notification.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Descargando mapa")
            .setContentText("Preparando…")
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(new Notification.Action.Builder(null, "Cancelar", stop).build());
        try {
            // From API 29 the foreground start declares the data-sync type; older versions use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIF, nb.build(),
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIF, nb.build());
            }
        } catch (Exception e) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // running is set and cancel cleared before the worker thread starts, so the thread never
        // sees a stale cancel from an earlier job.
        running = true;
        cancel = false;
        new Thread(new Runnable() { public void run() { runJob(); } }).start();
        return START_NOT_STICKY;
    }

    /**
     * Resolves a relative path under the app files directory; null, any path containing ".." or a
     * leading '/' is rejected, so paths from job JSON stay inside that directory. Example:
     * "mapa/dem/12/1/2.png" becomes <filesDir>/mapa/dem/12/1/2.png.
     */
    private File rel(String path) throws Exception {
        if (path == null || path.contains("..") || path.startsWith("/")) throw new Exception("ruta");
        return new File(getFilesDir(), path);
    }

    /**
     * Drives the whole job: reads nombre, dem, celdas and resumen from the job file, runs phase 0,
     * then either vectorial or the Overpass loop. Any Throwable, including a missing or malformed
     * job file, ends in finish(3).
     */
    private void runJob() {
        try {
            File jobFile = rel("mapa/jobs/" + jobId + ".json");
            JSONObject job = new JSONObject(readFile(jobFile));
            nombre = job.optString("nombre", "Mapa");
            nb.setContentTitle("Descargando " + nombre);

            /* ---- Fase 0: DEM (reanudable: lo ya bajado no se repite) ---- */
            JSONArray dems = job.optJSONArray("dem");
            // Phase 0 always publishes, even with no DEM tiles, so the state string exists before
            // any work starts.
            fase = 0;
            total = dems == null ? 0 : dems.length();
            hechos = 0;
            publish(true);
            if (dems != null && total > 0) {
                // Shared next-index counter; taking and incrementing it inside one synchronized
                // block gives each tile index to exactly one worker.
                final int[] next = {0};
                Thread[] ws = new Thread[6];
                for (int i = 0; i < ws.length; i++) {
                    ws[i] = new Thread(new Runnable() { public void run() {
                        // Workers leave when cancel is raised or when the index they took is past
                        // the end; the extra increments past total are harmless.
                        while (!cancel) {
                            int k;
                            synchronized (next) { k = next[0]; next[0]++; }
                            if (k >= total) break;
                            long n = -1;
                            // Up to three attempts per tile. With fresco false, fetch returns 0
                            // without any network call when a non-empty file already exists, so a
                            // rerun skips finished tiles.
                            for (int retry = 0; retry < 3 && n < 0 && !cancel; retry++) {
                                try {
                                    JSONArray d = dems.getJSONArray(k);
                                    int z = d.getInt(0), x = d.getInt(1), y = d.getInt(2);
                                    n = fetch("https://s3.amazonaws.com/elevation-tiles-prod/terrarium/"
                                        + z + "/" + x + "/" + y + ".png",
                                        rel("mapa/dem/" + z + "/" + x + "/" + y + ".png"), false, 30000);
                                } catch (Exception e) { n = -1; }
                                // A -2 result (404 or 403) ends the retries at once because
                                // repeating the same request would get the same answer; the tile
                                // still counts as done.
                                if (n == -2) break;
                            }
                            // Locked on the service, the same monitor publish uses, so the
                            // counters and the state snapshot stay consistent; 0 (already on disk)
                            // and failures add no bytes.
                            synchronized (MapService.this) { hechos++; if (n > 0) bytes += n; }
                            publish(false);
                        }
                    }});
                    ws[i].start();
                }
                // Waits for all six workers before deciding between cancellation and the next
                // phase.
                for (Thread w : ws) w.join();
            }
            if (cancel) { finish(4, "Descarga cancelada"); return; }

            /* ---- Fase 1: capas por celda ----
             * Dos caminos, según cómo vengan las celdas:
             *   - con "t": teselas vectoriales de OpenFreeMap (4 hilos).
             *   - solo "q": consultas Overpass, una celda a la vez. */
            final JSONArray celdas = job.optJSONArray("celdas");
            // The path is chosen from the first cell alone: if it has a "t" key, all cells are
            // treated as vector tiles.
            boolean vectorial = celdas != null && celdas.length() > 0
                && celdas.getJSONObject(0).has("t");
            if (vectorial) {
                // vectorial calls finish itself, so runJob returns right after it.
                vectorial(celdas);
                return;
            }

            // Work queue of pending cells; split cells are pushed to its front.
            final ArrayDeque<JSONObject> cola = new ArrayDeque<>();
            if (celdas != null) for (int i = 0; i < celdas.length(); i++) cola.add(celdas.getJSONObject(i));
            fase = 1;
            celdasTotal = cola.size();
            celdasOk = 0;
            celdasFail = 0;
            final List<JSONObject> hechas = new ArrayList<>();
            publish(true);

            while (!cola.isEmpty() && !cancel) {
                JSONObject celda = cola.poll();
                String rutaCelda = celda.getString("f");
                File destino = rel(rutaCelda);
                File liviano = rel(rutaCelda.replace(".json", ".lo.json"));
                hechas.add(celda);
                // Resume rule: a cell whose full file is non-empty and whose light file exists
                // counts as done without any request.
                if (destino.isFile() && destino.length() > 0 && liviano.isFile()) {
                    celdasOk++;
                    publish(false);
                    continue;
                }
                // celda returns 1 when converted, 2 when Overpass reported an error in its remark,
                // and 0 when all attempts failed.
                int r = celda(celda, destino, liviano);
                if (r == 1) {
                    celdasOk++;
                } else if (r == 2 && celda.optInt("nivel", 0) < 2) {
                    /* Overpass respondió con error (zona densa): partir la celda
                     * en 4 y probar cada cuarto por separado (hasta nivel 2). */
                    hechas.remove(celda);
                    // The parent bounds are split at their midpoints. Example: s=-17, n=-16,
                    // w=-66, e=-65 gives sm=-16.5 and wm=-65.5, and the quarters are SW, SE, NW,
                    // NE in that order.
                    double s0 = celda.getDouble("s"), w0 = celda.getDouble("w");
                    double n0 = celda.getDouble("n"), e0 = celda.getDouble("e");
                    double sm = (s0 + n0) / 2, wm = (w0 + e0) / 2;
                    double[][] cuartos = {
                        {s0, w0, sm, wm}, {s0, wm, sm, e0},
                        {sm, w0, n0, wm}, {sm, wm, n0, e0} };
                    for (int i = 0; i < 4; i++) {
                        JSONObject hija = new JSONObject();
                        hija.put("s", cuartos[i][0]);
                        hija.put("w", cuartos[i][1]);
                        hija.put("n", cuartos[i][2]);
                        hija.put("e", cuartos[i][3]);
                        // Only the first [bbox:...] in the query is replaced; Locale.US keeps a
                        // dot as decimal separator so the query stays valid whatever the device
                        // locale, with 5 decimals per bound.
                        hija.put("q", celda.getString("q").replaceFirst(
                            "\\[bbox:[^\\]]*\\]", String.format(Locale.US,
                            "[bbox:%.5f,%.5f,%.5f,%.5f]",
                            cuartos[i][0], cuartos[i][1], cuartos[i][2], cuartos[i][3])));
                        // Each quarter gets its own file, e.g. "mapa/c/a.json" becomes
                        // "mapa/c/a_0.json" through "mapa/c/a_3.json".
                        hija.put("f", rutaCelda.replace(".json", "_" + i + ".json"));
                        // Levels start at 0 and only cells below level 2 are split, so one
                        // original cell yields at most 16 pieces.
                        hija.put("nivel", celda.optInt("nivel", 0) + 1);
                        // addFirst puts the quarters ahead of the remaining cells, so they are
                        // tried next, in reverse order (3, 2, 1, 0).
                        cola.addFirst(hija);
                    }
                    // One cell is replaced by four, so the total grows by three and the progress
                    // fraction stays meaningful.
                    celdasTotal += 3;
                } else {
                    celdasFail++;
                }
                publish(false);
                // Waits 1.2 s between Overpass requests, skipped after the last cell so the job
                // ends without delay.
                if (!cola.isEmpty()) Thread.sleep(1200); /* cortesía con el overpass */
            }
            if (cancel) { finish(4, "Descarga cancelada"); return; }

            /* Resumen global de líneas largas (carreteras grandes). */
            String rutaResumen = job.optString("resumen", "");
            // Optional: the summary is built only when the job names a path for it.
            if (rutaResumen.length() > 0) armarResumen(hechas, rel(rutaResumen));

            /* Índice de las celdas ya bajadas. */
            JSONArray indice = new JSONArray();
            for (JSONObject c : hechas) {
                if (rel(c.getString("f")).isFile()) {
                    JSONArray fila = new JSONArray();
                    fila.put(c.getDouble("s")).put(c.getDouble("w"))
                        .put(c.getDouble("n")).put(c.getDouble("e"))
                        .put(c.getString("f"));
                    indice.put(fila);
                }
            }
            OutputStreamWriter iw = new OutputStreamWriter(new FileOutputStream(
                rel("mapa/jobs/" + jobId + ".celdas.json")), "UTF-8");
            iw.write(indice.toString());
            iw.close();
            // Partial failures still end in phase 2 (done), with a message asking the user to
            // continue later; the resume checks then skip the cells already saved.
            finish(2, celdasFail > 0
                ? celdasFail + " parte(s) de caminos no se pudieron bajar: "
                + "toca «Continuar» más tarde" : "Mapa listo");
        } catch (final Throwable e) {
            finish(3, "No se pudo completar la descarga");
        }
    }

    /* ================ TESELAS VECTORIALES (OPENFREEMAP) ================ */

    /** Plantilla de teselas de OpenFreeMap (caché 24 h; hasta 3 intentos al API). */
    private String plantillaOfm() {
        // Cache is kept in the "mapas" preferences: "ofm" holds the template and "ofmT" the time
        // it was saved in milliseconds.
        SharedPreferences p = getSharedPreferences(CH, MODE_PRIVATE);
        String ofm = p.getString("ofm", "");
        /* Sin caché o vencido: pedir al API (con reintentos), y solo si también
         * falla, usar el caché anterior. */
        if (ofm.length() > 0 && System.currentTimeMillis() - p.getLong("ofmT", 0) < 86400000)
            return ofm;
        // Up to three attempts with a 3 s pause after each failed one; a template is accepted only
        // if it contains "{z}".
        for (int i = 0; i < 3 && !cancel; i++) {
            byte[] b = bajar("https://tiles.openfreemap.org/planet", 20000);
            if (b != null) {
                try {
                    JSONObject j =
                        new JSONObject(new String(b, "UTF-8"));
                    String t = j.getJSONArray("tiles").getString(0);
                    if (t.contains("{z}")) {
                        p.edit().putString("ofm", t)
                            .putLong("ofmT", System.currentTimeMillis()).apply();
                        return t;
                    }
                } catch (Exception ignored) {}
            }
            try { Thread.sleep(3000); } catch (InterruptedException ignored) {}
        }
        // Falls back to the stale cached template; null only when there was neither a fresh answer
        // nor any cache.
        return ofm.length() > 0 ? ofm : null;
    }

    /** GET a memoria. null si no se pudo; vacío si no hay contenido (404/204). */
    private byte[] bajar(String url, int readTimeout) {
        // Result codes: empty array for 404 or 204 (nothing there), null for any other non-200
        // status, an exception or cancellation, else the full body.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(readTimeout);
            c.setRequestProperty("User-Agent", UA);
            int code = c.getResponseCode();
            if (code == 404 || code == 204) return new byte[0]; /* sin contenido */
            if (code != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream(65536);
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) {
                // Cancellation during the read drops the partial body and reports failure (null).
                if (cancel) { in.close(); return null; }
                bo.write(buf, 0, n);
            }
            in.close();
            return bo.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Capas por celda desde teselas vectoriales: [z,x,y] → Mvt →
     *  .json/.lo.json, con 4 hilos. */
    private void vectorial(JSONArray celdas) throws Exception {
        // Resets the phase-1 counters; here celdasTotal stays fixed because vector cells are never
        // split.
        fase = 1;
        celdasTotal = celdas.length();
        celdasOk = 0;
        celdasFail = 0;
        publish(true);

        final String tpl = plantillaOfm();
        // Without a template no cell can be fetched, so every cell is counted as failed and the
        // job ends as done with a message to continue once online.
        if (tpl == null) {
            celdasFail = celdasTotal;
            finish(2, "No se pudo conectar con el servidor de caminos: "
                + "toca «Continuar» cuando tengas internet");
            return;
        }
        final List<JSONObject> lista = new ArrayList<>();
        for (int i = 0; i < celdas.length(); i++) lista.add(celdas.getJSONObject(i));
        // Same shared-index scheme as the DEM workers, with four threads over the list of cells.
        final int[] next = {0};
        Thread[] ws = new Thread[4];
        for (int i = 0; i < ws.length; i++) {
            ws[i] = new Thread(new Runnable() { public void run() {
                while (!cancel) {
                    int k;
                    synchronized (next) { k = next[0]; next[0]++; }
                    if (k >= lista.size()) break;
                    boolean ok = false;
                    try {
                        JSONObject celda = lista.get(k);
                        File destino = rel(celda.getString("f"));
                        File liviano = rel(celda.getString("f").replace(".json", ".lo.json"));
                        // Same resume rule as the Overpass path: existing full and light files
                        // mean the cell is already done.
                        if (destino.isFile() && destino.length() > 0 && liviano.isFile()) {
                            ok = true;
                        } else {
                            JSONArray za = celda.getJSONArray("t");
                            int z = za.getInt(0), x = za.getInt(1), y = za.getInt(2);
                            // The template's {z}, {x} and {y} placeholders are filled from the
                            // cell's "t" triple.
                            String url = tpl.replace("{z}", "" + z).replace("{x}", "" + x)
                                .replace("{y}", "" + y);
                            for (int retry = 0; retry < 3 && !ok && !cancel; retry++) {
                                byte[] bytes = bajar(url, 30000);
                                // A null download waits 1.5 s, 4 s, then 6.5 s (1500 + retry *
                                // 2500) before the next attempt.
                                if (bytes == null) { Thread.sleep(1500 + retry * 2500); continue; }
                                // The local array named bytes hides the field, so the field is
                                // reached through MapService.this, under the same lock publish
                                // uses.
                                synchronized (MapService.this) { MapService.this.bytes += bytes.length; }
                                // The cell succeeds only when Mvt.convertir returns 1; any other
                                // value leads to another attempt while tries remain.
                                ok = Mvt.convertir(bytes, z, x, y, destino, liviano) == 1;
                            }
                        }
                    } catch (Throwable ignored) { ok = false; }
                    synchronized (MapService.this) { if (ok) celdasOk++; else celdasFail++; }
                    publish(false);
                }
            }});
            ws[i].start();
        }
        for (Thread w : ws) w.join();
        if (cancel) { finish(4, "Descarga cancelada"); return; }

        String rutaResumen = "";
        try {
            // The job file is read again here to get its resumen path; if that fails the summary
            // is skipped.
            rutaResumen = new JSONObject(readFile(rel("mapa/jobs/" + jobId + ".json")))
                .optString("resumen", "");
        } catch (Exception ignored) {}
        if (rutaResumen.length() > 0) armarResumen(lista, rel(rutaResumen));
        JSONArray indice = new JSONArray();
        for (JSONObject c : lista) {
            if (rel(c.getString("f")).isFile()) {
                JSONArray fila = new JSONArray();
                fila.put(c.getDouble("s")).put(c.getDouble("w"))
                    .put(c.getDouble("n")).put(c.getDouble("e"))
                    .put(c.getString("f"));
                indice.put(fila);
            }
        }
        OutputStreamWriter iw = new OutputStreamWriter(new FileOutputStream(
            rel("mapa/jobs/" + jobId + ".celdas.json")), "UTF-8");
        iw.write(indice.toString());
        iw.close();
        finish(2, celdasFail > 0
            ? celdasFail + " parte(s) de caminos no se pudieron bajar: "
            + "toca «Continuar» más tarde" : "Mapa listo");
    }

    /* ================ OVERPASS POR CELDA ================ */

    static final String[] MIRRORS = {
        "https://overpass-api.de/api/interpreter",
        "https://overpass.kumi.systems/api/interpreter" };

    /** Baja la celda (fallo → sigue al otro espejo), convierte y borra el
     *  crudo. Devuelve 1 (listo), 0 (no se pudo) o 2 (Overpass respondió
     *  con error: el bucle parte la celda en 4). */
    private int celda(JSONObject celda, File destino, File liviano) {
        File crudo = new File(destino.getPath() + ".raw");
        for (int intento = 0; intento < 4 && !cancel; intento++) {
            String mirror = MIRRORS[intento % MIRRORS.length];
            try {
                String data = URLEncoder.encode(celda.getString("q"), "UTF-8");
                // fresco is true so a raw file left from an earlier try is never reused; the read
                // timeout is 300000 ms (5 minutes) for slow queries.
                long n = fetch(mirror + "?data=" + data, crudo, true, 180000 + 120000);
                if (n == -3) {
                    /* 429/503/504: el mirror pide calma — pausa y sigue al siguiente. */
                    Thread.sleep(20000 + intento * 15000L);
                    continue;
                }
                if (n < 0) {
                    // Other failures, including -2, wait 4 s and move on to the next attempt.
                    Thread.sleep(4000);
                    continue;
                }
                // convertir returns 1 or 2 or throws, so any completed conversion leaves the loop;
                // a parse exception deletes the raw file and tries again.
                int r = convertir(crudo, destino, liviano, celda);
                crudo.delete();
                if (r != 0) return r;
            } catch (Exception e) {
                crudo.delete();
            }
        }
        // Reached after four failed attempts or on cancellation.
        return 0;
    }

    /** GET a un archivo, escrito de forma atómica. Devuelve los bytes, 0 (ya
     *  estaba), -1 (falla), -2 (404/403) o -3 (servidor ocupado). */
    private long fetch(String url, File destino, boolean fresco, int readTimeout) {
        File tmp = new File(destino.getPath() + ".part");
        HttpURLConnection c = null;
        FileOutputStream out = null;
        try {
            // Without fresco, a non-empty existing file counts as done and returns 0 before
            // opening any connection.
            if (!fresco && destino.isFile() && destino.length() > 0) return 0;
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(readTimeout);
            c.setRequestProperty("User-Agent", UA);
            int code = c.getResponseCode();
            if (code == 404 || code == 403) return -2;
            if (code == 429 || code == 504 || code == 503) return -3; /* calma */
            if (code != 200) return -1;
            // The parent folders are created only after a 200 answer, so refused requests leave no
            // empty directories.
            destino.getParentFile().mkdirs();
            InputStream in = c.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[65536];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                if (cancel) {
                    // On cancellation both streams are closed and the partial file is deleted
                    // before returning -1.
                    out.close(); in.close(); tmp.delete();
                    return -1;
                }
                out.write(buf, 0, n);
                total += n;
            }
            out.close();
            in.close();
            // An empty body is treated as failure, as is a failed rename, and the .part file is
            // removed in both cases.
            if (total == 0 || !tmp.renameTo(destino)) {
                tmp.delete();
                return -1;
            }
            return total;
        } catch (Exception e) {
            // A read that fails midway closes the file and drops the .part.
            if (out != null) {
                try { out.close(); } catch (Exception ignored) { }
                tmp.delete();
            }
            return -1;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /* ================ CONVERSOR JSON DE OVERPASS → CAPAS ================ */

    static String num(double v) {
        // Rounds to 6 decimals before printing; e.g. 1.23456789 becomes "1.234568".
        double r = Math.round(v * 1e6) / 1e6;
        return Double.toString(r);
    }

    /** Coordenadas redondeadas [a,b,...]. tol>0 omite los puntos intermedios
     *  muy cercanos al último guardado (para la versión de zoom bajo). */
    static String coords(double[] pts, int np, double tol) {
        // pts holds interleaved x,y pairs (lon, lat). The first and last points are always kept;
        // with tol > 0 a middle point is skipped when both its x and y are within tol of the last
        // kept point. Example, tol 0.002 and points (0,0), (0.001,0.001), (0.005,0), (0.006,0):
        // the second is skipped, giving [0.0,0.0,0.005,0.0,0.006,0.0].
        StringBuilder sb = new StringBuilder(np * 12);
        sb.append('[');
        boolean primero = true;
        double lx = 1e9, ly = 1e9;
        for (int i = 0; i < np; i++) {
            double x = pts[i * 2], y = pts[i * 2 + 1];
            if (tol > 0 && i > 0 && i < np - 1
                && Math.abs(x - lx) < tol && Math.abs(y - ly) < tol) continue;
            if (!primero) sb.append(',');
            primero = false;
            lx = x; ly = y;
            sb.append(num(x)).append(',').append(num(y));
        }
        sb.append(']');
        return sb.toString();
    }

    /** JsonReader en streaming: la respuesta de Overpass puede ser grande. */
    private int convertir(File crudo, File destino, File liviano, JSONObject celda) throws Exception {
        // The plain builders feed the full cell file; the ones ending in R feed the light .lo.json
        // file.
        Sb vias = new Sb(), rios = new Sb(), aguas = new Sb(), humedales = new Sb();
        Sb poblados = new Sb(), casas = new Sb(), vertientes = new Sb();
        Sb viasR = new Sb(), riosR = new Sb(), aguasR = new Sb(), pobladosR = new Sb();
        boolean error = false;
        int elementos = 0;
        JsonReader jr = new JsonReader(new InputStreamReader(
            new FileInputStream(crudo), "UTF-8"));
        try {
            jr.beginObject();
            while (jr.hasNext()) {
                String n = jr.nextName();
                if ("remark".equals(n)) {
                    String rk = jr.nextString();
                    if (rk.contains("error") || rk.contains("Error")) error = true;
                } else if ("elements".equals(n)) {
                    jr.beginArray();
                    while (jr.hasNext()) {
                        elemento(jr, vias, rios, aguas, humedales, poblados, casas, vertientes,
                            viasR, riosR, aguasR, pobladosR);
                        elementos++;
                    }
                    jr.endArray();
                } else {
                    jr.skipValue();
                }
            }
            jr.endObject();
        } finally {
            jr.close();
        }
        // On error nothing is written, so the cell stays unfinished and the caller can split it.
        if (error) return 2; /* remark con error (p. ej. timeout de Overpass): el llamador parte la celda */

        String bbox = "{\"s\":" + celda.getDouble("s") + ",\"w\":" + celda.getDouble("w")
            + ",\"n\":" + celda.getDouble("n") + ",\"e\":" + celda.getDouble("e") + "}";

        destino.getParentFile().mkdirs();
        // The full file holds the cell bbox and all seven layers; the light file holds only roads,
        // rivers, waters and places, with simplified lines.
        write(destino, "{\"v\":1,\"bbox\":" + bbox
            + ",\"vias\":[" + vias.b + "],\"rios\":[" + rios.b + "],\"aguas\":[" + aguas.b
            + "],\"humedal\":[" + humedales.b + "],\"poblados\":[" + poblados.b
            + "],\"casas\":[" + casas.b + "],\"vertientes\":[" + vertientes.b + "]}");
        write(liviano, "{\"vias\":[" + viasR.b + "],\"rios\":[" + riosR.b
            + "],\"aguas\":[" + aguasR.b + "],\"poblados\":[" + pobladosR.b + "]}");
        return 1;
    }

    static void write(File destino, String txt) throws Exception {
        File tmp = new File(destino.getPath() + ".tmp");
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
        w.write(txt);
        w.close();
        if (!tmp.renameTo(destino)) throw new Exception("escribir");
    }

    /** Lee una geometry [{lat,lon},...] a double[] (devuelve el arreglo). */
    private static double[] geom(JsonReader jr, int[] outCount) throws Exception {
        // Points are stored as lon, lat pairs to match coords; null entries are skipped, a missing
        // lat or lon stays 0, and the array doubles when full. The returned array may be longer
        // than the data, so callers must use outCount[0], the number of points.
        double[] pts = new double[256];
        int np = 0;
        jr.beginArray();
        while (jr.hasNext()) {
            if (jr.peek() == JsonToken.NULL) { jr.nextNull(); continue; }
            double lat = 0, lon = 0;
            jr.beginObject();
            while (jr.hasNext()) {
                String n = jr.nextName();
                if ("lat".equals(n)) lat = jr.nextDouble();
                else if ("lon".equals(n)) lon = jr.nextDouble();
                else jr.skipValue();
            }
            jr.endObject();
            if (np + 2 > pts.length) pts = Arrays.copyOf(pts, pts.length * 2);
            pts[np++] = lon;
            pts[np++] = lat;
        }
        jr.endArray();
        outCount[0] = np / 2;
        return pts;
    }

    /**
     * Reads one Overpass element, then files it into at most one layer: nodes as places, springs,
     * houses or shelters; ways as house centres or as roads, rivers, waters or wetlands; relations
     * tagged natural=water as joined rings.
     */
    private void elemento(JsonReader jr, Sb vias, Sb rios, Sb aguas, Sb humedal,
                          Sb poblados, Sb casas, Sb vertientes,
                          Sb viasR, Sb riosR, Sb aguasR, Sb pobladosR) throws Exception {
        String type = "";
        double lat = Double.NaN, lon = Double.NaN, clat = Double.NaN, clon = Double.NaN;
        Map<String, String> tags = new HashMap<>();
        double[] geom = null;
        int[] np = {0};
        List<double[]> members = new ArrayList<>(); /* trazos de los miembros de una relación */

        jr.beginObject();
        while (jr.hasNext()) {
            String n = jr.nextName();
            // A null value under any key is consumed and ignored, leaving that field at its
            // default.
            if (jr.peek() == JsonToken.NULL) { jr.nextNull(); continue; }
            switch (n) {
                case "type": type = jr.nextString(); break;
                case "lat": lat = jr.nextDouble(); break;
                case "lon": lon = jr.nextDouble(); break;
                case "tags":
                    jr.beginObject();
                    while (jr.hasNext()) {
                        String k = jr.nextName();
                        // Only string tag values are kept; other JSON types are skipped.
                        if (jr.peek() == JsonToken.STRING) tags.put(k, jr.nextString());
                        else jr.skipValue();
                    }
                    jr.endObject();
                    break;
                case "center":
                    jr.beginObject();
                    while (jr.hasNext()) {
                        String k = jr.nextName();
                        if ("lat".equals(k)) clat = jr.nextDouble();
                        else if ("lon".equals(k)) clon = jr.nextDouble();
                        else jr.skipValue();
                    }
                    jr.endObject();
                    break;
                // np[0] receives the point count; geom may hold spare capacity past it.
                case "geometry": geom = geom(jr, np); break;
                case "members":
                    jr.beginArray();
                    while (jr.hasNext()) {
                        /* Miembro de una relación: se guardan los trazos de tipo way. */
                        String mtype = "";
                        double[] mg = null;
                        int[] mn = {0};
                        jr.beginObject();
                        while (jr.hasNext()) {
                            String k = jr.nextName();
                            if ("type".equals(k)) mtype = jr.nextString();
                            else if ("geometry".equals(k) && jr.peek() == JsonToken.BEGIN_ARRAY)
                                mg = geom(jr, mn);
                            else jr.skipValue();
                        }
                        jr.endObject();
                        // Only way members with at least two points are kept, trimmed to their
                        // real length so the joining code can use array ends as path ends.
                        if ("way".equals(mtype) && mg != null && mn[0] > 1) {
                            members.add(Arrays.copyOf(mg, mn[0] * 2));
                        }
                    }
                    jr.endArray();
                    break;
                default: jr.skipValue();
            }
        }
        jr.endObject();

        String name = tags.containsKey("name") ? tags.get("name") : "";
        // The name is JSON-quoted and escaped once here and reused for most layers; a missing name
        // becomes "".
        String jname = JSONObject.quote(name);

        if ("node".equals(type) && !Double.isNaN(lat)) {
            String place = tags.get("place");
            // Tests run in order, so a node tagged both as a place and as a building is only
            // listed as a place; place is written unescaped because it must equal one of the
            // POBLADOS literals.
            if (place != null && POBLADOS.contains(place)) {
                String pt = "{\"n\":" + jname + ",\"k\":\"" + place + "\",\"lat\":" + num(lat)
                    + ",\"lon\":" + num(lon) + "}";
                poblados.add(pt);
                if (POBLADOS_RESUMEN.contains(place)) pobladosR.add(pt);
            } else if ("spring".equals(tags.get("natural"))) {
                vertientes.add(num(lon) + "," + num(lat));
            } else if (tags.containsKey("building")) {
                casas.add(num(lon) + "," + num(lat));
            } else if ("shelter".equals(tags.get("amenity"))) {
                // Shelters go into the places layer with kind "shelter", named "Refugio" when the
                // node has no name.
                poblados.add("{\"n\":" + JSONObject.quote(name.isEmpty() ? "Refugio" : name)
                    + ",\"k\":\"shelter\",\"lat\":" + num(lat) + ",\"lon\":" + num(lon) + "}");
            }
            return;
        }
        // A building way with a "center" becomes a single house point; this check comes before the
        // geometry branch, so such a way is never drawn as a line.
        if ("way".equals(type) && !Double.isNaN(clat) && tags.containsKey("building")) {
            casas.add(num(clon) + "," + num(clat));
            return;
        }
        if ("way".equals(type) && geom != null && np[0] > 1) {
            String hw = tags.get("highway"), ww = tags.get("waterway");
            if (hw != null && VIAS.contains(hw)) {
                // An unnamed road falls back to its "ref" tag, then to "".
                String nm = name.isEmpty() ? (tags.containsKey("ref") ? tags.get("ref") : "") : name;
                String jnm = JSONObject.quote(nm);
                vias.add("{\"k\":\"" + hw + "\",\"n\":" + jnm + ",\"c\":" + coords(geom, np[0], 0) + "}");
                if (VIAS_RESUMEN.contains(hw)) {
                    viasR.add("{\"k\":\"" + hw + "\",\"n\":" + jnm + ",\"c\":"
                        + coords(geom, np[0], 0.002) + "}");
                }
            } else if (ww != null && RIOS.contains(ww)) {
                rios.add("{\"k\":\"" + ww + "\",\"n\":" + jname + ",\"c\":" + coords(geom, np[0], 0) + "}");
                if ("river".equals(ww)) {
                    // Of the RIOS kinds, only rivers go into the light file.
                    riosR.add("{\"k\":\"" + ww + "\",\"n\":" + jname + ",\"c\":"
                        + coords(geom, np[0], 0.002) + "}");
                }
            } else if ("water".equals(tags.get("natural")) || "reservoir".equals(tags.get("landuse"))) {
                // The water kind comes from the "water" tag, else from "landuse", else "water";
                // double quotes are removed because the kind is inserted without escaping.
                String k = tags.containsKey("water") ? tags.get("water")
                    : tags.containsKey("landuse") ? tags.get("landuse") : "water";
                aguas.add("{\"n\":" + jname + ",\"k\":\""
                    + k.replace("\"", "") + "\",\"r\":[" + coords(geom, np[0], 0) + "]}");
                // Only bodies whose larger side exceeds 0.012 degrees (per span) go into the light
                // file.
                if (span(geom, np[0]) > 0.012) {
                    aguasR.add("{\"n\":" + jname + ",\"k\":\""
                        + k.replace("\"", "") + "\",\"r\":[" + coords(geom, np[0], 0.002) + "]}");
                }
            } else if ("wetland".equals(tags.get("natural"))) {
                humedal.add("{\"n\":" + jname + ",\"r\":[" + coords(geom, np[0], 0) + "]}");
            }
            return;
        }
        if ("relation".equals(type) && !members.isEmpty()
            && "water".equals(tags.get("natural"))) {
            /* Agua como relación: unir los trazos en anillos. */
            List<double[]> anillos = unir(members);
            StringBuilder rings = new StringBuilder(), ringsR = new StringBuilder();
            double maxSpan = 0;
            for (double[] a : anillos) {
                int np2 = a.length / 2;
                // Rings with fewer than 4 points are dropped; a closed triangle already needs 4,
                // since the first point repeats at the end.
                if (np2 < 4) continue;
                if (rings.length() > 0) { rings.append(','); ringsR.append(','); }
                rings.append(coords(a, np2, 0));
                ringsR.append(coords(a, np2, 0.002));
                maxSpan = Math.max(maxSpan, span(a, np2));
            }
            // When no ring is left, the relation adds nothing.
            if (rings.length() == 0) return;
            String k = tags.containsKey("water") ? tags.get("water").replace("\"", "") : "water";
            aguas.add("{\"n\":" + jname + ",\"k\":\"" + k + "\",\"r\":[" + rings + "]}");
            if (maxSpan > 0.012) {
                aguasR.add("{\"n\":" + jname + ",\"k\":\"" + k + "\",\"r\":[" + ringsR + "]}");
            }
        }
    }

    /**
     * Returns the larger of the x extent and the y extent of the first np points. Example: points
     * (0,0) and (0.01,0.02) give 0.02.
     */
    static double span(double[] pts, int np) {
        double minx = 1e9, maxx = -1e9, miny = 1e9, maxy = -1e9;
        for (int i = 0; i < np; i++) {
            minx = Math.min(minx, pts[i * 2]);
            maxx = Math.max(maxx, pts[i * 2]);
            miny = Math.min(miny, pts[i * 2 + 1]);
            maxy = Math.max(maxy, pts[i * 2 + 1]);
        }
        return Math.max(maxx - minx, maxy - miny);
    }

    /** Une trazos sueltos por sus extremos; cada resultado crece hasta cerrarse
     *  o hasta que ningún trazo pendiente encaje. */
    private static List<double[]> unir(List<double[]> trazos) {
        // Greedy: takes the first pending piece and keeps attaching any piece whose end meets one
        // of its ends, until it closes or nothing fits, then starts a new result. Ends match only
        // when their coordinates are exactly equal.
        List<double[]> pend = new ArrayList<>(trazos);
        List<double[]> anillos = new ArrayList<>();
        while (!pend.isEmpty()) {
            double[] cur = pend.remove(0);
            boolean cambio = true;
            // The loop stops once the first point equals the last point (closed) or a full pass
            // attaches nothing.
            while (cambio && !(cur[0] == cur[cur.length - 2] && cur[1] == cur[cur.length - 1])) {
                cambio = false;
                for (int i = 0; i < pend.size(); i++) {
                    double[] t = pend.get(i);
                    double cx = cur[0], cy = cur[1];
                    double ex = cur[cur.length - 2], ey = cur[cur.length - 1];
                    // Four cases: the piece follows cur as is, follows it reversed, comes before
                    // it as is, or comes before it reversed. Example: cur [a,b] and piece [b,c]
                    // give [a,b,c].
                    if (ex == t[0] && ey == t[1]) cur = cat(cur, t, false, true);
                    else if (ex == t[t.length - 2] && ey == t[t.length - 1]) cur = cat(cur, rev(t), false, true);
                    else if (cx == t[t.length - 2] && cy == t[t.length - 1]) cur = cat(t, cur, false, true);
                    else if (cx == t[0] && cy == t[1]) cur = cat(rev(t), cur, false, true);
                    else continue;
                    // The matched piece is removed and the scan restarts, because cur's ends have
                    // changed.
                    pend.remove(i);
                    cambio = true;
                    break;
                }
            }
            anillos.add(cur);
        }
        return anillos;
    }

    /**
     * Reverses the order of points while keeping each x,y pair together; e.g. [1,2,3,4] becomes
     * [3,4,1,2].
     */
    private static double[] rev(double[] p) {
        double[] r = new double[p.length];
        for (int i = 0; i < p.length / 2; i++) {
            r[i * 2] = p[p.length - 2 - i * 2];
            r[i * 2 + 1] = p[p.length - 1 - i * 2];
        }
        return r;
    }

    /**
     * Appends b to a; with skipA0 the first point of b is dropped because it equals the last point
     * of a.
     */
    private static double[] cat(double[] a, double[] b, boolean cerrar, boolean skipA0) {
        /* une a+b, quitando el punto compartido (inicio de b) */
        int ini = skipA0 ? 2 : 0;
        double[] out = new double[a.length + b.length - ini];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, ini, out, a.length, b.length - ini);
        return out;
    }

    /** Categorías de vías que entran al archivo global de líneas largas. */
    static final Set<String> VIAS_RESUMEN = new HashSet<>(Arrays.asList(
        "motorway", "trunk", "primary", "secondary", "tertiary",
        "motorway_link", "trunk_link", "primary_link", "secondary_link"));

    /** Une los perfiles livianos ya escritos en un archivo global. */
    private void armarResumen(List<JSONObject> celdas, File archivo) throws Exception {
        StringBuilder vias = new StringBuilder();
        StringBuilder rios = new StringBuilder();
        StringBuilder aguas = new StringBuilder();
        StringBuilder poblados = new StringBuilder();
        for (JSONObject celda : celdas) {
            File lo = rel(celda.getString("f").replace(".json", ".lo.json"));
            if (!lo.isFile()) continue;
            JSONObject j = new JSONObject(readFile(lo));
            join(vias, j.optJSONArray("vias"));
            join(rios, j.optJSONArray("rios"));
            join(aguas, j.optJSONArray("aguas"));
            join(poblados, j.optJSONArray("poblados"));
        }
        archivo.getParentFile().mkdirs();
        write(archivo, "{\"v\":1,\"resumen\":true,\"vias\":[" + vias + "],\"rios\":[" + rios
            + "],\"aguas\":[" + aguas + "],\"humedal\":[],\"poblados\":[" + poblados
            + "],\"casas\":[],\"vertientes\":[]}");
    }

    /**
     * Appends each element with a comma separator; the builder carries over between calls, so all
     * cells join into one array body.
     */
    private static void join(StringBuilder sb, JSONArray a) throws Exception {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            if (sb.length() > 0) sb.append(',');
            sb.append(a.get(i).toString());
        }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8.
     */
    static String readFile(File f) throws Exception {
        InputStream in = new FileInputStream(f);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[65536]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return bo.toString("UTF-8");
    }

    /* ================ ESTADO + NOTIFICACIÓN ================ */

    static final Set<String> VIAS = new HashSet<>(Arrays.asList(
        "motorway", "trunk", "primary", "secondary", "tertiary",
        "motorway_link", "trunk_link", "primary_link", "secondary_link",
        "unclassified", "residential", "living_street", "road", "service",
        "track", "path", "footway", "bridleway", "cycleway", "steps",
        "pedestrian"));
    /**
     * Waterway kinds kept in the rivers layer.
     */
    static final Set<String> RIOS = new HashSet<>(Arrays.asList(
        "river", "stream", "brook", "canal", "drain", "ditch"));
    /**
     * Place kinds kept in the places layer.
     */
    static final Set<String> POBLADOS = new HashSet<>(Arrays.asList(
        "city", "town", "village", "hamlet", "isolated_dwelling", "farm",
        "neighbourhood", "suburb", "locality"));
    /**
     * Place kinds also copied to the light file.
     */
    static final Set<String> POBLADOS_RESUMEN = new HashSet<>(Arrays.asList(
        "city", "town", "village"));

    /**
     * Rebuilds the state JSON on every call. Notification updates are limited to one per 1.5 s
     * unless ya is true, and are skipped from phase 2 on because finish handles the end.
     * Synchronized so counter changes made under the same lock are not read halfway.
     */
    private synchronized void publish(boolean ya) {
        try {
            JSONObject s = new JSONObject();
            s.put("id", jobId);
            s.put("fase", FASES[fase]);
            s.put("hechos", hechos);
            s.put("total", total);
            s.put("bytes", bytes);
            s.put("celdas", celdasTotal);
            s.put("celdasOk", celdasOk);
            s.put("celdasFail", celdasFail);
            s.put("msg", msg);
            // "on" is true only during phases 0 and 1, while work is still in progress.
            s.put("on", fase < 2); /* running */
            state = s.toString();
        } catch (Exception ignored) {}
        long ahora = System.currentTimeMillis();
        if (!ya && ahora - lastNotif < 1500) return;
        lastNotif = ahora;
        if (nm == null || nb == null || fase >= 2) return;
        if (fase == 0) {
            // Math.max(1, ...) keeps the progress maximum above zero when there are no tiles or
            // cells.
            nb.setContentText("Relieve: " + hechos + " de " + total)
                .setProgress(Math.max(1, total), hechos, false);
        } else {
            nb.setContentText("Caminos, ríos y viviendas: "
                    + (celdasOk + celdasFail) + " de " + celdasTotal + " partes")
                .setProgress(Math.max(1, celdasTotal), celdasOk + celdasFail, false);
        }
        nm.notify(NOTIF, nb.build());
    }

    /**
     * The order matters: the final state is published and saved to mapa/jobs/<id>.state.json
     * before running is cleared. Then the foreground notification is removed, a result
     * notification is posted unless the job was cancelled, and the service stops.
     */
    private void finish(int fin, String s) {
        fase = fin;
        msg = s;
        publish(true);
        try {
            write(rel("mapa/jobs/" + jobId + ".state.json"), state);
        } catch (Exception ignored) {}
        running = false;
        // API 33 and later use the flag form to remove the notification; older versions use the
        // boolean form.
        if (Build.VERSION.SDK_INT >= 33) stopForeground(STOP_FOREGROUND_REMOVE);
        else stopForeground(true);
        // Cancellation (4) posts no result notification; done (2) and error (3) get a tappable one
        // that opens the maps screen and dismisses itself on tap.
        if (nm != null && fin != 4) {
            Notification n = new Notification.Builder(this, CH)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(fin == 2 ? "Mapa listo: " + nombre
                    : "Falló la descarga: " + nombre)
                .setContentText(s)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class)
                        .putExtra("ruta", "mapas")
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build();
            nm.notify(NOTIF + 1, n);
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Raising cancel makes any still-running worker threads stop at their next check.
        cancel = true;
        running = false;
        super.onDestroy();
    }

    /**
     * Builds a comma-separated list of JSON values; callers wrap its contents in [ ] when writing.
     */
    static final class Sb {
        final StringBuilder b = new StringBuilder();
        void add(String s) { if (b.length() > 0) b.append(','); b.append(s); }
    }
}
