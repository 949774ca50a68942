package com.galrolia.library.audio.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galrolia.library.audio.model.database.Title;

import java.io.IOException;

/**
 * A playable item. Each subclass decides how its audio source is handed to a MediaPlayer.
 * titleData stays null until a caller assigns it.
 */
public abstract class Song {

    public String title;
    public Bitmap image;
    public Title titleData = null;

    public Song(@NonNull String title) {
        this.title = title;
        this.image = null;
    }

    public Song(@NonNull String title, @Nullable Bitmap image) {
        this.title = title;
        this.image = image;
    }

    /**
     * Prepares the MediaPlayer by setting the current datasource.
     * @param context context
     * @param player MediaPlayer to prepare (call its setDataSource() method)
     * @throws IOException
     * @throws IllegalStateException
     * @throws SecurityException
     */
    public abstract void makeDataSource(Context context, MediaPlayer player)
            throws IOException, IllegalStateException, SecurityException;

    @Override
    public String toString() {
        return "Song{" +
                ", title='" + title + '\'' +
                ", image='" + image + '\'' +
                '}';
    }

}
