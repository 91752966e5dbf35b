/*
 * Checks the player's notification, the song history screen and ImageLoader against a Python
 * station server on port 8765, started before each test with a four-line playlist. startStation
 * blocks until the server is listening, tracksPass moves the server's clock, and Host launches
 * MainActivity, starts playback and waits for the main looper and background work. Each test
 * begins from a fresh server whose clock starts at the first playlist line, so the tracks it
 * expects depend on how many tracksPass calls came before.
 */
package com.calteto.m2d26abf7a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Now playing and song history against the station's stand-in server, stubs/station_api.py. */
@RunWith(RobolectricTestRunner.class)
public class StationTest
{
    /**
     * JUnit builds a new instance for every test method, so each test gets its own Host and
     * activity.
     */
    Host host = new Host();
    Process station;

    @Before
    public void startStation() throws Exception
    {
        File playlist = File.createTempFile("playlist", ".txt");
        // The order is the play order the tests expect, and the lines cover each split form:
        // artist and title, no dash, a dash with nothing after it, and a bare dash.
        Files.write(playlist.toPath(), Arrays.asList("Marta Quill - Paper Boats", "No Dash Song", "Solo X - ", " - "));
        // Error output is discarded so an unread stderr pipe cannot fill and block the server;
        // stdout is read once below.
        station = new ProcessBuilder("python3", "stubs/station_api.py", playlist.getPath())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The stand-in prints its one line once it listens
        new BufferedReader(new InputStreamReader(station.getInputStream())).readLine();
    }

    @After
    public void stopStation() throws Exception
    {
        station.destroy();
        // Waiting for the exit keeps the next test's server from starting while this one may still
        // hold port 8765.
        station.waitFor();
    }

    /** Moves the stand-in's clock on by whole tracks of 180 s. */
    private void tracksPass(int tracks) throws Exception
    {
        // For example, tracksPass(4) requests advance=720; closing the stream right away sends the
        // request and discards the reply.
        new URL("http://localhost:8765/clock?advance=" + 180 * tracks).openStream().close();
    }

    private String text(Notification notification, String key)
    {
        // A missing extra becomes the string "null", so it fails an expected "" instead of
        // matching it.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private Bitmap largeIcon()
    {
        return host.notification().getLargeIcon().getBitmap();
    }

    /** The history screen MainActivity opens on, once it lists that many rows. */
    private SongHistoryContentFragment historyOf(MainActivity main, int rows)
    {
        SongHistoryContentFragment history = (SongHistoryContentFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The history rows load in the background, so the count is polled until it reaches the
        // expected number.
        host.waitFor(() -> history.songHistoryListAdapter.getCount() == rows);
        return history;
    }

    @Test
    public void notificationShowsTrackNowPlaying() throws Exception
    {
        host.launch();
        // A one-element array lets the anonymous receiver increment a counter the test can read
        // afterwards.
        final int[] updates = {0};
        LocalBroadcastManager.getInstance(host.activity.get()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                updates[0]++;
            }
        }, new IntentFilter(PlayerService.BROADCAST_UPDATE));
        host.play();
        // "Artist - Title" splits into text and title in each of its forms
        String[][] tracks = {{"Paper Boats", "Marta Quill"}, {"No Dash Song", ""}, {"Solo X", ""}, {"", ""}};
        // Each pass waits 5 s for the player to show the current line, checks it, then moves the
        // clock to the next line.
        for (String[] track : tracks) {
            host.pass(5);
            assertEquals(track[0], text(host.notification(), Notification.EXTRA_TITLE));
            assertEquals(track[1], text(host.notification(), Notification.EXTRA_TEXT));
            tracksPass(1);
        }
        // While playing, the large icon is square.
        assertEquals(largeIcon().getWidth(), largeIcon().getHeight());
        // Four tracks mean exactly four update broadcasts, so a broadcast is sent once per track
        // change and not repeated.
        assertEquals(4, updates[0]);

        // A second click on the play button, once delivered, leaves empty title and text and a
        // large icon twice as wide as it is high.
        host.activity.get().playButton.performClick();
        host.deliver();
        host.pass(5);
        assertEquals("", text(host.notification(), Notification.EXTRA_TITLE));
        assertEquals("", text(host.notification(), Notification.EXTRA_TEXT));
        assertEquals(largeIcon().getWidth(), 2 * largeIcon().getHeight());
    }

