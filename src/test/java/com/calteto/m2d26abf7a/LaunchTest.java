/*
 * Checks a cold launch. MainActivity shows Stopped with a Play button, and its INTENT_START brings
 * up PlayerService with a Stopped notification. That notification has Alarm, Play and Song History
 * actions, and tapping it reopens MainActivity with ACTION_MAIN.
 */
package com.calteto.m2d26abf7a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void launcherStartsPlayerServiceWithStoppedNotification()
    {
        Host host = new Host();
        MainActivity main = host.launch();

        assertEquals("Stopped", main.statusText.getText().toString());
        assertEquals("Play", main.playButton.getText().toString());
        assertEquals("Stopped", host.info());
        assertEquals("Alarm, Play, Song History", host.actions());
        // isForegroundStopped is false, so the service stays in the foreground even while nothing
        // plays.
        assertFalse(shadowOf(host.service.get()).isForegroundStopped());
        Intent tap = shadowOf(host.notification().contentIntent).getSavedIntent();
        assertEquals(PlayerService.ACTION_MAIN, tap.getAction());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }
}
