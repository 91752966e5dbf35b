/*
 * Launches MainActivity through Host, lets it settle, then prints the status text, the play, sleep
 * and history button labels, and the notification's info and actions; nothing is asserted.
 */
package com.calteto.m2d26abf7a;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints what the main screen and the
 * notification show. Run by the README's start command, not by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void start()
    {
        Host host = new Host();
        MainActivity main = host.launch();
        // Reading only after settling means the printed texts come from the running activity and
        // service rather than the freshly inflated layout.
        host.settle();
        System.out.println("Main screen: " + main.statusText.getText() + " [" + main.playButton.getText() + "] ["
                + ((TextView) main.findViewById(R.id.sleepButton)).getText() + "] ["
                + ((TextView) main.findViewById(R.id.historyButton)).getText() + "]");
        System.out.println("Notification: " + host.info() + " with " + host.actions());
    }
}
