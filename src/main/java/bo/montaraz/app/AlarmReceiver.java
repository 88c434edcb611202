package bo.montaraz.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

// Se dispara cuando LLEGA la hora de un aviso (programado con setExactAndAllowWhileIdle).
// Dibuja la notificación y, en modo voz, DICE el texto, acordándose de soltar el wake lock
// y el goAsync.
public class AlarmReceiver extends BroadcastReceiver {
  /**
   * Only the non-Detener path calls goAsync(), so the Detener branch has nothing to finish. On the
   * other path, fire() must finish the PendingResult on every route.
   */
  public void onReceive(Context ctx, Intent intent) {
    // Botón "Detener": cancela la notificación en curso.
    if ("bo.montaraz.app.DETENER".equals(intent.getAction())) {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      // Uses the same id that fire() put on the stop intent, which is the id the main notification
      // was posted under.
      nm.cancel(intent.getIntExtra("id", 0));
      return;
    }
    // A missing id falls back to 1, so such alarms share notification 1 and replace each other.
    fire(ctx, intent.getIntExtra("id", 1),
        intent.getStringExtra("title"), intent.getStringExtra("text"),
        intent.getStringExtra("say"), intent.getStringExtra("mode"), goAsync());
  }

  // Núcleo del aviso. Si hay que hablar, libera al terminar la voz; en otro caso
  // libera antes de volver.
  static void fire(Context ctx, int id, String title, String text,
                   String say, String modoAviso, PendingResult pending) {
    AlarmScheduler.ensureChannels(ctx);

    // A null mode counts as voice. Any other unknown string gets the voice channel but no speech,
    // because the speech branch tests for "voz" exactly.
    String modo = modoAviso == null ? "voz" : modoAviso;
    if (title == null || title.length() == 0) title = "Hora de pesca";
    // El modo decide el canal (suena/vibra o no).
    String canal = "vibra".equals(modo) ? AlarmScheduler.CH_VIBRA
        : "alarma".equals(modo) ? AlarmScheduler.CH_ALARMA : AlarmScheduler.CH_VOZ;

    Intent open = new Intent(ctx, MainActivity.class);
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code id plus FLAG_UPDATE_CURRENT means alarms with the same id share this
    // PendingIntent. That is harmless because the open intent carries no extras.
    PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // The stop request code is id + 500000, so for ids below 500000 it never coincides with the
    // alarm broadcast's request code id.
    Intent stopI = new Intent(ctx, AlarmReceiver.class);
    stopI.setAction("bo.montaraz.app.DETENER");
    stopI.putExtra("id", id);
    PendingIntent stopPi = PendingIntent.getBroadcast(ctx, 500000 + id, stopI,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder b = new Notification.Builder(ctx, canal)
        .setSmallIcon(R.drawable.ic_stat)
        .setColor(0xFFE8833A)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setCategory(Notification.CATEGORY_ALARM)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setAutoCancel(true)
        .setContentIntent(pi);
    // "alarma": acción Detener + se retira sola a los 20 s.
    if ("alarma".equals(modo)) {
      b.addAction(new Notification.Action.Builder(null, "Detener", stopPi).build());
      // The notification is removed 20000 ms (20 s) after posting, which also ends the insistent
      // sound.
      b.setTimeoutAfter(20000);
    }
    // FLAG_INSISTENT is added to the built object, so it must happen after build() and before
    // notify().
    Notification n = b.build();
    // La alarma repite su sonido hasta que se atienda.
    if ("alarma".equals(modo))
      n.flags |= Notification.FLAG_INSISTENT;

    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    // Notifica PRIMERO (el sonido del canal sale ya); la voz viene después, sobre eso.
    try { nm.notify(id, n); } catch (Exception e) {}

    // Reached even if notify() threw: that failure is swallowed so the lock and PendingResult
    // below are still released.
    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    final PowerManager.WakeLock wl =
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "montaraz:aviso");
    // The 30000 ms timeout bounds the lock if Speaker never reports back. release() checks
    // isHeld() because the timeout may already have dropped it.
    try { wl.acquire(30000); } catch (Exception e) {}

    // "alarma" deja además una copia silenciosa en el canal de registro.
    if ("alarma".equals(modo)) {
      // The copy uses id + 1000000 so it doesn't replace the main notification (for ids below
      // 1000000). It has no timeout or insistent flag, so it stays after the alarm is gone.
      try { nm.notify(1000000 + id, new Notification.Builder(ctx, AlarmScheduler.CH_SILENCIO)
          .setSmallIcon(R.drawable.ic_stat).setColor(0xFFE8833A)
          .setContentTitle(title).setContentText(text)
          .setStyle(new Notification.BigTextStyle().bigText(text))
          .setAutoCancel(true).setContentIntent(pi).build()); } catch (Exception e) {}
      release(wl, pending);
    } else if ("voz".equals(modo) && say != null && say.length() > 0) {
      // El wake lock y el goAsync viven hasta que el altavoz calla.
      Speaker.say(ctx, say, 1300, 9000, new Speaker.Done() {
        // The lock and broadcast are released only here for voice alarms. If done never arrives,
        // only the lock's 30 s timeout ends it.
        public void done(boolean ok) { release(wl, pending); }
      });
    } else {
      // Sin voz: se libera ya.
      release(wl, pending);
    }
  }

  /**
   * Accepts an already expired lock and a null PendingResult, so fire() can be called with null
   * for pending.
   */
  private static void release(PowerManager.WakeLock wl, PendingResult pending) {
    try { if (wl.isHeld()) wl.release(); } catch (Exception e) {}
    if (pending != null) {
      try { pending.finish(); } catch (Exception e) {}
    }
  }
}
