/*
 * Plays a list of audio-coach clips as one combined file on a single shared MediaPlayer, ducking
 * other audio meanwhile. playInBackground checks static priority and timing state, then starts a
 * thread that, under the class lock, takes the singleton from getInstance, which first releases
 * whatever it was playing, and calls play. play combines the clips with Mp3Combiner, prepares the
 * player, ducks audio and routes output; completion leads to stopPlaying, which frees the player,
 * restores routing and deletes the combined file. isPlaying, lastStartTime and currentPriority are
 * static and shared by all callers.
 */
package nl.jalnedex.core.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.app.DefaultExceptionHandler;

public class BackgroundMediaPlayer
{
    private static BackgroundMediaPlayer _instance = null;
    private static boolean isPlaying = false;
    private static Calendar lastStartTime = null;
    private static int currentPriority = 0;

    private MediaPlayer player;
    private FileInputStream fileStream;
    private Context context;
    private String fileName;
    private AudioManager audioManager;

    // headset and speaker both use the music stream
    public final static int STREAM_TYPE_HEADSET = 3;
    public final static int STREAM_TYPE_SPEAKER = 3;

    /**
     * Each call releases the instance's current player and stream, so fetching the singleton also
     * stops what it is playing; the AudioManager comes from the first owner only.
     */
    public static synchronized BackgroundMediaPlayer getInstance(final Context owner)
    {
        if (_instance != null)
        {
            _instance.release();
        }
        else
        {
            _instance = new BackgroundMediaPlayer();
            _instance.audioManager = (AudioManager) owner.getSystemService(Context.AUDIO_SERVICE);
        }

        return _instance;
    }

    /**
     * Clears the gating state so the next playInBackground call plays regardless of priority; it
     * does not stop a running player.
     */
    public static void resetState()
    {
        isPlaying = false;
        lastStartTime = null;
        currentPriority = 0;
    }