    @Test
    public void historyListsPlayedTracksNewestFirst() throws Exception
    {
        // Four tracks have already played before launch, so the first load shows all four.
        tracksPass(4);
        MainActivity main = host.launch();
        SongHistoryContentFragment history = historyOf(main, 4);

        ListView list = main.findViewById(R.id.lvMain);
        // Newest first, which is the playlist reversed.
        String[][] rows = {{"", ""}, {"Solo X", ""}, {"No Dash Song", ""}, {"Paper Boats", "Marta Quill"}};
        for (int i = 0; i < 4; i++) {
            View row = history.songHistoryListAdapter.getView(i, null, list);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.songTitle)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.songArtist)).getText().toString());
        }
        ImageView artwork = history.songHistoryListAdapter.getView(0, null, list).findViewById(R.id.songImage);
        assertEquals(R.drawable.avatar, shadowOf(artwork.getDrawable()).getCreatedFromResId());
        // The avatar placeholder shows first; the downloaded image that replaces it comes from no
        // resource id, hence -1.
        host.waitFor(() -> shadowOf(artwork.getDrawable()).getCreatedFromResId() != R.drawable.avatar);
        assertEquals(-1, shadowOf(artwork.getDrawable()).getCreatedFromResId());

        // a reload's tracks reach the list together with the adapter's notice
        tracksPass(1);
        host.activity.pause().resume();
        // Polls for up to 100 × 20 ms = 2 s, stopping early if the list and adapter counts differ
        // or the main looper has work queued.
        for (int i = 0; i < 100 && list.getCount() == history.songHistoryListAdapter.getCount() && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        // Equal counts show the adapter's new rows never appeared before the list had been told of
        // the change.
        assertEquals(list.getCount(), history.songHistoryListAdapter.getCount());
        host.settle();
        assertEquals(5, list.getCount());
    }

    @Test
    public void failedReadsKeepWhatScreenAndNotificationShow() throws Exception
    {
        // One track has passed, so history holds one row and "No Dash Song" is playing.
        tracksPass(1);
        SongHistoryContentFragment history = historyOf(host.launch(), 1);
        host.play();
        host.pass(5);
        // A path the server returns no data for gives null instead of an exception.
        assertNull(APIManager.getDataFromServer("logo.png"));

        stopStation();
        // With the server stopped, a read gives null instead of throwing.
        assertNull(APIManager.getDataFromServer("NowPlaying"));
        host.pass(5);
        host.activity.pause().resume();
        host.settle();
        // After the failed reads, the notification still shows the last track that was read
        // successfully, and the history keeps its single row.
        assertEquals("No Dash Song", text(host.notification(), Notification.EXTRA_TITLE));
        assertEquals(1, history.songHistoryListAdapter.getCount());
    }

    @Test
    public void imageLoaderShowsOnlyTheUrlAViewLastAskedFor() throws Exception
    {
        ImageLoader loader = new ImageLoader();
        ImageView reused = new ImageView(RuntimeEnvironment.getApplication());
        ImageView other = new ImageView(RuntimeEnvironment.getApplication());
        loader.DisplayImage("http://localhost:8765/artwork/0.png", reused, R.drawable.avatar);
        // The empty URL replaces the earlier request for the reused view, so only that last
        // request may set its image.
        loader.DisplayImage("", reused, R.drawable.avatar);
        loader.DisplayImage("http://localhost:8765/artwork/0.png", other, R.drawable.avatar);
        // Waiting for the executor lets every download finish before settle runs the posted image
        // updates.
        loader.executorService.shutdown();
        loader.executorService.awaitTermination(5, TimeUnit.SECONDS);
        host.settle();

        assertEquals(R.drawable.avatar, shadowOf(reused.getDrawable()).getCreatedFromResId());
        assertEquals(-1, shadowOf(other.getDrawable()).getCreatedFromResId());
    }
}
