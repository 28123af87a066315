/*
 * A single shared object drives one Android MediaPlayer for the Unity activity, playing a
 * StreamingAssets file or a URL with optional start delay, fade-in, a timed stop with fade-out,
 * and pausing around phone calls. A play call goes through playInner, which may delay on the main
 * Looper, and then SetMediaPlayer, which loads the source, prepares it and may start a Timer. When
 * the Timer fires, startFadeOut or finishTimer stops playback and takes the next entry from
 * playerQueue, refilling it from nextQueue while repeat allows. timerTime, startTime, pauseTime
 * and runTimeAfterPause carry the remaining time across pause and resume. setDataPathType must be
 * called before a path is played.
 */
package com.bralazo.audio.player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.VolumeShaper;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NativeAudioPlayer {

    /**
     * Created on the first instance() call and returned by every later call.
     */
    private static NativeAudioPlayer _instance;

    private static final String TAG = "NativeAudioPlayer";
    private final String STREAMING_ASSETS = "StreamingAssets";
    private final String URL = "URL";
    /**
     * Playback position in ms, saved by pauseInner and sought back to by resumeHandler.
     */
    private int currentPos;
    private MediaPlayer player;
    private MediaPlayer nextPlayer;
    private String audioFile;
    private String audioURL;
    private String dataPathType;
    private String onTimerFinishedFileName;
    private boolean loop;
    private float onTimerFinishedTimerTime;
    private float volume;
    /**
     * Remaining time of the current entry in ms. Zero or less means the entry has no timer, and it
     * can go negative after resumeInner.
     */
    private int timerTime;
    /**
     * delay and fade hold milliseconds, converted from seconds by their setters.
     */
    private int delay;
    private int fade;
    private boolean onTimerFinished = false;
    private boolean isDelaying;
    private boolean isLoading;
    private boolean isFading;
    /**
     * Number of further rounds in which nextQueue is copied into playerQueue once playerQueue is
     * empty.
     */
    private int repeat;

    /**
     * At most one pending Timer; startTimer cancels the old one before it schedules a new one.
     */
    private Timer timer;
    private MyPhoneStateListener phoneListener;
    private MyTelephonyCallback telephonyCallback;

    private NativeAudioPlayer() {
    }

    public static NativeAudioPlayer instance() {
        Log.d(TAG, ">>Creating instance...<<");
        if (_instance == null) {
            _instance = new NativeAudioPlayer();
        }
        return _instance;
    }

    /**
     * Applies loop and volume, adds a linear 0-to-1 fade-in on API 26+ when fade is set, then
     * clears isLoading and starts playback.
     */
    private final MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            try {
                Log.d(TAG, ">>Starting Android Media Player...<<");
                player.setLooping(loop);
                player.setVolume(volume, volume);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (fade != 0) {
                        long duration = fade;
                        // The ramp lasts at least one second, so fade 300 ms gives a 1000 ms
                        // fade-in.
                        if (duration < 1000)
                            duration = 1000;
                        VolumeShaper.Configuration curve = new VolumeShaper.Configuration.Builder()
                                .setDuration(duration)
                                .setCurve(new float[]{0f, 1f}, new float[]{0f, 1f})
                                .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                                .build();
                        VolumeShaper volumeShaper = player.createVolumeShaper(curve);
                        volumeShaper.apply(VolumeShaper.Operation.PLAY);
                    }
                }
                isLoading = false;
                player.start();
            } catch (Exception e) {
                Log.e("Play", "Start", e);
            }
        }
    };

    /**
     * Once nextPlayer is prepared, it is chained to play straight after player, and the completion
     * handler is installed to rotate them.
     */
    private final MediaPlayer.OnPreparedListener onPreparedListenerNext = mp -> {
        nextPlayer.setVolume(volume, volume);
        player.setNextMediaPlayer(nextPlayer);
        player.setOnCompletionListener(this.onCompletionListener);
    };

    /**
     * The finished player mp is swapped out for nextPlayer, a fresh next player is prepared from
     * the same source, and mp is then released.
     */
    private final MediaPlayer.OnCompletionListener onCompletionListener = mp -> {
        player = nextPlayer;
        setNextMediaPlayer();
        mp.stop();
        mp.reset();
        mp.release();
    };

    private void cancelTimer() {
        if (timer != null) {
            try {
                timer.cancel();
                timer.purge();
                timer = null;
            } catch (Exception e) {
                Log.e("Play", "CancelTimer", e);
            }
        }
    }

    /**
     * Time in ms at which startTimer last scheduled the timer.
     */
    private long startTime = 0;

    /**
     * Non-zero only after a manual pause() and until the next resume or timed SetMediaPlayer; the
     * call handlers treat it as a manual pause.
     */
    private long runTimeAfterPause = 0;

    /**
     * Time at which pauseInner cancelled a running timer, used by resumeInner to work out the
     * elapsed time.
     */
    private long pauseTime = 0;

    /**
     * Entries from playOnTimerFinished, polled by finishTimer on the Timer thread. Values are
     * times in seconds.
     */
    private final Queue<KeyValueObject<String, Float>> playerQueue = new ConcurrentLinkedQueue<>();
    /**
     * Repeat list, copied whole into playerQueue for each remaining repeat round.
     */
    private final List<KeyValueObject<String, Float>> nextQueue = new ArrayList<>();

    /**
     * Runs when the current entry's time is up. A non-negative timerTime plays the next entry with
     * its own full time. A negative one is an overrun carried over from resumeInner and is used up
     * by skipping entries. For example, -5000 with entries of 3 s and 10 s goes -2000, then 8000,
     * so the second entry plays for 8.0 s.
     */
    private void finishTimer() {
        stopInner();
        KeyValueObject<String, Float> next = playerQueue.poll();
        if (next != null) {
            if (timerTime >= 0) {
                playInner(next.getKey(), next.getValue());
                return;
            } else {
                // Skip queued entries whose time has already run out
                timerTime += next.getValue() * 1000;
                while (timerTime < 0) {
                    next = playerQueue.poll();
                    if (null == next)
                        break;
                    timerTime += next.getValue() * 1000;
                }
                if (next != null) {
                    playInner(next.getKey(), timerTime / 1000f);
                    return;
                }
            }
        }

        // The post-decrement runs on every check, so repeat 2 gives two refills. Each refill
        // recurses so that the first repeated entry starts at once.
        if (repeat-- > 0 && nextQueue.size() > 0) {
            playerQueue.addAll(nextQueue);
            finishTimer();
        }
    }

    /**
     * Registers a call-state listener on the UI thread, using TelephonyCallback on API 31+ and
     * PhoneStateListener below. The null checks keep repeated calls from registering twice, and
     * any failure is only logged.
     */
    public void init() {
        Log.d(TAG, ">>Initiating...<<，VERSION：" + Build.VERSION.SDK_INT);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // From API 31 the call state comes through a TelephonyCallback.
                        if (telephonyCallback == null) {
                            telephonyCallback = new MyTelephonyCallback();
                            telephonyManager.registerTelephonyCallback(UnityPlayer.currentActivity.getMainExecutor(), telephonyCallback);
                        }
                    } else if (phoneListener == null) {
                        Log.d(TAG, ">>MyPhoneStateListener initiating...<<");
                        phoneListener = new MyPhoneStateListener();
                        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                    } else {
                        Log.d(TAG, ">>MyPhoneStateListener has initiated...<<");
                    }
                } catch (Throwable ex) {
                    Log.e(TAG, ">>Init Error...<<", ex);
                }
            }
        });
    }

    /**
     * Unregisters whichever call-state listener init registered, on the UI thread.
     */
    public void unload() {
        Log.d(TAG, ">>unload...<<");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
                if (phoneListener != null) {
                    telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                    phoneListener = null;
                }
                if (telephonyCallback != null) {
                    telephonyManager.unregisterTelephonyCallback(telephonyCallback);
                    telephonyCallback = null;
                }
            }
        });
    }

    /**
     * time is in seconds, so 2.5 sets timerTime to 2500 ms. A null, empty or "null" path loads
     * nothing, yet a positive time still starts the timer, so a queue moves on after that much
     * silence.
     */
    public void SetMediaPlayer(String filePath, float time) {
        isDelaying = false;
        isLoading = true;

        timerTime = (int) (time * 1000);
        if (isPlaying())
            stopInner();

        Log.d(TAG, ">>Media File " + filePath);
        // An unknown dataPathType logs and returns before anything is loaded or timed.
        if (filePath != null && !"".equals(filePath) && !"null".equals(filePath)) {
            if (dataPathType.equals(STREAMING_ASSETS))
                audioFile = filePath;
            else if (dataPathType.equals(URL))
                audioURL = filePath;
            else {
                Log.e(TAG, "dataPathType is not set");
                return;
            }

            // stopInner nulls player, so a new one is made after a stop; otherwise the existing
            // one is reset for reuse.
            if (player == null)
                player = new MediaPlayer();
            else
                player.reset();

            setAudioSource(player);

            Log.d(TAG, ">>Preparing Android Media Player...<<");
            try {
                player.setOnPreparedListener(onPreparedListener);
                player.prepare();
            } catch (Exception e) {
                isLoading = false;
                Log.e("Play", "prepare", e);
            }
        }
        // A timed entry clears runTimeAfterPause so that the call handlers no longer see a manual
        // pause.
        if (timerTime > 0) {
            startTimer();
            runTimeAfterPause = 0;
        }
    }

    /**
     * Asset files are read through a descriptor with offset and length, and try-with-resources
     * closes it after setDataSource. A failure is only logged.
     */
    private void setAudioSource(MediaPlayer mp) {
        try {
            if (dataPathType.equals(STREAMING_ASSETS)) {
                try (AssetFileDescriptor afd = UnityPlayer.currentActivity.getAssets().openFd(audioFile)) {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else if (dataPathType.equals(URL)) {
                mp.setDataSource(audioURL);
            }
        } catch (Exception e) {
            Log.e(TAG, ">>This audio file couldn't be loaded<<", e);
        }
    }

    /**
     * The next player uses the same stored path or URL, so the chain repeats the current source.
     */
    private void setNextMediaPlayer() {
        nextPlayer = new MediaPlayer();
        setAudioSource(nextPlayer);

        try {
            nextPlayer.setOnPreparedListener(onPreparedListenerNext);
            nextPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isDelaying() {
        return isDelaying;
    }

    public boolean isFading() {
        return isFading;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Returns false when player is null or when the query throws.
     */
    public boolean isPlaying() {
        boolean isPlaying = false;
        try {
            if (player != null && player.isPlaying())
                isPlaying = true;
        } catch (Exception e) {
            Log.e("Play", "isPlaying", e);
        }
        return isPlaying;
    }

    /**
     * Saves the position and pauses only when something is playing.
     */
    private void pauseInner() {
        try {
            if (isPlaying()) {
                currentPos = player.getCurrentPosition();
                player.pause();
            }
        } catch (Exception e) {
            Log.e("Play", "Pause", e);
        } finally {
            // The moment a running timer stops is kept for resumeInner. The timer is cancelled even
            // if nothing was playing, so the time cannot run out during a call.
            if (timer != null)
                pauseTime = System.currentTimeMillis();
            cancelTimer();
        }
    }

    /**
     * Example: a 60000 ms timer paused 20000 ms after it started stores 20000.
     */
    public void pause() {
        // Stores the elapsed time since the timer started. resume(0) subtracts it from a timed
        // entry's timerTime.
        runTimeAfterPause = System.currentTimeMillis() - startTime;
        pauseInner();
    }

    /**
     * Adds an entry to the repeat list; timer is in seconds.
     */
    public void appendRepeatData(String filename, float timer) {
        nextQueue.add(new KeyValueObject<>(filename, timer));
    }

    /**
     * A count of zero or less also empties the repeat list, so no repeat rounds follow.
     */
    public void setRepeat(int repeat) {
        this.repeat = repeat;
        if (repeat <= 0) {
            this.repeat = 0;
            nextQueue.clear();
        }
    }

    /**
     * Replaces the repeat list with this single entry.
     */
    public void setRepeatData(String filename, float timer) {
        nextQueue.clear();
        nextQueue.add(new KeyValueObject<>(filename, timer));
    }

    public void play(String filename, float timer) {
        playInner(filename, timer);
    }

    /**
     * The player is set up after delay ms, with isDelaying true until SetMediaPlayer clears it.
     */
    private void playInner(String filename, float timer) {
        if (delay > 0) {
            isDelaying = true;
            // The main Looper runs the delayed start, since the caller may be the Timer's thread,
            // which has none.
            Handler timerHandler = new Handler(Looper.getMainLooper());
            timerHandler.postDelayed(() -> SetMediaPlayer(filename, timer), delay);
        } else
            SetMediaPlayer(filename, timer);
    }

    /**
     * Queued only: the entry plays when a running timer ends and finishTimer polls it, not at
     * once.
     */
    public void playOnTimerFinished(String filename, float timer) {
        playerQueue.offer(new KeyValueObject<>(filename, timer));
    }

    private void resumeHandler(boolean timed) {
        if (player != null && !isPlaying()) {
            // An entry with no timer always restarts and starts no timer. A timed entry restarts
            // only if more than 500 ms remain. Otherwise only the timer is restarted, and it
            // finishes the entry almost at once.
            if (!timed || timerTime > 500) {
                try {
                    player.seekTo(currentPos);
                    player.start();
                } catch (Exception e) {
                    Log.e("Play", "ResumeHandler", e);
                }
            }
            if (timed)
                startTimer();
        }
    }

    /**
     * Only used for call endings: it does nothing after a manual pause or while something is
     * playing.
     */
    private void resumeInner() {
        if (runTimeAfterPause <= 0 && !isPlaying()) {
            // Subtracts the time that ran before the call from a timed entry's remaining time.
            // The result can go negative, and finishTimer handles that.
            boolean timed = timerTime > 0;
            if (timed)
                timerTime = (int) (timerTime - (pauseTime - startTime));
            resumeHandler(timed);
        }
    }

    /**
     * A non-zero time sets a fresh remaining time in seconds; zero continues the paused entry.
     */
    public void resume(float time) {
        boolean timed = time != 0 || timerTime > 0;
        if (time == 0) {
            // Zero means continue from the manual pause. For example, 60000 ms set and a pause
            // after 20000 leaves 40000. An entry with no timer keeps its time of zero or less.
            time = timed ? timerTime - runTimeAfterPause : timerTime;
        } else
            time *= 1000;
        runTimeAfterPause = 0;
        timerTime = (int) time;
        resumeHandler(timed);
    }

    /**
     * time is a relative offset in seconds. A target past the end or before the start jumps to 0,
     * so at 5000 ms seekTo(-10) goes to the beginning.
     */
    public void seekTo(float time) {
        if (player != null) {
            int pos = player.getCurrentPosition() + (int) (time * 1000);
            if (pos > player.getDuration() || pos < 0)
                player.seekTo(0);
            else
                player.seekTo(pos);
        }
    }

    /**
     * Ramps volume from 1 to 0 over at least one second on API 26+, and ends the entry with
     * finishTimer after fade ms. Below API 26 it ends the entry at once with no fade. With fade
     * 500 the ramp lasts 1000 ms, but finishTimer runs at 500 ms.
     */
    private void startFadeOut() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (player == null)
                return;
            isFading = true;
            long duration = fade;
            if (duration < 1000)
                duration = 1000;
            VolumeShaper.Configuration shaperConfig = new VolumeShaper.Configuration.Builder()
                    .setDuration(duration)
                    .setCurve(new float[]{0f, 1f}, new float[]{1f, 0f})
                    .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                    .build();
            VolumeShaper volumeShaper = player.createVolumeShaper(shaperConfig);
            volumeShaper.apply(VolumeShaper.Operation.PLAY);

            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    finishTimer();
                }
            }, fade);
        } else
            finishTimer();
    }

    /**
     * Fires fade ms early so the fade-out ends at the entry's end. For example, 10000 ms with a
     * 2000 ms fade fires at 8000 ms. If fade is longer than the time, it fires at once.
     */
    private void startTimer() {
        if (timer != null)
            cancelTimer();

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (fade > 0)
                    startFadeOut();
                else
                    finishTimer();
            }
        }, Math.max(0, timerTime - fade));
        startTime = System.currentTimeMillis();
    }

    /**
     * Unlike stopInner, also empties both queues and the repeat count, so no later entry starts.
     */
    public void stop() {
        stopInner();
        playerQueue.clear();
        nextQueue.clear();
        repeat = 0;
    }

    /**
     * Releases both players and nulls them, so the next SetMediaPlayer builds a new one, then
     * cancels the timer. finishTimer calls this too, which leaves the queues in place.
     */
    public void stopInner() {
        Log.d(TAG, ">>Stopping Android Media Player...<<");
        isFading = false;
        try {
            if (player != null) {
                player.stop();
                player.reset();
                player.release();
                player = null;
            }
            if (nextPlayer != null) {
                nextPlayer.stop();
                nextPlayer.reset();
                nextPlayer.release();
                nextPlayer = null;
            }
        } catch (Exception e) {
            Log.e("Play", "StopInner", e);
        }
        cancelTimer();
    }

    public String getDataPathType() {
        return dataPathType;
    }

    /**
     * Both getters return seconds from the stored milliseconds.
     */
    public float getDelay() {
        return delay / 1000f;
    }

    public float getFade() {
        return fade / 1000f;
    }

    public boolean getLoop() {
        return loop;
    }

    public float getVolume() {
        return volume;
    }

    public void setDataPathType(String dataPathType) {
        this.dataPathType = dataPathType;
        Log.d(TAG, "DataPathType : " + this.dataPathType);
    }

    /**
     * Seconds to whole milliseconds, so 0.25 becomes 250.
     */
    public void setDelay(float delay) {
        this.delay = (int) (delay * 1000);
    }

    public void setFade(float fade) {
        this.fade = (int) (fade * 1000);
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * Applied at once to a live player and again by onPrepared for later entries.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null)
            player.setVolume(volume, volume);
    }

    /**
     * Pauses on off-hook or ringing and resumes on idle; init runs it on the main executor.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public class MyTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        @Override
        public void onCallStateChanged(int state) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    try {
                        Log.i("TelephonyCallback", "STATE_OFFHOOK ");
                        pauseInner();
                    } catch (Exception e) {
                        Log.e("TelephonyCallback", "STATE:" + state, e);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    try {
                        pauseInner();
                        Log.i("TelephonyCallback", "STATE_RINGING");
                    } catch (Exception e) {
                        Log.e("TelephonyCallback", "STATE:" + state, e);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    try {
                        resumeInner();
                        Log.i("TelephonyCallback", "STATE_IDLE");
                    } catch (Exception e) {
                        Log.e("TelephonyCallback", "STATE:" + state, e);
                    }
                    break;
            }
        }
    }

    /**
     * The same call handling for API levels below 31.
     */
    public class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // While a manual pause is in effect, call events are ignored, so the end of a call
            // does not resume a player the user paused.
            if (runTimeAfterPause > 0)
                return;

            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    try {
                        Log.i("PhoneCallState", "STATE_OFFHOOK : Incoming number " + incomingNumber);
                        pauseInner();
                    } catch (Exception e) {
                        Log.e("PhoneCallState", "STATE:" + state, e);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    try {
                        pauseInner();
                        Log.i("PhoneCallState", "STATE_RINGING : Incoming number " + incomingNumber);
                    } catch (Exception e) {
                        Log.e("PhoneCallState", "STATE:" + state, e);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    try {
                        resumeInner();
                        Log.i("PhoneCallState", "STATE_IDLE : Incoming number " + incomingNumber);
                    } catch (Exception e) {
                        Log.e("PhoneCallState", "STATE:" + state, e);
                    }
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }
}
