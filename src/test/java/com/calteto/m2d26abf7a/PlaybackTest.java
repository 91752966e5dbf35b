/*
 * Exercises playback end to end through Host: buttons and repeated commands, quitting, audio cuts
 * and the reconnect limit, player errors, both receivers, swiping the task away, and the
 * notification shortcuts. MainActivity is launched in @Before, so the service already shows a
 * Stopped notification when each test begins. Timings rest on Host's stream, which takes one
 * second to prepare and lasts an hour unless a test registers a shorter one. Each outcome is
 * checked against ConfigSingleton, the notification and the main screen together.
 */
package com.calteto.m2d26abf7a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * Built for each test instance before config below, so its resetInstance runs before config
     * reads the singleton.
     */
    Host host = new Host();
    MainActivity main;
    ConfigSingleton config = ConfigSingleton.getInstance();

    @Before
    public void launch()
    {
        main = host.launch();
    }

    /**
     * Sends a service intent directly, bypassing the button, so the command goes out whatever the
     * button currently shows.
     */
    private void press(String action)
    {
        Intent intent = new Intent(main, PlayerService.class);
        intent.setAction(action);
        main.startService(intent);
        host.deliver();
    }

    @Test
    public void playButtonBuffersThenPlays()
    {
        main.playButton.performClick();
        host.deliver();
        // settle without pass keeps the clock short of the 1 s prepare, so the buffering state can
        // be observed.
        host.settle();
        assertEquals("Buffering...", host.info());
        assertEquals("Buffering...", main.statusText.getText().toString());

        // One second completes the shadow prepare, so onPrepared starts the player and the play
        // broadcast follows.
        host.pass(1);
        assertTrue(config.getMediaPlayerPlaying());
        assertEquals("Now Playing", host.info());
        assertEquals("Alarm, Pause, Song History", host.actions());
        assertEquals("Now Playing", main.statusText.getText().toString());
        assertEquals("Pause", main.playButton.getText().toString());
        // The media session is read by reflection to check that it reports STATE_PLAYING too.
        MediaSessionCompat session = ReflectionHelpers.getField(host.service.get(), "mSession");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());
    }

    @Test
    public void pauseButtonStopsPlayback()
    {
        host.play();
        // The button now reads Pause, so this click sends INTENT_PAUSE.
        main.playButton.performClick();
        host.deliver();
        host.settle();

        assertFalse(config.getIsMusicPlaying());
        assertFalse(config.getMediaPlayerPlaying());
        assertEquals("Stopped", host.info());
        assertEquals("Alarm, Play, Song History", host.actions());
        assertEquals("Stopped", main.statusText.getText().toString());
        assertEquals("Play", main.playButton.getText().toString());
    }

    @Test
    public void secondPlayOrPauseLeavesOneNotificationWithThreeActions()
    {
        host.play();
        // A Play while already playing must still leave the Pause action showing.
        press(PlayerService.INTENT_PLAY);
        host.pass(1);
        assertEquals("Alarm, Pause, Song History", host.actions());
        press(PlayerService.INTENT_PAUSE);
        // Pausing twice must be harmless. A manager size of 1 shows the service updated its one
        // notification instead of adding another.
        press(PlayerService.INTENT_PAUSE);
        assertEquals("Alarm, Play, Song History", host.actions());
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void quitStopsPlaybackAndService() throws Exception
    {
        // a second start gives a second updater
        host.launch();
        host.play();
        // The updater thread is captured before quitting, so the test can later show that it
        // ended.
        Thread updater = ReflectionHelpers.getField(host.service.get(), "thread");
        press(PlayerService.INTENT_QUIT);

        assertFalse(config.getMediaPlayerPlaying());
        assertNull(host.notification());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        // Ten more seconds check that no later update brings the notification back after quit.
        host.pass(10);
        assertNull(host.notification());
        // join waits up to 1 s for the thread to end before isAlive is checked.
        updater.join(1000);
        assertFalse(updater.isAlive());
    }

    private static boolean reconnecting()
    {
        // Scans every live thread for a ReconnectThread, so the check finds reconnect work however
        // it was started.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread instanceof ReconnectThread);
    }

    @Test
    public void audioCutReconnectsUntilPlaybackIsBack()
    {
        // Trace: the first player prepares at 1 s and its stream ends 10 s later. The hour-long
        // stream registered next serves the reconnect.
        Host.streamPlays(10000);
        host.play();
        Host.streamPlays(3600000);
        // After 10 s the cut has fired completion, and the screen is back to buffering.
        host.pass(10);
        assertEquals("Buffering...", main.statusText.getText().toString());

        // The next 5 s bring the reconnect attempt, and 1 s more lets its prepare finish.
        host.pass(5);
        host.pass(1);
        assertTrue(config.getMediaPlayerPlaying());
        assertEquals("Now Playing", host.info());
        MediaPlayer player = config.mediaPlayer;
        // Twenty quiet seconds with the same player show that no further reconnect fires once
        // playback is back.
        host.pass(20);
        assertSame(player, config.mediaPlayer);

        // the new stream's own cut is heard too, and each reconnect thread ends once back
        player.seekTo(3599000);
        // Seeking to 3599000 ms leaves 1000 ms of the 3600000 ms stream, so the new player
        // completes within these 2 s.
        host.pass(2);
        assertEquals("Buffering...", main.statusText.getText().toString());
        host.pass(5);
        host.pass(1);
        assertTrue(config.getMediaPlayerPlaying());
        host.pass(5);
        // Reconnect threads run on their own, so the test polls with waitFor before asserting that
        // none is left.
        host.waitFor(() -> !reconnecting());
        assertFalse(reconnecting());
    }

    @Test
    public void reconnectGivesUpAfterFiveTries()
    {
        Host.streamPlays(10000);
        host.play();
        // A 60000 ms prepare keeps every new player buffering, so no reconnect attempt sounds
        // before the next one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(config.streamUrl), new ShadowMediaPlayer.MediaInfo(3600000, 60000));
        host.pass(10);
        MediaPlayer player = config.mediaPlayer;
        // Each 5 s step must bring a new player, giving five attempts in 25 s.
        for (int i = 0; i < 5; i++) {
            host.pass(5);
            assertNotSame(player, config.mediaPlayer);
            player = config.mediaPlayer;
        }
        // One step past the fifth attempt, reconnection stops: the player is gone, the intent is
        // cleared and the notification reads Stopped.
        host.pass(5);
        assertNull(config.mediaPlayer);
        assertFalse(config.getIsMusicPlaying());
        assertEquals("Stopped", host.info());
        // Ten more seconds with no player show that no further attempt is made.
        host.pass(10);
        assertNull(config.mediaPlayer);
        host.waitFor(() -> !reconnecting());
        assertFalse(reconnecting());
    }

    @Test
    public void playerErrorRevertsNotificationToPlay()
    {
        host.play();
        // MEDIA_ERROR_SERVER_DIED goes through the error listener set in prepareMedia, so
        // connectionError clears isPlaying and releases the player.
        shadowOf(config.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);

        assertFalse(config.getIsMusicPlaying());
        assertEquals("Alarm, Play, Song History", host.actions());
        // After an error the test expects the service to leave the foreground, unlike after a
        // plain launch.
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
    }

    @Test
    public void networkBackReconnectsSilentPlayback()
    {
        host.play();
        MediaPlayer stalled = config.mediaPlayer;
        // Pausing the shadow player makes it silent while isPlaying stays true, which is the case
        // NetworkStateReceiver reconnects.
        stalled.pause();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The 1 s pass lets the receiver run and the replacement player finish its prepare.
        host.pass(1);

        assertNotSame(stalled, config.mediaPlayer);
        assertTrue(config.getMediaPlayerPlaying());
    }

    @Test
    public void ringingCallStopsPlayback()
    {
        host.play();
        RuntimeEnvironment.getApplication().sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        // settle runs the receiver. stopMedia then fires the stop listener, and the test expects
        // the notification to show Stopped.
        host.settle();

        assertFalse(config.getMediaPlayerPlaying());
        assertEquals("Stopped", host.info());
    }

    private Intent phoneState(String state)
    {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    @Test
    public void receiversLeaveOtherCasesAlone()
    {
        Intent networkChange = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Before any play isPlaying is false, so even a connected network leaves mediaPlayer null.
        new NetworkStateReceiver().onReceive(main, networkChange);
        assertNull(config.mediaPlayer);

        host.play();
        MediaPlayer player = config.mediaPlayer;
        // With a sounding player, both the network check and an idle call state must leave it in
        // place.
        new NetworkStateReceiver().onReceive(main, networkChange);
        new PhoneStateReceiver().onReceive(main, phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        assertSame(player, config.mediaPlayer);
        assertTrue(config.getMediaPlayerPlaying());

        player.pause();
        // With no active network the receiver does nothing, even though playback is wanted and
        // silent.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new NetworkStateReceiver().onReceive(main, networkChange);
        assertSame(player, config.mediaPlayer);
    }

    @Test
    public void swipingAwayTearsEverythingDown()
    {
        host.play();
        // onTaskRemoved is called directly, as happens when the user swipes the app away from
        // recents.
        host.service.get().onTaskRemoved(new Intent());

        assertFalse(config.getMediaPlayerPlaying());
        assertNull(host.notification());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        // A different instance shows the singleton was reset, so the next getInstance starts from
        // defaults.
        assertNotSame(config, ConfigSingleton.getInstance());
    }

    @Test
    public void notificationAlarmAndHistoryOpenTheirScreens()
    {
        // actions[0] and actions[2] are Alarm and Song History, in the order the launch test
        // checks.
        Intent alarm = shadowOf(host.notification().actions[0].actionIntent).getSavedIntent();
        Intent history = shadowOf(host.notification().actions[2].actionIntent).getSavedIntent();

        // Launching with each saved intent exercises MainActivity's choice of panel on a fresh
        // start.
        assertTrue(host.launch(alarm).getSupportFragmentManager().findFragmentById(R.id.container) instanceof SleepFragment);
        assertTrue(host.launch(history).getSupportFragmentManager().findFragmentById(R.id.container) instanceof SongHistoryContentFragment);
    }
}
