/*
 * Keeps one process-wide object that owns the station addresses, the single MediaPlayer and the
 * sleep timer. startMedia records that playback is wanted and then builds a new player through
 * prepareMedia, which always releases the old one first. The player's prepared, error and
 * completion callbacks then drive the registered listeners. isPlaying records the user's intent
 * and can be true while no player is sounding, and the receivers rely on that difference to decide
 * whether to act. The sleep timer stores its end time on the elapsed-realtime clock, so the time
 * left can be read at any moment.
 */
package com.calteto.m2d26abf7a;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Holds the station settings, the one media player and the sleep timer, shared by the service
 * and the screens.
 */
public class ConfigSingleton
{
    /**
     * Created lazily by getInstance and cleared by resetInstance. After a reset, the next
     * getInstance builds an object with default settings and no player.
     */
    private static ConfigSingleton instance = null;

    // The station's web API and stream, on this machine
    String streamUrl = "http://localhost:8765/stream";
    String apiUrl = "http://localhost:8765/";
    private String logoImage = "http://localhost:8765/logo.png";
    private boolean live = true;
    private String artwork = "large";

    // Whether the user wants playback, set while the stream is still buffering too
    public volatile boolean isPlaying = false;
    /**
     * Null until the first prepare, and null again after forceStop or a connection error. Only
     * prepareMedia assigns a new player.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * Passed to setDataSource in prepareMedia.
     */
    private Context parentContext;

    private CountDownTimer countDownTimer = null;
    /**
     * The elapsed-realtime instant at which the current timer ends. It is not cleared on cancel,
     * so getCountDownRemains has meaning only while getCountDownTimer is non-null.
     */
    private long countDownEnd;

    /**
     * Each listener slot holds one listener, so every setter replaces the previous one. Every call
     * site checks for null, so none has to be set.
     */
    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public interface OnStopMediaListener
    {
        void onStop();
    }

    public interface OnPlayMediaListener
    {
        void onPlay();
    }

    public interface OnConnectionErrorListener
    {
        void onError();
    }

    public interface OnAudioCutListener
    {
        void onCompletion();
    }

    /**
     * Synchronized so that two threads asking at the same time cannot each build an instance.
     */
    public static synchronized ConfigSingleton getInstance()
    {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static synchronized void resetInstance()
    {
        instance = null;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener)
    {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener)
    {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener)
    {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener)
    {
        onAudioCutListener = listener;
    }

    public void setParentContext(Context context)
    {
        parentContext = context;
    }

    public boolean getIsMusicPlaying()
    {
        return isPlaying;
    }

    /**
     * Unlike getIsMusicPlaying, this is true only while a player exists and is actually sounding.
     * It is false during buffering, after a cut and after stopMedia.
     */
    public boolean getMediaPlayerPlaying()
    {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean getLive()
    {
        return live;
    }

    public String getArtwork()
    {
        return artwork;
    }

    public String getLogoImage()
    {
        return logoImage;
    }

    public void startMedia()
    {
        // Set before preparing, so onPrepared finds it true and starts the player. A stopMedia
        // during buffering clears it, and onPrepared then skips the start.
        isPlaying = true;
        prepareMedia();
    }

    /**
     * Prepares on the main looper, so the new player's callbacks outlive the thread that asks.
     */
    public void reconnectMedia()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                prepareMedia();
            }
        });
    }

    public void stopMedia()
    {
        // stop() keeps the player object. It is released only on the next prepare, a forceStop or
        // a connection error.
        isPlaying = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /**
     * Releases and forgets the player without touching isPlaying or notifying anyone, which is why
     * prepareMedia can use it as its first step.
     */
    public void forceStop()
    {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Prepares the stream on a new player, in the background; its callbacks come on the looper of
     * the calling thread, the main one.
     */
    private void prepareMedia()
    {
        // Dropping the previous player first means at most one MediaPlayer holds the stream at any
        // time.
        forceStop();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // Paused while buffering
                if (!isPlaying) {
                    return;
                }
                mp.start();
                if (onPlayMediaListener != null) {
                    onPlayMediaListener.onPlay();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                connectionError();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // isPlaying stays true here, so when the audio is cut the completion listener decides
        // whether to reconnect.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                if (onAudioCutListener != null) {
                    onAudioCutListener.onCompletion();
                }
            }
        });
        try {
            mediaPlayer.setDataSource(parentContext, android.net.Uri.parse(streamUrl));
            // prepareAsync returns at once. onPrepared or onError arrives later, on the looper of
            // the thread that created the player.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            connectionError();
        }
    }

    private void connectionError()
    {
        // Clearing the intent here means NetworkStateReceiver will not rebuild a stream that has
        // just failed.
        isPlaying = false;
        forceStop();
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    /**
     * When the timer ends, playback stops through PlayerService.
     */
    public void setCountDownTimer(long millis, final Context context)
    {
        // Cancelling any running timer first keeps at most one timer, and keeps countDownEnd
        // matched to the live one.
        cancelCountDownTimer();
        // Example: set at elapsed time 100000 ms for 60000 ms, countDownEnd is 160000, and at
        // 120000 getCountDownRemains returns 40000.
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        // Ticks every 1000 ms but onTick is empty. Only onFinish matters, and the screen reads the
        // time left through getCountDownRemains.
        countDownTimer = new CountDownTimer(millis, 1000)
        {
            public void onTick(long millisUntilFinished)
            {
            }

            public void onFinish()
            {
                // Cleared before sending the intent, so getCountDownTimer reports no timer once
                // the timer has fired.
                countDownTimer = null;
                Intent intent = new Intent(context, PlayerService.class);
                // The pause takes the same service path as a Pause press. SleepTimerTest expects
                // the notification to read Stopped afterwards.
                intent.setAction(PlayerService.INTENT_PAUSE);
                context.startService(intent);
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer()
    {
        return countDownTimer;
    }

    public long getCountDownRemains()
    {
        return countDownEnd - SystemClock.elapsedRealtime();
    }

    public void cancelCountDownTimer()
    {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
