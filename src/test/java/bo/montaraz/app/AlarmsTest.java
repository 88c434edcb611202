/*
 * Robolectric tests of alarm scheduling and ringing, driven through the Bridge of a launched
 * activity. alarms() supplies the input JSON. ring() plays the system's part by re-broadcasting
 * the intent saved in a scheduled PendingIntent, and Harness.broadcast hands it to the receivers
 * declared in the manifest. Each test then reads what the shadows recorded: scheduled alarms,
 * posted notifications, the latest wake lock and the latest TextToSpeech. A test must fire the
 * alarm or broadcast before it reads notifications. ttsReady must run only after the code under
 * test has created its TextToSpeech.
 */
package bo.montaraz.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The shadows of these system services record the scheduled alarms and posted notifications that
   * the tests assert on.
   */
  private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
  private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  /**
   * Times are relative to now: id 1 is a minute ahead, id 2 a second in the past, and id 3 two
   * minutes ahead. So only ids 1 and 3 should be scheduled.
   */
  private static String alarms() {
    long now = System.currentTimeMillis();
    return "[{\"id\":1,\"at\":" + (now + 60000) + ",\"mode\":\"alarma\",\"title\":\"Pique\",\"text\":\"Buena hora\"},"
        + "{\"id\":2,\"at\":" + (now - 1000) + ",\"mode\":\"vibra\"},"
        + "{\"id\":3,\"at\":" + (now + 120000) + ",\"mode\":\"voz\",\"say\":\"Hora de pesca\"}]";
  }

  private List<ScheduledAlarm> scheduled() {
    return shadowOf(am).getScheduledAlarms();
  }

  /** The alarm's time comes: the system sends its broadcast. */
  private void ring(int id) throws Exception {
    // Matches on the "id" extra with a default of 0, so an intent without it never matches a
    // positive id. Every matching alarm is broadcast.
    for (ScheduledAlarm s : scheduled()) {
      Intent i = shadowOf(s.operation).getSavedIntent();
      if (i.getIntExtra("id", 0) == id) Harness.broadcast(i);
    }
  }

  /**
   * Reports a successful init on the most recently created TextToSpeech. Called too early, it
   * would act on an older instance or on none.
   */
  private static TextToSpeech ttsReady() {
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    return tts;
  }

  @Test
  public void setAlarmsSchedulesTheFutureOnes() {
    Bridge b = Harness.bridge(Harness.start());
    // The return value counts the future alarms: 2 of the 3, with the past one skipped.
    assertEquals(2, b.setAlarms(alarms()));
    assertEquals(2, scheduled().size());
    // Unparseable JSON gives -1. An empty array gives 0 and clears the two alarms scheduled above.
    assertEquals(-1, b.setAlarms("{no"));
    assertEquals(0, b.setAlarms("[]"));
    assertTrue(scheduled().isEmpty());
  }

  @Test
  public void alarmModeNotifiesInsistentlyUntilDetener() throws Exception {
    Harness.bridge(Harness.start()).setAlarms(alarms());
    ring(1);
    // The notification id equals the alarm id.
    Notification n = shadowOf(nm).getNotification(1);
    assertEquals(AlarmScheduler.CH_ALARMA, n.getChannelId());
    assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
    assertEquals("Detener", n.actions[0].title);
    // A second notification, on the silent channel, is posted alongside. The Detener action leaves
    // it in place (see 195).
    assertEquals(AlarmScheduler.CH_SILENCIO, shadowOf(nm).getNotification(1000001).getChannelId());
    // Alarm mode leaves no wake lock held; voice mode below holds one.
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    // Tapping Detener is simulated by broadcasting the action's saved intent, which removes
    // notification 1 only.
    Harness.broadcast(shadowOf(n.actions[0].actionIntent).getSavedIntent());
    assertNull(shadowOf(nm).getNotification(1));
    assertNotNull(shadowOf(nm).getNotification(1000001));
  }

  @Test
  public void voiceModeSpeaksThenReleasesTheWakeLock() throws Exception {
    // A Spanish (US) voice must be available for the voice alarm to speak.
    ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "US"));
    Harness.bridge(Harness.start()).setAlarms(alarms());
    ring(3);
    assertEquals(AlarmScheduler.CH_VOZ, shadowOf(nm).getNotification(3).getChannelId());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    TextToSpeech tts = ttsReady();
    // The spoken text is checked only after the main looper has advanced 1300 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
    assertEquals("Hora de pesca", shadowOf(tts).getLastSpokenText());
    // Finishing the utterance and idling the looper is what releases the wake lock.
    shadowOf(tts).getUtteranceProgressListener().onDone("montaraz");
    Harness.idle();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void testAlarmFiresTheSameWay() {
    // testAlarm fires without going through AlarmManager, so no ring() is needed before the
    // notification is read.
    Harness.bridge(Harness.start()).testAlarm("vibra", "");
    Harness.idle();
    assertEquals(AlarmScheduler.CH_VIBRA, shadowOf(nm).getNotification(999001).getChannelId());
  }

  @Test
  public void speakAnswersOkWithSpanishAndSinVozWithout() throws Exception {
    MainActivity a = Harness.start();
    Bridge b = Harness.bridge(a);
    // No Spanish locale is registered yet, so the answer is false with "sin_voz".
    b.speak("h1", "Hola");
    Harness.idle();
    ttsReady();
    assertEquals("[\"h1\",false,\"sin_voz\"]", Harness.answer(a, "h1").toString());

    // Registering plain "es" is enough. The true/"ok" answer arrives only after onDone.
    ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
    b.speak("h2", "Hola");
    Harness.idle();
    TextToSpeech tts = ttsReady();
    Harness.idle();
    assertEquals("Hola", shadowOf(tts).getLastSpokenText());
    shadowOf(tts).getUtteranceProgressListener().onDone("montaraz");
    assertEquals("[\"h2\",true,\"ok\"]", Harness.answer(a, "h2").toString());
  }

  @Test
  public void bootReschedulesAndOpensTheSavedRoute() throws Exception {
    Bridge b = Harness.bridge(Harness.start());
    b.setAlarms(alarms());
    b.setBootOpen("agenda");
    // All alarms are cancelled, so the boot broadcast must reschedule both from saved data.
    for (ScheduledAlarm s : scheduled()) am.cancel(s.operation);
    assertTrue(scheduled().isEmpty());

    // Without overlay permission, boot starts no activity. It posts a notification whose content
    // intent carries the saved route instead.
    ShadowSettings.setCanDrawOverlays(false);
    Harness.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals(2, scheduled().size());
    assertNull(shadowOf(app).getNextStartedActivity());
    Notification n = shadowOf(nm).getNotification(4712);
    assertEquals("agenda", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("ruta"));

    // With the permission, boot starts MainActivity directly with the route in "ruta".
    ShadowSettings.setCanDrawOverlays(true);
    Harness.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    Intent open = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("agenda", open.getStringExtra("ruta"));

    // An empty route turns off opening anything at boot.
    b.setBootOpen("");
    Harness.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
