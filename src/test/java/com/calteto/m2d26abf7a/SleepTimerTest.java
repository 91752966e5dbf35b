/*
 * Checks the sleep timer panel against a playing stream. Setting a time hides the pickers, shows a
 * confirmation dialog and a countdown, and when the timer ends playback stops and the pickers
 * return. Pressing the same button again cancels the timer. Leaving for the history and coming
 * back shows the time still left, read from ConfigSingleton.
 */
package com.calteto.m2d26abf7a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest
{
    Host host = new Host();
    MainActivity main;
    ConfigSingleton config = ConfigSingleton.getInstance();

    @Before
    public void playThenOpenSleepTimer()
    {
        main = host.launch();
        host.play();
        // Play has sounded for 1 s before the sleep panel opens, so every test starts with
        // playback going.
        main.findViewById(R.id.sleepButton).performClick();
        host.settle();
    }

    private void startTimer(int hours, int minutes)
    {
        ((NumberPicker) main.findViewById(R.id.hourPicker)).setValue(hours);
        ((NumberPicker) main.findViewById(R.id.minutePicker)).setValue(minutes);
        // The same button starts the timer and, pressed again, cancels it, which
        // stopCancelsTheTimer relies on.
        main.findViewById(R.id.sleepTimerBtn).performClick();
        host.settle();
    }

    private String countdown()
    {
        return ((TextView) main.findViewById(R.id.sleepTimerView)).getText().toString();
    }

    @Test
    public void timerStopsPlaybackWhenItEnds()
    {
        startTimer(0, 1);
        TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Sleep Timer Set", title.getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.hourPicker).getVisibility());
        // Whole seconds, floored: Robolectric's clock moves a few ms while the dialog shows
        assertEquals("00:00:59", countdown());

        // 59 s is still short of the 60000 ms timer, so playback must still be going. The next
        // second fires onFinish.
        host.pass(59);
        assertTrue(config.getMediaPlayerPlaying());
        host.pass(1);
        assertFalse(config.getMediaPlayerPlaying());
        assertEquals("Stopped", host.info());
        assertEquals(View.VISIBLE, main.findViewById(R.id.hourPicker).getVisibility());
    }

    @Test
    public void stopCancelsTheTimer()
    {
        startTimer(0, 1);
        main.findViewById(R.id.sleepTimerBtn).performClick();
        // 120 s is well past the cancelled minute, so a timer still running would have stopped
        // playback.
        host.pass(120);

        assertTrue(config.getMediaPlayerPlaying());
        assertEquals(View.VISIBLE, main.findViewById(R.id.minutePicker).getVisibility());
    }

    @Test
    public void reopeningShowsTheTimeLeft()
    {
        startTimer(0, 1);
        host.pass(20);
        main.findViewById(R.id.historyButton).performClick();
        host.settle();
        main.findViewById(R.id.sleepButton).performClick();
        host.settle();

        // 60 s minus the 20 s passed, minus the few ms spent switching panels, leaves just under
        // 40 s, which shows as 39.
        assertEquals("00:00:39", countdown());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.minutePicker).getVisibility());
    }
}
