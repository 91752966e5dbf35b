/*
 * Holds one song's title, artist, time and two image URLs; the constructor takes both images
 * before the time.
 */
package com.calteto.m2d26abf7a;

// This object holds the details of a song.
public class Song
{
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    Song(String title, String artist, String smallImage, String bigImage, String time)
    {
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = smallImage;
        this.bigImageUrl = bigImage;
    }
}
