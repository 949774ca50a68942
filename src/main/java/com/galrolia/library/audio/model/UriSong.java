/*
 * A Song addressed by a Uri, which MediaPlayer resolves through the supplied Context.
 */
package com.galrolia.library.audio.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

public class UriSong extends Song {

    /**
     * Public and mutable; makeDataSource reads it at call time, so reassigning it changes what the
     * next prepared player loads.
     */
    public Uri fileUri;

    public UriSong(@NonNull Uri fileUri, @NonNull String title) {
        super(title);
        this.fileUri = fileUri;
    }

    public UriSong(@NonNull Uri fileUri, @NonNull String title, @Nullable Bitmap image) {
        super(title, image);
        this.fileUri = fileUri;
    }

    @Override
    public void makeDataSource(@NonNull Context context, @NonNull MediaPlayer player)
            throws IOException, IllegalStateException, SecurityException {
        player.setDataSource(context, fileUri);
    }

}