    /**
     * Plays the sounds on a background thread.
     *
     * @param app      application used for the thread's exception handler
     * @param context  context used to combine and play the sounds
     * @param sounds   sounds to combine and play
     * @param priority sounds are skipped while a sound with a higher priority is playing,
     *                 unless the last sound started more than 50 seconds ago
     **/
    public static void playInBackground(final BaseApplication app, final Context context, final String[] sounds, final int priority)
    {
        boolean isStopped = !isPlaying;
        boolean isPrioOk = priority >= currentPriority;
        boolean stoppedLongTimeAgo;

        Calendar thresholdTime = Calendar.getInstance();
        thresholdTime.add(Calendar.SECOND, -50);

        // check if we have not started a sound in a long time
        if (lastStartTime == null || lastStartTime.before(thresholdTime))
            stoppedLongTimeAgo = true;
        else
            stoppedLongTimeAgo = false;

        // Example: with a priority 2 sound started 10 s ago and still playing, priority 1 is
        // skipped, while priority 2 or 3 plays and interrupts it; priority 1 also plays once that
        // start is over 50 s old.
        if (isStopped || isPrioOk || stoppedLongTimeAgo)
        {
            // Updated on the caller's thread before the player starts, so a second call arriving
            // meanwhile is judged against this priority.
            currentPriority = priority;
            lastStartTime = Calendar.getInstance();

            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    this.setUncaughtExceptionHandler(DefaultExceptionHandler.getInstance(app));

                    try
                    {
                        // The class lock serialises playback threads and the completion callback,
                        // so only one thread at a time swaps or tears down the shared player.
                        synchronized (BackgroundMediaPlayer.class)
                        {
                            getInstance(context).play(context, sounds);
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.e("Audiocoach", ex.getMessage(), ex);
                    }
                }
            };
            thread.start();
        }
        else
        {
            Log.i("Audiocoach", "Prio " + priority + " is lower than current " + currentPriority + ", so skipping.");
        }
    }

    public static boolean isStopped()
    {
        return !(_instance != null && isPlaying);
    }

    private int getStreamType()
    {
        isHeadSetAttached();
        return STREAM_TYPE_HEADSET;
    }

    private boolean isHeadSetAttached()
    {
        // Needs context, which play sets first; calling this before play has run would fail on a
        // null context.
        final BaseApplication app = (BaseApplication) context.getApplicationContext();
        return app.isHeadsetPluggedIn();
    }

    private void duckSound()
    {
        AudioDuckHelper.duck(audioManager, getStreamType());
    }

    private void unduckSound()
    {
        AudioDuckHelper.unduck(audioManager);
    }

    public void play(Context context, String[] sounds)
    {
        this.context = context;
        fileName = Mp3Combiner.combine(context, sounds);

        // A null name means no combined file was made, so nothing plays and no audio state is
        // changed.
        if (fileName == null)
        {
            return;
        }

        prepareMediaPlayer();

        duckSound();

        // Output goes to the headset when one is plugged in, otherwise to the speakerphone;
        // stopPlaying switches the speakerphone off again.
        if (isHeadSetAttached())
        {
            audioManager.setSpeakerphoneOn(false);
        }
        else
        {
            audioManager.setSpeakerphoneOn(true);
        }

        try
        {
            // Set before start so isStopped and the gating see the sound as playing; any exception
            // here undoes ducking, routing and the temp file through stopPlaying.
            isPlaying = true;
            playCurrent();
        }
        catch (Exception e)
        {
            stopPlaying();
        }
    }

    private void stopPlaying()
    {
        isPlaying = false;
        release();
        unduckSound();

        if (isHeadSetAttached())
        {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        audioManager.setSpeakerphoneOn(false);

        if (fileName != null)
            Mp3Combiner.clearTempFile(context, fileName);
    }

    private void prepareMediaPlayer()
    {
        player = new MediaPlayer();
        final File file = new File(fileName);

        // When the file is missing the player is left without a data source, and errors while
        // preparing are only logged, so playCurrent still runs.
        if (!file.exists())
        {
            Log.i("Audiocoach", "Combined sound file NOT FOUND");
        }
        else
        {
            try
            {
                final boolean isHeadset = isHeadSetAttached();
                Log.i("Audiocoach", "Headset: " + isHeadset);

                fileStream = new FileInputStream(file);
                player.setDataSource(fileStream.getFD());
                player.setAudioStreamType(getStreamType());
                player.setVolume(audioManager.getStreamMaxVolume(getStreamType()), audioManager.getStreamMaxVolume(getStreamType()));
                player.prepare();
            }
            catch (IllegalArgumentException e)
            {
                Log.e("Audiocoach", e.getMessage(), e);
            }
            catch (IllegalStateException e)
            {
                Log.e("Audiocoach", e.getMessage(), e);
            }
            catch (IOException e)
            {
                Log.e("Audiocoach", e.getMessage(), e);
            }
            catch (Exception e)
            {
                Log.e("Audiocoach", e.getMessage(), e);
            }
        }
    }

    private void playCurrent()
    {
        if (player == null)
        {
            Log.w("Audiocoach", "Mediaplayer niet gevonden!");
            return;
        }

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer player)
            {
                synchronized (BackgroundMediaPlayer.class)
                {
                    // The listener's parameter shadows the field; comparing them ignores
                    // completions from a player already replaced by newer playback, which must
                    // keep running.
                    if (player == BackgroundMediaPlayer.this.player)
                    {
                        stopPlaying();
                    }
                }
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                Log.e("Audiocoach", "Error in MediaPlayer: (" + what + ") with extra (" + extra + ")");
                // Returning false makes MediaPlayer call the completion listener next, so an error
                // also ends in stopPlaying when the player is current.
                return false;
            }
        });

        Log.i("Audiocoach", "Playing sound with prio " + currentPriority + ".");
        player.start();
    }

    /**
     * Stops and frees the player and closes the stream but leaves ducking, speakerphone and the
     * temp file untouched; only stopPlaying restores those.
     */
    public void release()
    {
        releaseMediaPlayer();
        releaseFileStream();

        isPlaying = false;
    }

    private void releaseFileStream()
    {
        if (fileStream != null)
        {
            try
            {
                fileStream.close();
            }
            catch (IOException e)
            {
                Log.e("Audiocoach", e.getMessage(), e);
            }

            fileStream = null;
        }
    }

    private void releaseMediaPlayer()
    {
        // Errors from reset or release are swallowed so the field is still cleared.
        if (player != null)
        {
            if (player.isPlaying())
            {
                player.stop();
            }

            releaseFileStream();

            try
            {
                player.reset();
                player.release();
            }
            catch (Throwable e)
            {
            }

            player = null;
        }
    }

    private void resetMediaPlayer(MediaPlayer player)
    {
        if (player != null)
        {
            if (player.isPlaying())
            {
                player.stop();
            }

            player.reset();
        }
    }
}
