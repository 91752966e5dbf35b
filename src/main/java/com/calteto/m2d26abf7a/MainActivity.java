/*
 * Runs the main screen. On creation it reflects the shared playback state, asks the player service
 * to start when nothing is wanted, and registers for the service's local status broadcasts. Button
 * presses become intents to PlayerService rather than direct player calls. The lower container
 * shows either the sleep timer or the song history. The launching intent chooses between them on a
 * fresh start, and the buttons choose afterwards.
 */
package com.calteto.m2d26abf7a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The main screen: starts the player service, shows the playback status with a Play/Pause button,
 * and holds the sleep timer or the song history below it.
 */
public class MainActivity extends AppCompatActivity
{
    TextView statusText;
    Button playButton;

    // Follows the player service's broadcasts
    private BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // With this filter, any action other than buffering or play is the stop broadcast,
            // which resets both the status and the button.
            if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(intent.getAction())) {
                // Only the status changes here, so the button keeps its word until a play or stop
                // broadcast arrives.
                statusText.setText("Buffering...");
            } else if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                showStatus("Now Playing", "Pause");
            } else {
                showStatus("Stopped", "Play");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        statusText = findViewById(R.id.statusText);
        playButton = findViewById(R.id.playButton);

        // A running player already has its service and notification
        if (ConfigSingleton.getInstance().getIsMusicPlaying()) {
            showStatus("Now Playing", "Pause");
        } else {
            showStatus("Stopped", "Play");
            // INTENT_START is sent only when nothing is wanted. LaunchTest expects it to bring up
            // the service with a Stopped notification.
            sendToPlayer(PlayerService.INTENT_START);
        }

        // The button's word decides what it asks for
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Pause is shown only after a play broadcast or when playback was already wanted
                // at creation, so the visible text matches the command to send.
                sendToPlayer(playButton.getText().equals("Pause") ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });
        findViewById(R.id.sleepButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showFragment(new SleepFragment());
            }
        });
        findViewById(R.id.historyButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showFragment(new SongHistoryContentFragment());
            }
        });

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        // Registered in onCreate and removed in onDestroy, so status broadcasts reach only a live
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);

        // The notification's Alarm opens the sleep timer; every other start the song history
        if (savedInstanceState == null) {
            if (PlayerService.INTENT_ALARM.equals(getIntent().getAction())) {
                showFragment(new SleepFragment());
            } else {
                showFragment(new SongHistoryContentFragment());
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    private void showStatus(String status, String button)
    {
        statusText.setText(status);
        playButton.setText(button);
    }

    /**
     * startService delivers to a running service or creates one. The action string picks what
     * PlayerService does.
     */
    private void sendToPlayer(String action)
    {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        startService(intent);
    }

    private void showFragment(Fragment fragment)
    {
        // replace keeps at most one fragment in the container. No back stack entry is added, so
        // Back leaves the screen instead of returning to the previous panel.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
