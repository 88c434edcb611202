/*
 * Runs a foreground service that records a walking track. On the first start request it appends to
 * an NDJSON file, requests GPS and network fixes, and registers the barometer if the device has
 * one. Accepted fixes and a 30-second heartbeat both pass through the synchronized write, which
 * appends one JSON line per call. The static volatile fields publish recording state to other
 * code. An AHORRO intent re-requests fixes using the current ahorro flag, a STOP intent ends the
 * service, and onDestroy releases the listeners and closes the file.
 */
package bo.montaraz.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;

import org.json.JSONObject;

public final class TrackService extends Service implements LocationListener, SensorEventListener {

	static final String CH = "recorrido";
	static final int NOTIF = 4711;
	static final String STOP = "bo.montaraz.app.DETENER_RECORRIDO";
	// En modo ahorro se alarga el intervalo entre fixes; al salir de él se
	// restaura el muestreo fino.
	static final String AHORRO = "bo.montaraz.app.TRACK_AHORRO";

	// Estado del recorrido, escrito por el servicio
	static volatile boolean running = false;
	/**
	 * Wall-clock start time of the current recording in milliseconds; count holds the lines
	 * written since then and is reset on every fresh start.
	 */
	static volatile long since = 0;
	static volatile int count = 0;
	static volatile boolean ahorro = false;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationManager loc;
	private SensorManager sm;
	/**
	 * Most recent fix that passed the filter in onLocationChanged; heartbeats write it again.
	 */
	private volatile Location last;
	/**
	 * NaN means no barometer reading yet, and write then omits the "p" field.
	 */
	private volatile float pressure = Float.NaN;
	/**
	 * Time of the last successful write; the heartbeat checks it to avoid writing right after a
	 * fix.
	 */
	private long lastWrite;
	private Writer out;

	/**
	 * Every recording uses the same path, and because it is opened in append mode, lines from
	 * earlier recordings stay in the file.
	 */
	static File file(final Context c) {
		final File d = new File(c.getFilesDir(), "track");
		d.mkdirs();
		return new File(d, "actual.ndjson");
	}

