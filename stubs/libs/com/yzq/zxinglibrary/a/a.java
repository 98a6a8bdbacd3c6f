// Stand-in for zxinglibrary's beep manager (com.yzq.zxinglibrary.a.a): a short beep and a short
// vibration, as a scanner gives on a hit.
package com.yzq.zxinglibrary.a;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * The beep plays only while the ringer is normal. a() prepares the tone (call it when the screen
 * resumes), close() releases it (when it pauses), b() beeps and vibrates as set.
 */
public class a {

    private static final int DURATION_MS = 200;

    private final Activity activity;
    private boolean playBeep;
    private boolean vibrate;
    private ToneGenerator tone;

    public a(Activity activity) {
        this.activity = activity;
    }

    /** Sets whether b() beeps. */
    public void a(boolean playBeep) {
        this.playBeep = playBeep;
    }

    /** Sets whether b() vibrates. */
    public void b(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /** Prepares the tone when beeping is on and the ringer is normal, else releases it. */
    public synchronized void a() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (playBeep && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            if (tone == null) {
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            }
        } else {
            close();
        }
    }

    /** Beeps (once a() prepared the tone) and vibrates, each as set. */
    public synchronized void b() {
        if (playBeep && tone != null) {
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, DURATION_MS);
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(DURATION_MS);
        }
    }

    /** Releases the tone; a() prepares it again. */
    public synchronized void close() {
        if (tone != null) {
            tone.release();
            tone = null;
        }
    }
}
