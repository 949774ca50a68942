/*
 * Describes a byte range that can be read, given as a file descriptor, a start offset and a
 * length, together with a display title. It can cross process boundaries as a Parcelable.
 * FileManager builds these from asset descriptors or file streams and passes that stream as the
 * owner. When a DataSource is rebuilt from a parcel, the ParcelFileDescriptor read there becomes
 * the owner. writeToParcel writes the descriptor, offset, length and title in that order, and the
 * Parcel constructor must read them back in the same order.
 */
package com.galrolia.library.audio.model.file;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.Closeable;
import java.io.FileDescriptor;

public class DataSource implements Parcelable {

    private final FileDescriptor fileDescriptor;
    private final long offset;
    private final long length;
    private final String title;
    /**
     * The stream or descriptor that fileDescriptor belongs to. It is kept for as long as this
     * source, so that its finalizer cannot close the descriptor while the source is still read.
     */
    private Closeable owner;

    /**
     * Used by FileManager; the title stays at the default set by the three-argument constructor.
     */
    public DataSource(Closeable owner, FileDescriptor fileDescriptor, long offset, long length) {
        this(fileDescriptor, offset, length);
        this.owner = owner;
    }

    public DataSource(FileDescriptor fileDescriptor, long offset, long length) {
        this.fileDescriptor = fileDescriptor;
        this.offset = offset;
        this.length = length;
        // Default title for sources built without one; toString shows it as well.
        this.title = "No Title";
    }

    /**
     * Leaves owner null, so the caller must keep whatever object holds the descriptor reachable
     * while the source is read.
     */
    public DataSource(FileDescriptor fileDescriptor, long offset, long length, String title) {
        this.fileDescriptor = fileDescriptor;
        this.offset = offset;
        this.length = length;
        this.title = title;
    }

    public FileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    public long getLength() {
        return length;
    }

    public long getOffset() {
        return offset;
    }

    public String getTitle() {
        return title;
    }

    public DataSource(Parcel in) {
        // Reads must follow writeToParcel's order: descriptor, offset, length, title.
        ParcelFileDescriptor parcelFileDescriptor = in.readFileDescriptor();
        this.owner = parcelFileDescriptor;
        this.fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        this.offset = in.readLong();
        this.length = in.readLong();
        this.title = in.readString();
    }

    @Override
    public int describeContents() {
        // Required because the parcel carries a file descriptor.
        return CONTENTS_FILE_DESCRIPTOR;
    }

    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes is the contract with the Parcel constructor; adding a field
        // means adding it at the same position in both.
        out.writeFileDescriptor(fileDescriptor);
        out.writeLong(offset);
        out.writeLong(length);
        out.writeString(title);
    }

    public static final Parcelable.Creator<DataSource> CREATOR = new Creator<DataSource>() {

        public DataSource[] newArray(int size) {
            return new DataSource[size];
        }

        public DataSource createFromParcel(Parcel source) {
            return new DataSource(source);
        }
    };

    @Override
    public String toString() {
        // Returns only the title, so that is what shows wherever the object is turned into a
        // string.
        return title;
    }
}
