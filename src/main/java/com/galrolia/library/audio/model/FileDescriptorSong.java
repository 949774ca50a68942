/*
 * A Song played from a raw FileDescriptor, optionally limited to a byte range. Callers may set the
 * public offset and length fields after construction; makeDataSource reads them on each call, so a
 * change applies the next time a player is prepared.
 */
package com.galrolia.library.audio.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.FileDescriptor;
import java.io.IOException;

public class FileDescriptorSong extends Song {

    public FileDescriptor fileDescriptor;
    /**
     * Byte position in the descriptor where playback begins; the default 0 starts at the
     * beginning.
     */
    public long offset = 0;
    /**
     * Zero, the default, or any negative value means no explicit length, because makeDataSource
     * only uses values greater than zero.
     */
    public long length = 0;

    public FileDescriptorSong(@NonNull String title, @Nullable Bitmap image, @NonNull FileDescriptor fileDescriptor) {
        super(title, image);
        this.fileDescriptor = fileDescriptor;
    }

    public FileDescriptorSong(@NonNull String title, @NonNull FileDescriptor fileDescriptor) {
        super(title);
        this.fileDescriptor = fileDescriptor;
    }

    @Override
    public void makeDataSource(Context context, MediaPlayer player)
            throws IOException, IllegalStateException, SecurityException {
        // Plays length bytes from offset; a length of 0 plays on to the end of the descriptor, as
        // MediaPlayer's own whole-descriptor form does.
        player.setDataSource(fileDescriptor, offset, length > 0 ? length : 0x7ffffffffffffffL);
    }

}
