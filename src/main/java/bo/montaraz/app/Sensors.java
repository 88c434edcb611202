package bo.montaraz.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * Sensores propios del teléfono:
 *  - Orientación (brújula local): ROTATION_VECTOR si existe; si no, ACELERÓMETRO + CAMPO MAGNÉTICO
 *    filtrados y combinados con getRotationMatrix.
 *    La precisión del campo magnético se expone en orientationJson().acc.
 *  - Localización: ubicación continua (GPS + red) con ubicación conocida inmediata, declinación
 *    magnética, barómetro y satélites GNSS (azimut/elevación/SNR).
 * Expone snapshots JSON.
 * Sin permiso o sin sensor devuelve "" y la app sigue funcionando.
 */
final class Sensors implements SensorEventListener, LocationListener {

    private final Context ctx;
    private final SensorManager sm;
    private final LocationManager lm;
    private final Handler main = new Handler(Looper.getMainLooper());

    // Orientación
    private final float[] R = new float[9];
    private volatile boolean hasR;
    private volatile int magAccuracy = -1;      // precisión del magnetómetro (0..3)
    private volatile float magStrength = 0f;    // intensidad del campo magnético en µT
    private final float[] grav = new float[3];
    private final float[] geo = new float[3];
    private boolean hasGrav, hasGeo;
    private boolean fused;                      // true = vector de rotación de la plataforma
    private boolean orientOn;

    // Ubicación
    private volatile Location last;
    private volatile float declination = Float.NaN;
    private volatile boolean locWanted;
    private boolean locOn;
    private volatile long gpsInterval = 1000;                 // ms: 200 en modo navegación
    private GnssStatus.Callback gnssCallback;                 // callback registrado
    private volatile String gnssJson = "[]";                  // satélites de la última lectura GNSS
    private volatile long gnssTime;                           // 0 = sin datos aún

    // Presión (barómetro)
    private volatile float pressure = Float.NaN;              // hPa suavizados
    private volatile long pressureT;
    private boolean pressWanted, pressOn;
    private final SensorEventListener pressL = new SensorEventListener() {
        public void onSensorChanged(SensorEvent e) {
            float p = e.values[0];
            // Smoothing applies only while the previous reading is under 10 s old. Otherwise the
            // raw value replaces it, so a stale pressure never drags new readings. Example: 1000.0
            // then 1002.0 gives 1000.0 + 2.0 * 0.15 = 1000.3.
            if (!Float.isNaN(pressure) && System.currentTimeMillis() - pressureT <= 10_000)
                p = pressure + (p - pressure) * 0.15f;          // alfa: suaviza picos de barómetro
            pressure = p;
            pressureT = System.currentTimeMillis();
        }
        public void onAccuracyChanged(Sensor s, int a) {}
    };

    // Odómetro de seguimiento (metros)
    private volatile boolean odoOn;
    private double odoM;
    private Location odoPrev;

