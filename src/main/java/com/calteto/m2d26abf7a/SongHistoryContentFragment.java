/*
 * Shows recent tracks in a ListView and reloads them each time the fragment resumes. getHistory
 * fetches the "History" data on a background thread and turns each track into a Song, splitting
 * the title as "Artist - Song". It hands the result to the UI thread through the activity saved in
 * onAttach. The adapter is given this fragment's songs list, so refilling that list and calling
 * notifyDataSetChanged refreshes the view.
 */
package com.calteto.m2d26abf7a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment
{
    /**
     * Saved in onAttach only when the context is an Activity. getHistory uses it for
     * runOnUiThread.
     */
    Activity activity;
    /**
     * Passed to the adapter and changed only on the UI thread.
     */
    ArrayList<Song> songs = new ArrayList<Song>();
    SongHistoryListAdapter songHistoryListAdapter;
    View rootView;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.song_history, container, false);

        initListView();

        return rootView;
    }

    @Override
    public void onResume()
    {
        Log.d("RESUMING", "RESUMING");
        // Runs on every resume, so returning to this screen fetches the list again.
        getHistory();
        super.onResume();
    }

    private void initListView()
    {
        // Passes this fragment's songs list, which getHistory later refills in place.
        songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), songs);

        ListView lv = rootView.findViewById(R.id.lvMain);
        lv.setAdapter(songHistoryListAdapter);
    }

    /**
     * Fetches on a background thread into a new list, then puts it in the adapter's list and
     * notifies the adapter on the UI thread. If the fetch or a track fails, the old list stays as
     * it was.
     */
    private void getHistory()
    {

        // Load the song history in the background
        Thread thread = new Thread()
        {
            public void run()
            {
                JSONObject data = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();
                if (data != null) {
                   try {
                       JSONArray tracks = data.getJSONArray("tracks");
                       // Filled off the UI thread and swapped in only at the end, so the adapter
                       // never reads a half-built list.
                       final ArrayList<Song> loaded = new ArrayList<Song>();
                       for(int i = 0; i < tracks.length(); i++) {
                           JSONObject object = tracks.getJSONObject(i);
                           String newTitle = "";
                           String newSubTitle = "";
                           // Same split as the player's now-playing poll: "A - B" gives artist A
                           // and title B, and a title without " - " has no artist.
                           if (!object.getString("title").contains(" - ")) {
                               newTitle = object.getString("title");
                           } else {
                               String parts[] = object.getString("title").split(" - ");

                               if (parts.length != 0) {
                                   if (parts.length == 1) {
                                       newTitle = parts[0];
                                   } else {
                                       newSubTitle = parts[0];
                                       newTitle = parts[1];
                                   }
                               }
                           }

                           // Only live streams get the track's small artwork URL. The big image
                           // and the time are always left empty.
                           if (config.getLive()) {
                               loaded.add(new Song(newTitle, newSubTitle, object.getString("artwork_url"), "", ""));
                           } else {
                               loaded.add(new Song(newTitle, newSubTitle, "", "", ""));
                           }
                       }
                       activity.runOnUiThread(new Runnable()
                       {
                           @Override
                           public void run()
                           {
                               songs.clear();
                               songs.addAll(loaded);
                               songHistoryListAdapter.notifyDataSetChanged();
                           }
                       });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }
}
