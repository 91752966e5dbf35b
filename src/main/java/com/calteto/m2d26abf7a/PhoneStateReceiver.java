/*
 * Reads the call state from the telephony broadcast and stops the shared player through
 * ConfigSingleton when a call starts.
 */
package com.calteto.m2d26abf7a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops playback when a call rings or is answered.
 */
public class PhoneStateReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();
        // An idle or missing state is ignored, and nothing happens when playback was not wanted.
        // Nothing here resumes playback after the call ends.
        if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) && config.isPlaying) {
            config.stopMedia();
        }
    }
}
