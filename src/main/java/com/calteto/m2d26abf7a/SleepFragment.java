/*
 * Sets and shows a sleep timer. The user picks hours and minutes, the real timer is kept in
 * ConfigSingleton, and this fragment only runs a matching CountDownTimer to show the time left.
 * The button text doubles as the state: "Stop" while a timer runs and "Start" otherwise, and
 * hidePickers and showPickers switch it together with the views. Each time the view is created, a
 * timer already held by the config is picked up again from its remaining time.
 */
package com.calteto.m2d26abf7a;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment
{
    View rootView;
    NumberPicker hours;
    NumberPicker minutes;
    TextView hourText;
    TextView minuteText;
    TextView sleepTimer;
    Button timerBtn;
    ConfigSingleton config;

    /**
     * Display-only timer for the on-screen countdown. It is null once it finishes.
     */
    CountDownTimer countDownTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.sleep, container, false);

        hours = rootView.findViewById(R.id.hourPicker);
        minutes = rootView.findViewById(R.id.minutePicker);
        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);

        // The picker ranges allow at most 23 h 59 min. Wrap is off, so scrolling stops at each
        // end.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = rootView.findViewById(R.id.sleepTimerView);
        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // Handle press of the timer button
        timerBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Stop cancels both the config timer and the display timer and shows the pickers
                // again.
                if (timerBtn.getText().toString().equals("Stop")) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // The duration in ms is hours × 3,600,000 plus minutes × 60,000, so 1 h 30 min
                    // gives 5,400,000. The same value starts the display timer, so both count down
                    // together.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());

                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        // If config already has a sleep timer running, hide the pickers and show the remaining time.
        if (config.getCountDownTimer() != null) {
            hidePickers();
            // Resumes the display from what the config timer has left, because the earlier
            // CountDownTimer was cancelled along with the previous view.
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // The on-screen countdown ends with its views; the config timer goes on
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    private void startTimer(long time)
    {
        // Ticks every 1000 ms, and onTick also fires right at start.
        countDownTimer = new CountDownTimer(time, 1000)
        {

            public void onTick(long millisUntilFinished)
            {
                // Formats HH:MM:SS by removing whole hours and whole minutes. 3,725,000 ms gives 1
                // h, then 62 − 60 = 2 min, then 3725 − 3720 = 5 s, so 01:02:05.
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished), TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                sleepTimer.setText(hms);
            }

            public void onFinish()
            {
                // Cleared so that a later onDestroyView has nothing left to cancel.
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    private void hidePickers()
    {
        timerBtn.setText("Stop");
        // INVISIBLE rather than GONE, so the hidden views keep their place in the layout.
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers()
    {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
       super.onConfigurationChanged(newConfig);
    }

    public void showMsg()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");

        // The handler is empty; pressing OK only closes the dialog.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }
}