    Sensors(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        sm = (SensorManager) this.ctx.getSystemService(Context.SENSOR_SERVICE);
        lm = (LocationManager) this.ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    // ======================== ORIENTACIÓN ========================

    synchronized void startOrientation() {
        // Repeated calls do nothing until stopOrientation. Without a SensorManager orientation
        // stays off and orientationJson returns "".
        if (orientOn || sm == null) return;
        orientOn = true;
        Sensor rv = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        Sensor mag = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Decided once per start. When a rotation vector exists, the accelerometer is never
        // registered and the matrix comes only from it.
        fused = rv != null;
        if (fused) {
            sm.registerListener(this, rv, SensorManager.SENSOR_DELAY_GAME);
        } else {
            Sensor grv = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (grv != null) sm.registerListener(this, grv, SensorManager.SENSOR_DELAY_GAME);
        }
        // The magnetometer is registered in both modes. In fused mode it feeds only acc and mag,
        // so the slower UI rate is enough.
        if (mag != null)
            sm.registerListener(this, mag, fused ? SensorManager.SENSOR_DELAY_UI : SensorManager.SENSOR_DELAY_GAME);
    }

    synchronized void stopOrientation() {
        if (!orientOn || sm == null) return;
        orientOn = false;
        // Removes every sensor registered with this listener. The barometer uses pressL, so it
        // keeps running.
        sm.unregisterListener(this);
    }

    boolean hasCompass() {
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
    }

    public void onSensorChanged(SensorEvent e) {
        int t = e.sensor.getType();
        if (t == Sensor.TYPE_ROTATION_VECTOR) {
            float[] v = e.values;
            // Only the first four components are passed on, whatever extra values the event
            // carries.
            if (v.length > 4) v = new float[]{v[0], v[1], v[2], v[3]};   // acepta 4 componentes
            // Readers lock on the same array, so a JSON snapshot never mixes two matrices.
            synchronized (R) {
                SensorManager.getRotationMatrixFromVector(R, v);
                hasR = true;
            }
        } else if (t == Sensor.TYPE_MAGNETIC_FIELD) {
            float x = e.values[0], y = e.values[1], z = e.values[2];
            magStrength = (float) Math.sqrt(x * x + y * y + z * z);
            magAccuracy = e.accuracy;
            if (!fused) {
                // The first sample uses factor 1 to copy the reading, so the filter does not start
                // from zero.
                lowPass(e.values, geo, hasGeo ? 0.12f : 1f);
                hasGeo = true;
                fallbackMatrix();
            }
        } else if (t == Sensor.TYPE_ACCELEROMETER) {
            lowPass(e.values, grav, hasGrav ? 0.12f : 1f);
            hasGrav = true;
            fallbackMatrix();
        }
    }

    /** Filtro paso-bajo: suaviza el temblor de mano sin retrasar demasiado el rumbo. */
    private static void lowPass(float[] in, float[] out, float a) {
        // Example with a = 0.12: out 0 and in 10 give 1.2, and the next identical sample gives
        // 2.256.
        for (int i = 0; i < 3; i++) out[i] += a * (in[i] - out[i]);
    }

    private void fallbackMatrix() {
        if (!hasGrav || !hasGeo) return;
        // The matrix is built in a temporary array, so a rejected input leaves the previous matrix
        // intact and the lock is held only for the copy.
        float[] m = new float[9];
        // getRotationMatrix returns false for unusable vectors, such as free fall. In that case
        // the last good matrix stays.
        if (SensorManager.getRotationMatrix(m, null, grav, geo)) {
            synchronized (R) {
                System.arraycopy(m, 0, R, 0, 9);
                hasR = true;
            }
        }
    }

    public void onAccuracyChanged(Sensor s, int acc) {
        if (s.getType() == Sensor.TYPE_MAGNETIC_FIELD) magAccuracy = acc;
    }

    /** JSON de la matriz de rotación ("" si aún no hay lectura). */
    String orientationJson() {
        if (!hasR) return "";
        StringBuilder sb = new StringBuilder(160);
        sb.append("{\"r\":[");
        synchronized (R) {
            for (int i = 0; i < 9; i++) {
                if (i > 0) sb.append(',');
                // Rounded to five decimals, e.g. 0.123456789 becomes 0.12346.
                sb.append(Math.round(R[i] * 100000f) / 100000f);
            }
        }
        // acc: 0..3 (3 = óptimo); mag: intensidad del campo en µT.
        sb.append("],\"acc\":").append(magAccuracy)
          .append(",\"mag\":").append(Math.round(magStrength * 10f) / 10f)
          .append(",\"fused\":").append(fused).append('}');
        return sb.toString();
    }

    // ======================== UBICACIÓN ========================

    boolean hasLocationPermission() {
        // Either permission counts here. GPS updates and GNSS status below still require the fine
        // one.
        return ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** true si el proveedor GPS del sistema está encendido (el permiso no basta). */
    boolean gpsEnabled() {
        try { return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER); }
        catch (Exception e) { return false; }
    }

    /** Tras conceder el permiso, arranca la ubicación si se mantuvo pedida. */
    void onPermissionGranted() { if (locWanted) startLocation(); }

    /** Reanuda el barómetro si se pidió. */
    void resumePressure() { if (pressWanted) startPressure(); }

    /** Encola el arranque en el hilo principal. */
    void startLocation() {
        locWanted = true;
        // locWanted is set before the post, so onPermissionGranted can retry even if this start
        // returns early for lack of permission.
        main.post(new Runnable() { public void run() { startLocationNow(); } });
    }

    private synchronized void startLocationNow() {
        // Returns without touching locWanted, so the request stays pending until permission
        // arrives.
        if (locOn || lm == null || !hasLocationPermission()) return;
        locOn = true;

        try {
            // última ubicación conocida mientras llega el GPS
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null) accept(l);
                } catch (Exception ignored) {}
            }

