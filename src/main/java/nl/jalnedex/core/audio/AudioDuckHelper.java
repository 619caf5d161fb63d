package nl.jalnedex.core.audio;

import android.media.AudioManager;

/**
 * Asks other apps to lower their sound while the coach speaks, and gives the focus back after.
 */
public class AudioDuckHelper {
    private static final AudioManager.OnAudioFocusChangeListener sListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    private AudioDuckHelper() {
    }

    public static void duck(AudioManager audioManager, int streamType) {
        audioManager.requestAudioFocus(sListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    public static void unduck(AudioManager audioManager) {
        audioManager.abandonAudioFocus(sListener);
    }
}
