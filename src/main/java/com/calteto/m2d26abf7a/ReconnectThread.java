package com.calteto.m2d26abf7a;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls reconnectMedia every 5 s, up to five times. If playback still has not resumed after that,
 * it stops and force-stops the media. Once it stops retrying, its looper quits and the thread ends.
 */
public class ReconnectThread extends Thread
{
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton c)
    {
        config = c;
    }

    @Override
    public void run()
    {
        // Set the looper for this thread
        Looper.prepare();
        // A one-element array lets the anonymous Runnable change the counter.
        final int timesTried[] = {0};
        // Set the main handler to handle the loop
        final Handler handler = new Handler();

        // Handle an event
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                if (config.getMediaPlayerPlaying()) {
                    Thread.currentThread().interrupt();
                }
                // Give up when the media is still not playing after too many attempts
                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }
                // The counter runs from 0 to 4, which allows five reconnect attempts. The tick
                // after the fifth gives up if the stream is still not playing.
                if (!isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();
                    handler.postDelayed(this, 5000);
                } else {
                    Looper.myLooper().quit();
                }
            }
        }, 5000);
        // Start the looper for this thread
        Looper.loop();
    }
}
