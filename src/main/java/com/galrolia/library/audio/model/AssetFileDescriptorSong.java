/*
 * A Song whose audio is a region of a file held by an AssetFileDescriptor; makeDataSource passes
 * the player the descriptor's underlying file descriptor together with its start offset and
 * length.
 */
package com.galrolia.library.audio.model;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

public class AssetFileDescriptorSong extends Song {

    /**
     * Kept for the life of the song and read again on each makeDataSource call; nothing in this
     * class closes it, so its owner decides when it is released.
     */
    private final AssetFileDescriptor descriptor;

    public AssetFileDescriptorSong(@NonNull String title, @NonNull AssetFileDescriptor afd) {
        super(title);
        this.descriptor = afd;
    }

    public AssetFileDescriptorSong(@NonNull String title, @Nullable Bitmap image, @NonNull AssetFileDescriptor afd) {
        super(title, image);
        this.descriptor = afd;
    }

    @Override
    public void makeDataSource(Context context, MediaPlayer player)
            throws IOException, IllegalStateException, SecurityException {
        // The offset and length limit playback to the asset's own bytes inside the containing
        // file.
        player.setDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength());
    }

}
