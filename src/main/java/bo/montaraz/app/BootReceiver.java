package bo.montaraz.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

// Al encender el teléfono el SO olvida todas las alarmas: volver a programar.
// Además, si el usuario pidió abrir Montaraz al encender, lo abre: directo si puede
// pintar sobre otras apps (overlay concedido), o con una notificación de un toque si no.
public class BootReceiver extends BroadcastReceiver {
  public void onReceive(Context ctx, Intent intent) {
    // Runs for any action, before the boot check, and its failure doesn't stop the rest.
    try { AlarmScheduler.schedule(ctx); } catch (Exception e) {}
    if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

    SharedPreferences p = ctx.getSharedPreferences("arranque", Context.MODE_PRIVATE);
    String ruta = p.getString("ruta", "");
    // An empty or missing route means opening on boot is off.
    if (ruta == null || ruta.length() == 0) return;

    Intent open = new Intent(ctx, MainActivity.class)
        .putExtra("ruta", ruta)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // Overlay permission is what lets a receiver start an activity from the background; if the
    // start still throws, the notification below is used.
    if (Settings.canDrawOverlays(ctx)) {
      try { ctx.startActivity(open); return; } catch (Exception e) { /* cae a la notificación */ }
    }
    try {
      NotificationManager nm =
          (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      if (nm.getNotificationChannel("arranque") == null)
        nm.createNotificationChannel(new NotificationChannel("arranque",
            "Abrir al encender", NotificationManager.IMPORTANCE_HIGH));
      // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent, so the notification
      // carries the current route.
      PendingIntent pi = PendingIntent.getActivity(ctx, 7, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder b = new Notification.Builder(ctx, "arranque")
          .setSmallIcon(R.drawable.ic_stat)
          .setContentTitle("Velocímetro listo")
          .setContentText("Toca para abrirlo")
          .setContentIntent(pi)
          .setAutoCancel(true);
      nm.notify(4712, b.build());
    } catch (Exception e) {}
  }
}
