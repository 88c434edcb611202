/*
 * Speaks one text through the system text-to-speech engine and reports through Done whether it was
 * actually spoken. Each say call builds its own Speaker; start creates the engine, and a
 * successful init schedules speak after delayMs, while a separate watchdog calls finish(false)
 * after timeoutMs. finish runs on the main thread, and the finished flag lets only its first call
 * stop and shut down the engine and invoke the callback.
 */
package bo.montaraz.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

/**
 * Locución con el TTS del sistema en español.
 * Si no hay motor, no hay idioma español o no termina dentro del timeout → done(false).
 */
final class Speaker {

    /**
     * spoken is true only when the utterance listener reports onDone.
     */
    interface Done { void done(boolean spoken); }

    private final Handler main = new Handler(Looper.getMainLooper());
    private TextToSpeech tts;
    private boolean finished;

    /** Encapsula start() como API de una línea. */
    static void say(Context ctx, final String text, long delayMs, long timeoutMs, Done cb) {
        new Speaker().start(ctx.getApplicationContext(), text, delayMs, timeoutMs, cb);
    }

    private void start(final Context ctx, final String text, final long delayMs,
                       final long timeoutMs, final Done cb) {
        try {
            tts = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    if (status != TextToSpeech.SUCCESS) { finish(cb, false); return; }
                    // espera antes de hablar; si no termina, el watchdog cierra con done(false)
                    main.postDelayed(new Runnable() { public void run() { speak(text, cb); } }, delayMs);
                }
            });
        } catch (Exception e) { finish(cb, false); return; }
        // The watchdog counts from start, so timeoutMs has to cover engine init, delayMs and the
        // full utterance, or done(false) arrives first and the engine is shut down mid-speech.
        main.postDelayed(new Runnable() { public void run() { finish(cb, false); } }, timeoutMs);
    }

    private void speak(String text, final Done cb) {
        // The watchdog or an init failure may already have closed the engine.
        if (finished) return;
        try {
            // preferir español neutro si el motor lo trae; si no, español genérico; si no, no hablar
            Locale[] pref = {
                    new Locale("es", "US"), new Locale("es", "MX"),
                    new Locale("es", "ES"), new Locale("es")};
            boolean ok = false;
            for (Locale l : pref) {
                // Any result of LANG_AVAILABLE or higher counts as support, and the first locale
                // in the list that passes is used.
                if (tts.isLanguageAvailable(l) >= TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(l);
                    ok = true;
                    break;
                }
            }
            if (!ok) { finish(cb, false); return; }
            tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            tts.setSpeechRate(0.95f);               // algo pausado
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                public void onStart(String id) {}
                public void onDone(String id) { finish(cb, true); }
                public void onError(String id) { finish(cb, false); }
            });
            // QUEUE_FLUSH drops anything already queued; a failed call ends right away instead of
            // waiting for the watchdog.
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), "montaraz") != TextToSpeech.SUCCESS)
                finish(cb, false);
        } catch (Exception e) { finish(cb, false); }
    }

    private void finish(final Done cb, final boolean spoken) {
        // Posting to the main thread means the finished check and set happen on one thread,
        // whether the call comes from the watchdog, init or a progress listener.
        main.post(new Runnable() { public void run() {
            if (finished) return;
            finished = true;
            try {
                if (tts != null) { tts.stop(); tts.shutdown(); }
            } catch (Exception ignored) {}
            if (cb != null) cb.done(spoken);
        }});
    }
}
