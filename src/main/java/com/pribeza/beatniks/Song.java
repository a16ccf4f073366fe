/*
 * Plain track record that Gson writes and reads as the stored credit list.
 */
package com.pribeza.beatniks;

public class Song {
    public String title;
    public String artist;
    public String album;
    public int duration;
}
