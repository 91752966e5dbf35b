/*
 * Reacts to connectivity broadcasts by checking the active network and the shared player state,
 * then asks ConfigSingleton to rebuild the player on the main looper.
 */
package com.calteto.m2d26abf7a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reconnects the stream when the network comes back while playback is wanted but silent.
 */
public class NetworkStateReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // All three checks matter. Without a connection, a reconnect would fail again. Without
        // isPlaying, a user who chose to stop would hear audio. A sounding player would be
        // replaced for no reason. getActiveNetworkInfo returns null when there is no network.
        if (network != null && network.isConnected() && config.isPlaying && !config.getMediaPlayerPlaying()) {
            config.reconnectMedia();
        }
    }
}