            boolean fine = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            // Only with fine permission. With coarse permission alone, only network fixes arrive.
            if (fine && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsInterval, 0f, this, Looper.getMainLooper());
            if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                // A network-provider failure is swallowed so that GPS updates keep working.
                try { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0f, this, Looper.getMainLooper()); } catch (Exception ignored) {}
            }

            // Satélites GNSS (azimut/elevación/SNR).
            if (fine) {
                GnssStatus.Callback cb = new GnssStatus.Callback() {
                    @Override public void onSatelliteStatusChanged(GnssStatus s) { onGnss(s); }
                };
                lm.registerGnssStatusCallback(cb, main);     // siempre en el hilo principal
                gnssCallback = cb;
            }
        } catch (Exception e) {
            // Clearing locOn lets a later startLocation try again.
            locOn = false;                          // SecurityException/IllegalArgument → reintentar luego
        }
    }

    /** Encola la parada en el hilo principal, igual que el arranque. */
    void stopLocation() {
        locWanted = false;
        main.post(new Runnable() { public void run() { stopLocationNow(); } });
    }

    private synchronized void stopLocationNow() {
        if (!locOn || lm == null) return;
        locOn = false;
        // Removes both the GPS and the network registrations, since both use this listener.
        try { lm.removeUpdates(this); } catch (Exception ignored) {}
        try {
            if (gnssCallback != null)
                lm.unregisterGnssStatusCallback(gnssCallback);
        } catch (Exception ignored) {}
        gnssCallback = null;
        // last conserva el último fix conocido
    }

    /** Rearma el proveedor GPS con el periodo pedido al entrar/salir de un modo de navegación. */
    void setFastGps(boolean fast) {
        long ms = fast ? 200 : 1000;
        // An unchanged period skips the re-registration.
        if (ms == gpsInterval) return;
        gpsInterval = ms;
        if (locOn)
            main.post(new Runnable() { public void run() { stopLocationNow(); startLocationNow(); } });
    }

    /** Arranca el contador de distancia recorrida (suma sólo desde este punto). */
    synchronized void odoStart() { odoOn = true; odoPrev = null; }
    /** Detiene el contador de distancia. */
    synchronized void odoStop() { odoOn = false; odoPrev = null; }
    /** Devuelve los metros acumulados desde la última llamada y reinicia a cero. */
    synchronized double odoTake() { double d = odoM; odoM = 0; return d; }

    // Acumula la distancia real con filtros para NO creer en los saltos/latencias del GPS:
    // sólo fixes GPS recientes y fiables (≤25 m), consecutivos, con velocidad ≥0,9 m/s o avance
    // mayor que la precisión, y cuyo salto sea coherente con la velocidad reportada.
    private synchronized void odoFeed(Location l) {
        // Only GPS fixes count, because network fixes jump too much to add up distance.
        if (!odoOn || !LocationManager.GPS_PROVIDER.equals(l.getProvider())) return;
        if (System.currentTimeMillis() - l.getTime() > 5000) return;
        if (!l.hasAccuracy() || l.getAccuracy() > 25f) return;
        Location p = odoPrev;
        if (p == null) { odoPrev = l; return; }
        double dt = (l.getTime() - p.getTime()) / 1000.0;
        if (dt <= 0) return;
        // Example: a 20 s gap moves the anchor forward without adding the distance covered during
        // the gap.
        if (dt > 15) { odoPrev = l; return; }                    // hueco grande: reancla sin sumar
        float d = p.distanceTo(l);
        float s = l.hasSpeed() ? l.getSpeed() : -1f;
        // With a reported speed, moving means at least 0.9 m/s. Without one, the step must exceed
        // the worse accuracy of the two fixes.
        boolean moving = s >= 0 ? s >= 0.9f : d > Math.max(p.getAccuracy(), l.getAccuracy());
        // When the speed says stationary, the anchor moves. Without a speed the old anchor stays,
        // so slow drift adds up until it exceeds the accuracy.
        if (!moving) { if (s >= 0) odoPrev = l; return; }        // quieto: no inflar, reanclar si es real
        // Example: 2 m/s over 5 s allows at most 2 * 5 * 2.5 + 15 = 40 m. A longer jump re-anchors
        // without adding.
        if (s >= 0 && d > s * dt * 2.5 + 15) { odoPrev = l; return; }   // salto irreal: descartar
        odoM += d;
        odoPrev = l;
    }

    private void accept(Location loc) {
        Location cur = last;
        if (cur != null) {                          // el actual es GPS y el nuevo es de red, reciente y menos preciso → descartar
            boolean curGps = LocationManager.GPS_PROVIDER.equals(cur.getProvider());
            boolean locGps = LocationManager.GPS_PROVIDER.equals(loc.getProvider());
            long age = loc.getTime() - cur.getTime();
            // Age is measured against the current fix's time. A network fix less than 30 s newer
            // and no more accurate never replaces a GPS fix.
            if (curGps && !locGps && age < 30_000 && cur.getAccuracy() <= loc.getAccuracy()) return;
            // Fixes more than 5 s older than the current one are dropped.
            if (age < -5_000) return;
        }
        last = loc;
        odoFeed(loc);
        try {
            // Recomputed on every accepted fix, with altitude 0 when missing. On failure the
            // previous declination stays.
            GeomagneticField gf = new GeomagneticField((float) loc.getLatitude(),
                    (float) loc.getLongitude(), (float) (loc.hasAltitude() ? loc.getAltitude() : 0),
                    System.currentTimeMillis());
            declination = gf.getDeclination();
        } catch (Exception ignored) {}
    }

    public void onLocationChanged(Location loc) { if (loc != null) accept(loc); }
    public void onStatusChanged(String p, int s, Bundle e) {}
    public void onProviderEnabled(String p) {}
    public void onProviderDisabled(String p) {}

    /** Última ubicación + declinación magnética local ("" si no hay fix todavía). */
    String locationJson() {
        Location l = last;
        if (l == null) return "";
        StringBuilder sb = new StringBuilder(200);
        // Locale.US keeps '.' as the decimal separator, so the JSON stays valid in any device
        // locale.
        sb.append(String.format(Locale.US, "{\"lat\":%.7f,\"lon\":%.7f", l.getLatitude(), l.getLongitude()));
        if (l.hasAltitude()) sb.append(String.format(Locale.US, ",\"alt\":%.1f", l.getAltitude())); // HAE (elipsoide)
        // getMslAltitudeMeters exists only from API 34.
        if (Build.VERSION.SDK_INT >= 34 && l.hasMslAltitude())
            sb.append(String.format(Locale.US, ",\"msl\":%.1f", l.getMslAltitudeMeters()));         // nivel del mar
        if (l.hasAccuracy()) sb.append(String.format(Locale.US, ",\"acc\":%.1f", l.getAccuracy()));
        if (l.hasSpeed()) sb.append(String.format(Locale.US, ",\"spd\":%.2f", l.getSpeed()));
        if (l.hasSpeedAccuracy()) sb.append(String.format(Locale.US, ",\"sa\":%.2f", l.getSpeedAccuracyMetersPerSecond()));
        if (l.hasBearing()) sb.append(String.format(Locale.US, ",\"brg\":%.1f", l.getBearing()));
        sb.append(",\"t\":").append(l.getTime());                                                     // ms del fix
        sb.append(",\"gps\":").append(LocationManager.GPS_PROVIDER.equals(l.getProvider()));          // fix GPS real
        if (!Float.isNaN(declination))
            sb.append(String.format(Locale.US, ",\"decl\":%.2f", declination));
        return sb.append('}').toString();
    }

    /** Declinación magnética para una posición arbitraria (0 si falla). */
    static float declinationFor(double lat, double lon, double alt) {
        try {
            return new GeomagneticField((float) lat, (float) lon, (float) alt,
                    System.currentTimeMillis()).getDeclination();
        } catch (Exception e) {
            // Returns 0 on failure, which cannot be told apart from a real zero declination.
            return 0f;
        }
    }

    // ======================== GNSS / SATÉLITES ========================

    private void onGnss(GnssStatus s) {
        StringBuilder sb = new StringBuilder(s.getSatelliteCount() * 64 + 2);
        sb.append('[');
        for (int i = 0, n = s.getSatelliteCount(); i < n; i++) {
            if (i > 0) sb.append(',');
            sb.append("{\"id\":").append(s.getSvid(i))
              .append(",\"c\":").append(s.getConstellationType(i))
              .append(",\"az\":").append(Math.round(s.getAzimuthDegrees(i) * 10f) / 10f)
              .append(",\"el\":").append(Math.round(s.getElevationDegrees(i) * 10f) / 10f)
              .append(",\"cn\":").append(Math.round(s.getCn0DbHz(i) * 10f) / 10f)
              .append(",\"u\":").append(s.usedInFix(i) ? 1 : 0).append('}');
        }
        gnssJson = sb.append(']').toString();
        gnssTime = System.currentTimeMillis();
    }

    /** Satélites de la última lectura ("[]" si el chip no responde hace más de 10 s). */
    String gnssJson() {
        // gnssTime starts at 0, so "[]" is returned until the first status arrives.
        return System.currentTimeMillis() - gnssTime > 10_000 ? "[]" : gnssJson;
    }

    // ======================== PRESIÓN → ALTÍMETRO ========================

    boolean hasBarometer() {
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
    }

    synchronized void startPressure() {
        pressWanted = true;
        // pressWanted is recorded even when the sensor is missing or already on.
        if (pressOn || sm == null) return;
        Sensor p = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (p == null) return;
        pressOn = true;
        sm.registerListener(pressL, p, SensorManager.SENSOR_DELAY_NORMAL);   // ~5 Hz basta
    }

    synchronized void stopPressure() {
        pressWanted = false;
        if (!pressOn || sm == null) return;
        pressOn = false;
        sm.unregisterListener(pressL);
    }

    /** {"p":hPa,"t":ms} ("" si aún no hay lectura). */
    String pressureJson() {
        if (Float.isNaN(pressure)) return "";
        return String.format(Locale.US, "{\"p\":%.2f,\"t\":%d}", pressure, pressureT);
    }

    /** Parada de seguridad: conserva lo pedido para poder reanudarlo. */
    void stopAll() {
        stopOrientation();
        // stopLocation and stopPressure clear the wanted flags. These are restored right after, so
        // a later resume brings them back.
        boolean wanted = locWanted;
        stopLocation();
        locWanted = wanted;                          // onPermissionGranted puede reanudarlo
        boolean pw = pressWanted;
        stopPressure();
        pressWanted = pw;                            // resumePressure puede reanudarlo
    }
}
