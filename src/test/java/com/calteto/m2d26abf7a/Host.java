/*
 * Drives the app under Robolectric the way Android would. It launches MainActivity, then drains
 * the service intents the app has started and feeds each one to a single PlayerService controller,
 * creating the service on first use. Tests advance time with pass, which moves the main looper's
 * clock, idles every live looper and delivers again. waitFor polls for work on the app's own
 * threads. The stream is registered with ShadowMediaPlayer so that preparing it takes one second
 * and it ends after a chosen duration.
 */
package com.calteto.m2d26abf7a;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part under Robolectric: starts MainActivity as the launcher does and hands the
 * service intents the app sends to PlayerService, as Android would.
 */
class Host
{
    ActivityController<MainActivity> activity;
    ServiceController<PlayerService> service;
    private int startId = 0;

    Host()
    {
        // Each test starts from a fresh ConfigSingleton, because the static instance would
        // otherwise carry the player and flags over from the previous test.
        ConfigSingleton.resetInstance();
        // One hour is long enough that no test hears a cut unless it registers a shorter stream.
        streamPlays(3600000);
    }

    /** The station's stream as the host plays it: prepared after 1 s, then it ends after durationMs. */
    static void streamPlays(int durationMs)
    {
        // MediaInfo(durationMs, 1000) makes the shadow player prepare 1000 ms after prepareAsync
        // and complete after durationMs of play. A later call for the same URL replaces this
        // registration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ConfigSingleton.getInstance().streamUrl),
                new ShadowMediaPlayer.MediaInfo(durationMs, 1000));
    }

    MainActivity launch(Intent intent)
    {
        // setup runs create, start and resume, so onCreate has already queued its service intent
        // by the time deliver runs.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        deliver();
        return activity.get();
    }

    MainActivity launch()
    {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent's action is not INTENT_ALARM, so MainActivity opens on the song
        // history.
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Hands each started service intent to PlayerService, creating it first when needed. */
    void deliver()
    {
        Intent intent;
        // Loops until the queue is empty, because a started command may itself start further
        // service intents.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                // Created only once, so one service lives for the whole test, as Android keeps a
                // running service.
                service = Robolectric.buildService(PlayerService.class).create();
            }
            // startId grows by one per delivered intent (1, 2, 3 and so on), as Android numbers
            // start requests.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Presses the main screen's Play and lets the stream buffer. */
    void play()
    {
        activity.get().playButton.performClick();
        deliver();
        pass(1);
    }

    /** Moves Robolectric's clock on, waits for every looper thread to catch up, then delivers. */
    void pass(int seconds)
    {
        // idleFor runs the main-looper messages that fall due within the span and advances the
        // clock. Timers and the shadow player's prepare and completion therefore fire on schedule.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    void settle()
    {
        // Three rounds let a chain of work that hops between threads and the main looper finish.
        // Each round delivers any service intents the previous step produced.
        for (int i = 0; i < 3; i++) {
            // gives threads the app has just started a moment to reach their loopers
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            deliver();
        }
    }

    /** Lets the app's threads work until the condition holds. */
    void waitFor(java.util.function.BooleanSupplier condition)
    {
        // 250 rounds with at least 60 ms of sleep each give roughly 15 s of real time before
        // giving up. The caller asserts the condition afterwards.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            settle();
        }
    }

    Notification notification()
    {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 1337, or null when none is showing.
        return shadowOf(manager).getNotification(1337);
    }

    String info()
    {
        // String.valueOf turns a missing info text into the word null instead of throwing.
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
    }

    String actions()
    {
        StringBuilder words = new StringBuilder();
        for (Notification.Action action : notification().actions) {
            // Example: actions titled Alarm, Play and Song History give "Alarm, Play, Song
            // History".
            words.append(words.length() == 0 ? "" : ", ").append(action.title);
        }
        return words.toString();
    }
}
