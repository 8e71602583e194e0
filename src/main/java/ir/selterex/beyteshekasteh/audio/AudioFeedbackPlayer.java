/*
 * Plays short sound effects for game events through one MediaPlayer at a time, and only while the
 * audio-feedback setting in AppSettingsManager is on. Each public play method maps an event to a
 * raw resource and hands it to play(), which first stops and releases any clip still sounding.
 * Correct, wrong and new-poem events rotate through five clips each. The rotation position is
 * saved in settings, so it carries across instances and restarts.
 */
package ir.selterex.beyteshekasteh.audio;

import android.content.Context;
import android.media.MediaPlayer;

import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.utility.AppSettingsManager;
import ir.selterex.beyteshekasteh.utility.MyApplication;

public class AudioFeedbackPlayer {
    private final Context context;
    private final AppSettingsManager appSettingsManager;
    /**
     * The only live player. It is null when nothing is loaded, either after stop() or once a clip
     * finishes and its completion listener has released it.
     */
    private MediaPlayer currentPlayer;

    /**
     * Positions into the three sound arrays. Every advance is taken modulo the array length, so
     * each index stays in 0..4 as long as the saved starting value does.
     */
    private int correctIndex = 0;
    private int wrongIndex = 0;
    private int newPoemIndex = 0;


    private final int[] correctSounds = {R.raw.correct1, R.raw.correct2, R.raw.correct3, R.raw.correct4, R.raw.correct5};
    private final int[] wrongSounds = {R.raw.wrong1, R.raw.wrong2, R.raw.wrong3, R.raw.wrong4, R.raw.wrong5};
    private final int[] newVerseSounds = {R.raw.new_poem1, R.raw.new_poem2, R.raw.new_poem3, R.raw.new_poem4, R.raw.new_poem5};

    public AudioFeedbackPlayer(Context context) {
        // The application context is cast to MyApplication, so the app's Application class must be
        // MyApplication or construction throws.
        this.context = context.getApplicationContext();
        this.appSettingsManager = ((MyApplication) this.context).getSettingsManager();
        // بارگذاری ایندکس‌های ذخیره شده
        this.correctIndex = appSettingsManager.getCorrectSoundIndex();
        this.wrongIndex = appSettingsManager.getWrongSoundIndex();
        this.newPoemIndex = appSettingsManager.getNewPoemSoundIndex();
        
    }

    private boolean isAudioEnabled() {
        return this.appSettingsManager.getAudioFeedbackStatus();
    }

    private void play(int resId) {
        if (!isAudioEnabled()) {
            return;
        }
        // Stopping first makes a new clip cut off the previous one rather than overlap it.
        stop();
        currentPlayer = MediaPlayer.create(context, resId);
        // MediaPlayer.create returns null when the resource cannot be prepared; then nothing plays
        // and currentPlayer stays null.
        if (currentPlayer != null) {
            currentPlayer.setOnCompletionListener(mp -> {
                mp.release();
                currentPlayer = null;
            });
            currentPlayer.start();
        }
    }

    public void pause() {
        if (currentPlayer != null && currentPlayer.isPlaying()) {
            currentPlayer.pause();
        }
    }

    public void resume() {
        // A finished or stopped clip has already been released and nulled, so resume only restarts
        // a paused one.
        if (currentPlayer != null) {
            currentPlayer.start();
        }
    }

    public void stop() {
        if (currentPlayer != null) {
            if (currentPlayer.isPlaying()) {
                currentPlayer.stop();
            }
            currentPlayer.release();
            currentPlayer = null;
        }
    }

    public void playError() {
        play(R.raw.error_sound);
    }

    public void playStartMach() {
        play(R.raw.correct1);
    }

    public void playPurchaseSuccess() {
        play(R.raw.purchase_success);
    }

    public void playCorrectAnswer() {
        // Plays the clip at the current index, then advances and saves the index: index 4 plays
        // correct5 and wraps to 0.
        play(correctSounds[correctIndex]);
        correctIndex = (correctIndex + 1) % correctSounds.length;
        appSettingsManager.setCorrectSoundIndex(correctIndex); // ذخیره ایندکس جدید
    }

    public void playWrongAnswer() {
        play(wrongSounds[wrongIndex]);
        wrongIndex = (wrongIndex + 1) % wrongSounds.length;
        appSettingsManager.setWrongSoundIndex(wrongIndex); // ذخیره ایندکس جدید
    }

    public void playLevelUp() {
        play(R.raw.violin_win1);
    }

    public void playLevelDown() {
        play(R.raw.violin_lose1);
    }

    public void playFail() {
        play(R.raw.fail1);
    }

    public void playNoLifeLeft() {
        play(R.raw.soft_error);
    }

    public void playTickTock() {
        play(R.raw.ticking_2);
    }

    public void playTimerTicking() {
        play(R.raw.timer_ticking);
    }

    /**
     * Spin reuses the level-up clip.
     */
    public void playSpin() {
        playLevelUp();
    }

    public void playNewPoem() {
        play(newVerseSounds[newPoemIndex]);
        newPoemIndex = (newPoemIndex + 1) % newVerseSounds.length;
        appSettingsManager.setNewPoemSoundIndex(newPoemIndex); // ذخیره ایندکس جدید
    }
}
