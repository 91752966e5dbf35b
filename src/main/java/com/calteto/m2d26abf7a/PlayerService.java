/*
 * Runs the player as a started foreground service that owns one media-style notification, a media
 * session and the network and phone-state receivers. Commands arrive as intents in onStartCommand:
 * INTENT_START shows the notification, starts the now-playing poller and hooks listeners on
 * ConfigSingleton; INTENT_PLAY and INTENT_PAUSE start or stop the stream; INTENT_QUIT tears it
 * down. The listeners, not the commands, switch the notification between its Play and Pause forms,
 * so it follows what the player reports. One builder is shared by all notification methods and the
 * poller thread, so a polled title and icon survive later state changes.
 */
package com.calteto.m2d26abf7a;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/*
    This class holds the functions of the background player service starting with onCreate();
 */
public class PlayerService extends Service
{
    /**
     * Keyed by the image URL string. getBitmapFromURL checks it before opening any connection, so
     * artwork or a logo that repeats on every poll is downloaded only once.
     */
    private MemoryCache cache = new MemoryCache();
    /**
     * Set in onCreate. Every command, listener and poll goes through this shared player state.
     */
    private ConfigSingleton configSingleton;

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them. UPDATE
     * follows each parsed now-playing poll, BUFFERING follows a play command or a stream cut, and
     * PLAY and STOP come from the player listeners.
     */
    public static final String BROADCAST_UPDATE = "com.calteto.m2d26abf7a.player.broadcast.update";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.calteto.m2d26abf7a.player.broadcast.audio.buffering";
    public static final String BROADCAST_AUDIO_PLAY = "com.calteto.m2d26abf7a.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.calteto.m2d26abf7a.player.broadcast.audio.stop";

    /**
     * These actions are read either by MainActivity (ACTION_MAIN, INTENT_ALARM, INTENT_HISTORY) or
     * by onStartCommand (the rest). PendingIntents built here with the same request code 0 stay
     * distinct because their actions differ.
     */
    public static final String ACTION_MAIN = "com.calteto.m2d26abf7a.player.action.main";
    public static final String INTENT_START = "com.calteto.m2d26abf7a.player.intent.start";
    public static final String INTENT_PLAY = "com.calteto.m2d26abf7a.player.intent.play";
    public static final String INTENT_PAUSE = "com.calteto.m2d26abf7a.player.intent.pause";
    public static final String INTENT_QUIT = "com.calteto.m2d26abf7a.player.intent.quit";
    public static final String INTENT_HISTORY = "com.calteto.m2d26abf7a.player.intent.history";
    public static final String INTENT_ALARM = "com.calteto.m2d26abf7a.player.intent.alarm";

    /**
     * The now-playing updater. A new updater interrupts the old one, and quit or task removal
     * interrupt it so that its looper ends.
     */
    private Thread thread = null;

    /**
     * startForeground and every notify call use this one id, so each state replaces the same
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;

    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    /**
     * Created once in onCreate and then changed in place by the get*Notification methods and by
     * getUpdatedNotification.
     */
    private NotificationCompat.Builder builder;
    private MediaSessionCompat mSession;
    private NotificationManager notificationManager;
    /**
     * Built once in onCreate and reused as the Alarm and Song History buttons in every action set.
     */
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;

    /**
     * Runs when the user swipes the app away. It stops playback, removes the notification, ends
     * the updater and receivers, resets the shared config and then kills the process.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        // The interrupt makes the updater quit its looper after its next pending poll.
        if (thread != null) {
            thread.interrupt();
        }
        // Caught so that an exception from either unregister call does not stop the rest of the
        // teardown.
        try
        {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // true removes the notification together with foreground status.
        stopForeground(true);
        stopSelf();
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        // Killing the app's own process also ends any thread still running, such as a
        // ReconnectThread.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onCreate()
    {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();
        // These receivers stay registered for the life of the service and are unregistered in
        // onTaskRemoved or onDestroy.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

        // Opens the main screen when the notification is tapped
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setAction(ACTION_MAIN);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                resultIntent, 0);

        // Quits the service when the notification is dismissed
        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        // Used below as the MediaStyle cancel button, so tapping it reaches onStartCommand as
        // INTENT_QUIT.
        PendingIntent intentQuit = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent alarmActivityIntent = new Intent(this, MainActivity.class);
        alarmActivityIntent.setAction(INTENT_ALARM);
        alarmActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        alarmIntent = PendingIntent.getActivity(this, 0, alarmActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent historyActivityIntent = new Intent(this, MainActivity.class);
        historyActivityIntent.setAction(INTENT_HISTORY);
        historyActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, historyActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create the notification channel on Android O and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts playback updates without sound. The id here must match the one
            // passed to the builder below, which posts to this channel.
            final NotificationChannel mChannel = new NotificationChannel("media_playback_channel", "Playback Notification", NotificationManager.IMPORTANCE_LOW);

            mChannel.setShowBadge(false);
            // The full notification shows on the lock screen.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(mChannel);
        }

        // Its token is handed to MediaStyle. Its playback state is set by the play command and by
        // the listeners.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // The builder is shared by all the following notification methods
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(intentQuit)
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Releases what onCreate registered when the service stops through quit or stopSelf.
     */
    @Override
    public void onDestroy()
    {
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(phoneStateReceiver);
        mSession.release();
        super.onDestroy();
    }

