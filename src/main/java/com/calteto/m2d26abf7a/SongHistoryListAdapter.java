/*
 * Shows a list of Song objects as rows. Each row is a song_item layout filled with the song's
 * title, artist and time, and its image is handed to an ImageLoader along with an avatar drawable.
 */
package com.calteto.m2d26abf7a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater; 
    ArrayList<Song> objects;
	public ImageLoader imageLoader;
    
    SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
      ctx = context;
      objects = songs;
      lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      imageLoader = new ImageLoader();
      // The loader is new for each adapter, and clearCache runs once, here in the constructor.
      imageLoader.clearCache();
    }

    // кол-во элементов
    @Override
    public int getCount() {
      return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
      return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
      // The id is just the position, so it changes when the list is reordered.
      return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = convertView;
        if (view == null) {
        	// Inflates a new row only when none is offered for reuse, without attaching it to
        	// parent.
        	view = lInflater.inflate(R.layout.song_item, parent, false);
        }

        // Positions at or past the list size return the row without filling it.
        if (position < getCount()) {
	        Song s = getSong(position);
	
	        if (s != null) {
		        ((TextView) view.findViewById(R.id.songTitle)).setText(s.title);
		        ((TextView) view.findViewById(R.id.songArtist)).setText(s.artist);
		        ((TextView) view.findViewById(R.id.songTime)).setText(s.time);
		        imageLoader.DisplayImage(s.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
	        }
        }
        return view;
    }

    Song getSong(int position) {
      // ArrayList.get throws IndexOutOfBoundsException for a negative or too large position.
      return ((Song) getItem(position));
    }
}
