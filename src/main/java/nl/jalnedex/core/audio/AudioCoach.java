package nl.jalnedex.core.audio;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.IntervalBucket;

/**
 * Speaks workout updates in the chosen voice, when the audio coach is on in the settings. Each
 * announcement is a playlist of sound fragments (assets/audiocoaching/<actor>/<sound>.mp3) that
 * BackgroundMediaPlayer joins and plays; a higher priority interrupts a lower one.
 */
public class AudioCoach {
    private static final int PRIO_INFO = 1;
    private static final int PRIO_INTERVAL = 2;
    private static final int PRIO_DOEL = 3;

    private final BaseApplication mApp;
    private AudioCoachLocaleFormatter mFormatter;

    /**
     * Built in the Application's constructor, so nothing here may touch the context yet.
     */
    public AudioCoach(BaseApplication app) {
        mApp = app;
    }

    private AudioCoachLocaleFormatter formatter() {
        if (mFormatter == null)
            mFormatter = new AudioCoachLocaleFormatter(mApp);
        return mFormatter;
    }

    /**
     * Plays the voice's introduction, also with the coach off, so the voice can be tried out.
     */
    public void introductie(String actor) {
        play(new String[]{"audiocoaching/" + actor + "/introductie.mp3"}, PRIO_DOEL);
    }

    /**
     * A time split: the minutes passed, the distance so far and the speed over the last interval.
     */
    public void minuutDoorkomst(int minuten, float snelheid, IntervalBucket bucket) {
        List<String> playlist = new ArrayList<>();
        formatter().appendDuur(playlist, minuten * 60, false);
        appendAfstand(playlist, mApp.getRunData().getDistance() / 1000f);
        formatter().appendSnelheidInJuisteEenheid(playlist, snelheid);
        speak(playlist, PRIO_INTERVAL);
    }

    /**
     * A distance split: the kilometres (or miles) passed, the running time and the speed over the
     * last interval.
     */
    public void kilometerDoorkomst(float kilometers, float snelheid, IntervalBucket bucket) {
        List<String> playlist = new ArrayList<>();
        appendAfstand(playlist, kilometers);
        formatter().appendDuur(playlist, (int) mApp.getRunData().getRunningTime(), false);
        formatter().appendSnelheidInJuisteEenheid(playlist, snelheid);
        speak(playlist, PRIO_INTERVAL);
    }

    public void tussentijdDoorkomst(float kilometers, float snelheid, IntervalBucket bucket) {
        List<String> playlist = new ArrayList<>();
        formatter().appendSingle(playlist, "tussentijd");
        appendAfstand(playlist, kilometers);
        formatter().appendDuur(playlist, (int) mApp.getRunData().getRunningTime(), false);
        formatter().appendSnelheidInJuisteEenheid(playlist, snelheid);
        speak(playlist, PRIO_INTERVAL);
    }

    public void liveAanmoedigingOntvangen() {
        speakSingle("aanmoediging", PRIO_INFO);
    }

    public void liveAanmoedigingOntvangen(int soundId) {
        speakSingle("aanmoediging_" + soundId, PRIO_INFO);
    }

    public void liveAanmoedigingLikeOntvangen() {
        speakSingle("aanmoediging_like", PRIO_INFO);
    }

    public void liveAanmoedigingBerichtOntvangen() {
        speakSingle("aanmoediging_bericht", PRIO_INFO);
    }

    public void hardloopspelNieuweTegel() {
        speakSingle("hardloopspel_nieuwe_tegel", PRIO_INFO);
    }

    public void doelGehaald() {
        speakSingle("doel_gehaald", PRIO_DOEL);
    }

    /**
     * A new training-plan exercise: its number of the total, its duration, intensity and type.
     */
    public void startBezigheid(int duur, int intensiteit, int type, int nummer, int totaal, IntervalBucket vorige) {
        List<String> playlist = new ArrayList<>();
        formatter().appendSingle(playlist, "oefening");
        formatter().appendNumber(playlist, nummer);
        formatter().appendSingle(playlist, "van");
        formatter().appendNumber(playlist, totaal);
        formatter().appendDuur(playlist, duur, false);
        formatter().appendSingle(playlist, "intensiteit_" + intensiteit);
        formatter().appendSingle(playlist, "type_" + type);
        speak(playlist, PRIO_DOEL);
    }

    public void stopTraining() {
        speakSingle("training_voltooid", PRIO_DOEL);
    }

    private void appendAfstand(List<String> playlist, float kilometers) {
        float afstand = mApp.getSettings().speedUnitIsMetric() ? kilometers : kilometers / 1.609344f;
        formatter().appendNumberMetKomma(playlist, afstand);
        formatter().appendDistanceUnit(playlist, afstand);
    }

    private void speakSingle(String sound, int priority) {
        List<String> playlist = new ArrayList<>();
        formatter().appendSingle(playlist, sound);
        speak(playlist, priority);
    }

    private void speak(List<String> playlist, int priority) {
        if (mApp.getSettings().enableAudioCoach())
            play(playlist.toArray(new String[playlist.size()]), priority);
    }

    private void play(String[] sounds, int priority) {
        BackgroundMediaPlayer.playInBackground(mApp, mApp, sounds, priority);
    }
}