    /**
     * Started-only service: returning null refuses binding, so other components drive it through
     * intents alone.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Stopped form, with Alarm, Play and Song History in that order;
     * setShowActionsInCompactView(0, 1, 2) picks the compact buttons by these indexes. mActions is
     * cleared first so the new set replaces the old one on the shared builder instead of being
     * appended.
     */
    private NotificationCompat.Builder getPlayNotification()
    {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        // Request code 0 and flags 0. The INTENT_PLAY action keeps this PendingIntent apart from
        // the pause and quit PendingIntents that target the same service.
        PendingIntent intentPlay = PendingIntent.getService(this, 0, intent, 0);

        builder.mActions.clear();

        builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", intentPlay)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");

        return builder;
    }

    /**
     * Same buttons as the stopped form, Play included, with a bold Buffering label. It is shown
     * right after INTENT_PLAY until the play listener swaps in the pause form.
     */
    private NotificationCompat.Builder getBufferingNotification()
    {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        PendingIntent intentPlay = PendingIntent.getService(this, 0, intent, 0);

        builder.mActions.clear();

        builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", intentPlay)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));

        return builder;
    }

    /**
     * Playing form: the middle button becomes Pause and sends INTENT_PAUSE to onStartCommand.
     */
    private NotificationCompat.Builder getPauseNotification()
    {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PAUSE);
        PendingIntent intentPause = PendingIntent.getService(this, 0, intent, 0);

        builder.mActions.clear();

        builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", intentPause)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");

        return builder;
    }

    /**
     * Changes only the title, text and large icon. The actions and status label of whichever state
     * form was applied last are kept.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String subtitle, Bitmap bitmap)
    {
        builder.setContentTitle(title)
                .setContentText(subtitle)
                .setLargeIcon(bitmap);
        return builder;
    }

    /**
     * Called only from the updater thread, so the interrupt check reads that thread's flag.
     */
    private void updateNowPlaying(String title, String subtitle, Bitmap bitmap)
    {
        // An updater interrupted by quit or a newer updater posts nothing more
        if (!Thread.currentThread().isInterrupted()) {
            notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, subtitle, bitmap).build());
        }
    }

    /**
     * START_STICKY lets the system restart the service after killing it. Such a restart can pass a
     * null intent, which the check below ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only handle intents that carry an action
        if (intent != null && intent.getAction() != null) {
            // Refreshed on every command, so the config holds this service's context before any
            // media call.
            configSingleton.setParentContext(getBaseContext());
            // User wants to start the media service
            if (intent.getAction().equals(INTENT_START)) {
                // The stopped form is shown because nothing plays yet. Foreground status comes
                // before the updater and the listeners start.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());
                startUpdaterThread();
                // Listeners are attached only here, so play and stop events update the
                // notification only after an INTENT_START.
                bindAudioEvents();
            }
            // User wants to play music
            if (intent.getAction().equals(INTENT_PLAY)) {
                // A fresh builder for this command. Only the state is set, with position 0 and
                // speed 0.
                PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

               // The UI is told about buffering before startMedia is called.
               LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder
                                .setState(PlaybackState.STATE_BUFFERING, 0, 0.0f)
                                .build()));
                // Start the media immediately because it can take some time to start
                configSingleton.startMedia();
                // Update the notification to the buffering notification
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());

            }
            // User wants to pause music
            if (intent.getAction().equals(INTENT_PAUSE)) {
                // The notification and session state change later, in the stop listener, once the
                // player reports the stop.
                configSingleton.stopMedia();
            }
            // User wants to quit the application
            if (intent.getAction().equals(INTENT_QUIT)) {
                // Stops the player, ends the updater and removes the notification. stopSelf then
                // leads to onDestroy, which frees the receivers and the session.
                configSingleton.stopMedia();
                if (thread != null) {
                    thread.interrupt();
                }
                stopForeground(true);
                stopSelf();
            }
        }

        // SERVICE WILL BE STICKY ALWAYS
        return START_STICKY;
    }

    /**
     * Registers the four ConfigSingleton callbacks that keep the notification, session state and
     * local broadcasts in step with the player. The stop and play listeners share one
     * PlaybackState.Builder; each sets its own state before build, so no state carries over
     * between them.
     */
    private void bindAudioEvents()
    {
        final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

        // Attach notification events when stop media
        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener()
        {
            @Override public void onStop()
            {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // false drops foreground status but keeps the notification, so the stopped player
                // stays visible with its Play button.
                stopForeground(false);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder
                        .setState(PlaybackState.STATE_STOPPED, 0, 0.0f)
                        .build()));
            }
        });

        // Attach notification events when play media
        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener()
        {
            @Override public void onPlay()
            {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder
                                .setState(PlaybackState.STATE_PLAYING, 0, 0.0f)
                                .build()));
            }
        });

        // Attach a listener to the errors from the media player
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener()
        {
            @Override public void onError()
            {
                // Revert the notification to ready state
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // Same revert as a stop, but with no stop broadcast and no session state change.
                stopForeground(false);
            }
        });

        // Attach a listener for when the stream gets cut for some reason
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener()
        {
            @Override public void onCompletion()
            {
                // The UI shows buffering while a new ReconnectThread retries. Each cut starts its
                // own thread.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                ReconnectThread reconnectThread = new ReconnectThread(configSingleton);
                reconnectThread.start();
            }
        });
    }

    /**
     * Starts a looper thread that polls the now-playing data every 5000 ms, with the first poll
     * after 5 s. Interrupting the thread stops further polls and ends it, so a new updater
     * replaces the one before.
     */
    private void startUpdaterThread()
    {
        // Keeps a single updater: the old one is interrupted, runs its pending poll once more and
        // then quits its looper.
        if (thread != null) {
            thread.interrupt();
        }
        thread = new Thread()
        {
            public void run()
            {
                // Set the looper for this thread
                Looper.prepare();
                // Set the main handler to handle the loop
                final Handler handler = new Handler();

                // Handle an event
                handler.postDelayed(new Runnable()
                {
                    // Runs on the updater thread itself, so the API call and image downloads
                    // happen off the main thread.
                    public void run()
                    {
                        // Check if we need to connect to api
                        if (configSingleton.isPlaying) {
                            // null means the fetch failed. The poll then changes nothing and just
                            // schedules the next one.
                            JSONObject data = APIManager.getDataFromServer("NowPlaying");

                            if (data != null) {
                                try {
                                    JSONObject nowPlaying = data.getJSONObject("current_track");
                                    String newTitle = "";
                                    String newSubTitle = "";
                                    // Splits "Artist - Song" into subtitle and title. "A - B"
                                    // gives subtitle A and title B. "A - " gives title A only,
                                    // since split drops trailing empty parts. " - " alone yields
                                    // no parts, so both stay empty. "A - B - C" gives subtitle A
                                    // and title B, and C is not shown.
                                    if (!nowPlaying.getString("title").contains(" - ")) {
                                        newTitle = nowPlaying.getString("title");
                                    } else {
                                        String parts[] = nowPlaying.getString("title").split(" - ");

                                        if (parts.length != 0) {
                                            if (parts.length == 1) {
                                                newTitle = parts[0];
                                            } else {
                                                newSubTitle = parts[0];
                                                newTitle = parts[1];
                                            }
                                        }
                                    }

                                    // See if getLive stream has image. If it's a one liner radio, use the main logo
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                        // Track artwork is used only for a live stream whose
                                        // artwork setting is present and not "none"; otherwise the
                                        // station logo is shown.
                                        updateNowPlaying(newTitle, newSubTitle, getBitmapFromURL(nowPlaying.getString("artwork_url_large")));
                                    } else {
                                        updateNowPlaying(newTitle, newSubTitle, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }
                                    // Sent only after a successful parse. A JSONException skips
                                    // both the notification update and this broadcast.
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // While nothing plays, each poll blanks the title and text and shows
                            // the logo, without calling the API.
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }

                        // Loop thread
                        if (!isInterrupted())
                        {
                            // isInterrupted here is the updater Thread's own flag. The poll
                            // reposts itself every 5000 ms until that flag is set.
                            handler.postDelayed(this, 5000);
                        }
                        else
                        {
                            // Quitting the looper lets Looper.loop return, which ends run and the
                            // thread.
                            Looper.myLooper().quit();
                        }
                    }
                }, 5000);
                // Start the looper for this thread
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Returns the bitmap for src from the cache, or else downloads and decodes it, blocking the
     * calling thread. Any IOException, including a malformed URL, returns null.
     */
    private Bitmap getBitmapFromURL(String src)
    {
        try
        {
            Bitmap cachedImage = cache.get(src);
            if (cachedImage != null) {
                return cachedImage;
            }

            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(input);
            input.close();
            cache.put(src, bmp);
            return bmp;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
