package bo.montaraz.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

// Quién decide cuándo avisar y qué decir.
final class AlarmScheduler {
  static final String PREFS = "avisos";
  // Un canal por modo de aviso: en Android 8+ el sonido y la vibración los rige el canal.
  static final String CH_VOZ = "horas_voz";        // sonido corto + la voz
  static final String CH_ALARMA = "horas_alarma";   // sonido de alarma del sistema
  static final String CH_VIBRA = "horas_vibra";     // solo vibra, en silencio
  static final String CH_SILENCIO = "horas_registro"; // copia silenciosa para el registro
  // Patrón de vibración del canal (ms: pausa, vibro, pausa…): tres pulsos claros.
  static final long[] VIB = {0, 600, 250, 600, 250, 900};

  private AlarmScheduler() {}

  // Crear canales es idempotente (se hace siempre al programar o mostrar un aviso).
  static void ensureChannels(Context ctx) {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    AudioAttributes usoAlarma = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
    // Once a channel exists, Android ignores later changes to its sound, vibration and importance
    // here; only name and description update. New settings need a new channel id or a fresh
    // install.
    NotificationChannel voz = new NotificationChannel(CH_VOZ, "Avisos con voz",
        NotificationManager.IMPORTANCE_HIGH);
    voz.setDescription("Un tono corto y la voz que anuncia la hora de pesca o caza");
    voz.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), usoAlarma);
    voz.enableVibration(true);
    voz.setVibrationPattern(new long[]{0, 400, 200, 400});
    nm.createNotificationChannel(voz);

    NotificationChannel alarm = new NotificationChannel(CH_ALARMA, "Avisos con alarma sonora",
        NotificationManager.IMPORTANCE_HIGH);
    alarm.setDescription("Alarma sonora al llegar la hora de pesca o caza");
    alarm.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), usoAlarma);
    alarm.enableVibration(true);
    alarm.setVibrationPattern(VIB);
    nm.createNotificationChannel(alarm);

    NotificationChannel vibra = new NotificationChannel(CH_VIBRA, "Avisos solo con vibración",
        NotificationManager.IMPORTANCE_HIGH);
    vibra.setDescription("Vibración silenciosa al llegar la hora de pesca o caza");
    vibra.setSound(null, null);
    vibra.enableVibration(true);
    vibra.setVibrationPattern(VIB);
    nm.createNotificationChannel(vibra);

    // IMPORTANCE_LOW shows the copy without sound or heads-up.
    NotificationChannel sil = new NotificationChannel(CH_SILENCIO, "Registro de avisos",
        NotificationManager.IMPORTANCE_LOW);
    sil.setDescription("Copia silenciosa del aviso, para verlo después");
    nm.createNotificationChannel(sil);
  }

  // Android 12+: las alarmas exactas pueden haberse negado; sin ellas tocará usar
  // setAndAllowWhileIdle (menos precisa).
  static boolean canExact(Context ctx) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    // Below API 31, exact alarms need no grant.
    return Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
  }

  private static PendingIntent alarmIntent(Context ctx, int id, JSONObject o) {
    Intent it = new Intent(ctx, AlarmReceiver.class);
    it.setAction("bo.montaraz.app.AVISO");
    // URI única por aviso para que PendingIntent no nos funda las alarmas entre sí.
    it.setData(Uri.parse("montaraz://aviso/" + id));
    // With o null, the intent still matches the scheduled one for cancel(): matching uses action,
    // data and component, not extras.
    if (o != null) {
      it.putExtra("id", id);
      it.putExtra("title", o.optString("title"));
      it.putExtra("text", o.optString("text"));
      it.putExtra("say", o.optString("say"));
      // Missing fields become "" via optString; the receiver then swaps an empty title for its
      // default. A missing mode becomes "voz".
      it.putExtra("mode", o.optString("mode", "voz"));
    }
    return PendingIntent.getBroadcast(ctx, id, it,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  // Reemplaza la lista de avisos: cancela los antiguos y guarda+programa los nuevos.
  static int set(Context ctx, String listJson) {
    SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // The old list must be read before it is overwritten, since only it holds the ids of the
    // alarms still pending.
    cancelAll(ctx, sp.getString("lista", "[]"));
    // apply() writes to disk later, but the in-memory value changes now, so schedule() already
    // reads the new list.
    sp.edit().putString("lista", listJson).apply();
    return schedule(ctx);
  }

  private static void cancelAll(Context ctx, String listJson) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    try {
      // A parse error stops cancelling at that entry; an entry without id cancels id 0.
      JSONArray arr = new JSONArray(listJson);
      for (int i = 0; i < arr.length(); i++)
        am.cancel(alarmIntent(ctx, arr.getJSONObject(i).optInt("id"), null));
    } catch (Exception e) {}
  }

  // Programa los avisos vigentes guardados (como mucho 120). Se llama al guardar y al
  // reiniciar el teléfono. Deja unos segundos de margen: los avisos ya pasados o
  // inminentes no se programan.
  static int schedule(Context ctx) {
    ensureChannels(ctx);
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long now = System.currentTimeMillis();
    int n = 0;
    try {
      JSONArray arr = new JSONArray(sp.getString("lista", "[]"));
      boolean exact = canExact(ctx);
      // The cap counts only alarms actually scheduled, in list order. Example: 200 entries with 30
      // already past → the first 120 future ones are set and the last 50 are not.
      for (int i = 0; i < arr.length() && n < 120; i++) {
        JSONObject o = arr.getJSONObject(i);
        long at = o.optLong("at");
        // Anything due within 2000 ms is dropped, not fired immediately.
        if (at <= now + 2000) continue;
        // Same id means same PendingIntent, so AlarmManager replaces the earlier alarm; with
        // duplicate ids the last entry wins.
        PendingIntent pi = alarmIntent(ctx, o.optInt("id"), o);
        try {
          if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
          else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (SecurityException se) {
          // Permiso de alarmas exactas retirado entre canExact() y ahora → caemos al inexacto.
          am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
        n++;
      }
    } catch (Exception e) {}
    // After a parse error this is the count set before it.
    return n;
  }
}