	/**
	 * If location permission is missing, the SecurityException is swallowed, so the service keeps
	 * running and only writes heartbeat or pressure lines.
	 */
	private void pedirGps() {
		if (loc == null) return;
		try {
			// Clearing previous requests first lets a mode change replace the intervals. Each
			// provider the device has is requested even while disabled, so fixes start as soon
			// as the user switches location on.
			loc.removeUpdates(this);
			// En ahorro se espacian las peticiones de GPS y de red.
			if (loc.getAllProviders().contains(LocationManager.GPS_PROVIDER))
				loc.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						ahorro ? 5000 : 1000, ahorro ? 10 : 2, this, Looper.getMainLooper());
			// The network provider keeps a 10 m minimum distance in both modes; only its interval
			// changes.
			if (loc.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
				loc.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						ahorro ? 30000 : 10000, 10, this, Looper.getMainLooper());
		} catch (final SecurityException ignored) {
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This is the action sent by the notification's "Detener" button.
		if (intent != null && STOP.equals(intent.getAction())) {
			stopSelf();
			return START_NOT_STICKY;
		}
		if (intent != null && AHORRO.equals(intent.getAction())) {
			// cambio de modo sin reiniciar nada: si no se está grabando, el
			// servicio se detiene
			if (running) {
				pedirGps();
				return START_STICKY;
			}
			stopSelf();
			return START_NOT_STICKY;
		}
		// A repeated plain start while recording returns early, so the file is not reopened and
		// the listeners are not registered twice.
		if (running) return START_STICKY;

		final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (nm != null && nm.getNotificationChannel(CH) == null) {
			final NotificationChannel ch = new NotificationChannel(CH,
					"Grabación del recorrido", NotificationManager.IMPORTANCE_LOW);
			ch.setDescription("Aviso permanente mientras Montaraz graba tu camino");
			ch.setShowBadge(false);
			nm.createNotificationChannel(ch);
		}
		final PendingIntent open = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		final PendingIntent stop = PendingIntent.getService(this, 1,
				new Intent(this, TrackService.class).setAction(STOP),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		final Notification n = new Notification.Builder(this, CH)
				.setSmallIcon(R.drawable.ic_stat)
				.setContentTitle("Grabando tu recorrido")
				.setContentText("Para volver sobre tus pasos y medir la altitud")
				.setOngoing(true)
				.setContentIntent(open)
				.addAction(new Notification.Action.Builder(null, "Detener", stop).build())
				.build();
		// If the foreground start or the file open throws, the service stops before running is
		// set, so running stays false.
		try {
			if (Build.VERSION.SDK_INT >= 29)
				startForeground(NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
			else startForeground(NOTIF, n);

			out = new OutputStreamWriter(new FileOutputStream(file(this), true), "UTF-8");
		} catch (final Exception e) {
			stopSelf();
			return START_NOT_STICKY;
		}
		running = true;
		since = System.currentTimeMillis();
		count = 0;

		loc = (LocationManager) getSystemService(LOCATION_SERVICE);
		pedirGps();

		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		final Sensor barometro = sm == null ? null
				: sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
		if (barometro != null)
			sm.registerListener(this, barometro, SensorManager.SENSOR_DELAY_NORMAL);

		// si no hubo escritura en ~30 s se anota un latido con el último punto
		handler.postDelayed(heartbeat, 30000);
		return START_STICKY;
	}

	private final Runnable heartbeat = new Runnable() {
		@Override
		public void run() {
			// The threshold is 28000 ms. If the last write was 29 s ago, a heartbeat line is
			// written; if it was 10 s ago, the heartbeat is skipped. Either way the runnable
			// reschedules itself.
			if (System.currentTimeMillis() - lastWrite > 30000 - 2000)
				write(last, true);
			handler.postDelayed(this, 30000);
		}
	};

	@Override
	public void onLocationChanged(final Location l) {
		// Example: a GPS fix is kept at time 100000. A network fix at 120000 is dropped because
		// the gap is 20000, which is under 30000, while one at 131000 is accepted. Any fix
		// reporting accuracy worse than 60 m, such as 75 m, is dropped.
		if (l == null) return;
		// los fixes de red solo se aceptan si no hay un fix GPS de los últimos 30 s
		if (LocationManager.GPS_PROVIDER.equals(l.getProvider())
				|| last == null || !LocationManager.GPS_PROVIDER.equals(last.getProvider())
				|| l.getTime() - last.getTime() >= 30000) {
			// precisión mala (> 60 m): se descarta del track
			if (l.hasAccuracy() && l.getAccuracy() > 60.0f) return;
			last = l;
			write(l, false);
		}
	}

	/**
	 * Nothing is written after onDestroy nulls out, or when there is neither a location nor a
	 * pressure reading.
	 */
	private synchronized void write(final Location l, final boolean heartbeat) {
		if (out == null || (l == null && Float.isNaN(pressure))) return;
		final StringBuilder s = new StringBuilder(140);
		s.append("{\"t\":").append(System.currentTimeMillis());
		if (l != null) {
			s.append(String.format(Locale.US, ",\"la\":%.7f,\"lo\":%.7f",
					l.getLatitude(), l.getLongitude()));
			if (l.hasAccuracy())
				s.append(String.format(Locale.US, ",\"ac\":%.1f", l.getAccuracy()));
			final double alt;
			// Sea-level altitude is preferred on API 34 and above; otherwise getAltitude is used,
			// which is relative to the WGS84 ellipsoid.
			if (Build.VERSION.SDK_INT >= 34 && l.hasMslAltitude()) alt = l.getMslAltitudeMeters();
			else if (l.hasAltitude()) alt = l.getAltitude();
			else alt = Double.NaN;
			// en los latidos no se anota la altitud
			if (!Double.isNaN(alt) && !heartbeat)
				s.append(String.format(Locale.US, ",\"a\":%.1f", alt));
			// "e":1 marks that "a" came from the ellipsoid altitude rather than the sea-level
			// value.
			if (Build.VERSION.SDK_INT < 34 || !l.hasMslAltitude())
				if (l.hasAltitude() && !heartbeat) s.append(",\"e\":1");
			if (!heartbeat && l.hasSpeed()) s.append(String.format(Locale.US, ",\"v\":%.2f", l.getSpeed()));
			if (!heartbeat && l.hasBearing()) s.append(String.format(Locale.US, ",\"b\":%.0f", l.getBearing()));
			// "q":1 marks a heartbeat line, which carries no altitude, speed or bearing.
			if (heartbeat) s.append(",\"q\":1");
			try {
				// Adds the signal fields from Signal.read; if that call fails, the fields are
				// simply omitted.
				final JSONObject sig = Signal.read(this);
				s.append(",\"s\":").append(sig.optInt("nivel", 0));
				if (sig.optBoolean("datos")) s.append(",\"sd\":1");
			} catch (final Exception ignored) {
			}
		}
		if (!Float.isNaN(pressure))
			s.append(String.format(Locale.US, ",\"p\":%.2f", pressure));
		s.append("}\n");
		// count and lastWrite advance only after a successful write and flush, so a failed write
		// leaves the heartbeat free to try again.
		try {
			out.write(s.toString());
			out.flush();
			count++;
			lastWrite = System.currentTimeMillis();
		} catch (final Exception ignored) {
		}
	}

	/**
	 * An exponential moving average with weight 0.1. Example: a smoothed value of 1000 hPa and a
	 * reading of 1010 give 1001.
	 */
	@Override
	public void onSensorChanged(final SensorEvent e) {
		// EMA para suavizar la lectura del barómetro
		pressure = Float.isNaN(pressure) ? e.values[0] : pressure + 0.1f * (e.values[0] - pressure);
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
	}

	@Override
	public void onProviderEnabled(final String provider) {
	}

	@Override
	public void onProviderDisabled(final String provider) {
	}

	@Override
	public void onDestroy() {
		// Cleared first so that other code and later start requests see the recording as stopped.
		running = false;
		handler.removeCallbacks(heartbeat);
		try {
			if (loc != null) loc.removeUpdates(this);
		} catch (final Exception ignored) {
		}
		if (sm != null) sm.unregisterListener(this);
		// Holding the lock prevents the writer from being closed in the middle of a write. Setting
		// out to null makes later write calls do nothing.
		synchronized (this) {
			try {
				if (out != null) out.close();
			} catch (final Exception ignored) {
			}
			out = null;
		}
		// API 33 and above use the flag form of stopForeground; older versions use the boolean
		// form. Both remove the notification.
		if (Build.VERSION.SDK_INT >= 33) {
			stopForeground(STOP_FOREGROUND_REMOVE);
		} else {
			stopForeground(true);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent i) {
		// Binding is not supported; the service is controlled only through start intents.
		return null;
	}
}
