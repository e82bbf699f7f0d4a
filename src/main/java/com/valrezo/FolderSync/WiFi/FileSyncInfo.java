package com.valrezo.FolderSync.WiFi;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.CharacterCodingException;

import com.valrezo.tools.FileNameUtils;

/**
 * <p/>
 * <p>Contains information about a file, such as its path, its sync status, and whether
 * it is read-only or hidden.
 */
public class FileSyncInfo
    extends SyncEntry
    implements Parcelable
{

    /**
     * Derived from the file name.
     */
    public String extension = "";

    /**
     * The general kind of content in the file.
     */
    public FileKind kind = FileKind.Other;

    /**
     * A note about the file, as sent by the host.
     */
    public String note = "";

    /**
     * Read the information of a local file.
     *
     * @param file          File to describe.
     * @param syncStartTime When we started our last sync with the file.
     * @param syncSet       The sync task the file belongs to.
     * @param host          Information about the connected host.
     */
    public FileSyncInfo(File file, long syncStartTime, FolderPair syncSet, HostInfo host)
    {
        // The path is stored in remote form, while parentPath keeps the local parent.
        this.path = SyncFileHelper.toRemotePath(file.getAbsolutePath(), syncSet, host);
        this.parentPath = file.getParent();
        this.name = file.getName();
        // For "a.txt" it holds "txt".
        this.extension = FileNameUtils.getExtension(this.name);
        this.kind = SyncFileHelper.getFileKind(file);
        this.lastSyncTime = syncStartTime;
        this.size = file.length();
        this.transferred = 0;
        // Converts milliseconds to seconds, for example 2999 ms becomes 2 s.
        this.modifiedSeconds = file.lastModified() / 1000; // milliseconds/1000
        // seconds
        this.symlink = false;
        this.pending = false;
        this.conflict = false;
        this.hidden = file.isHidden();
        this.readOnly = !file.canWrite();
        this.checked = false;
    }

    /**
     * Read information about a given file stored within a buffer, as
     * typically sent by the remote host.
     *
     * @param buffer Used to store a message sent by the server.
     * @param host   Information about the connected host.
     * @throws java.nio.charset.CharacterCodingException If string is improperly encoded.
     */
    public FileSyncInfo(byte[] buffer, HostInfo host)
        throws CharacterCodingException
    {
        ByteReader byteReader = new ByteReader(buffer);

        this.path = byteReader.readString();
        this.parentPath = byteReader.readString();
        this.name = byteReader.readString();
        this.extension = byteReader.readString();
        // The host sends the kind as an ordinal byte, so the host's list must keep FileKind's
        // order. An out-of-range byte throws ArrayIndexOutOfBoundsException.
        this.kind = FileKind.values()[byteReader.readByte()];
        this.size = byteReader.readLong();
        this.transferred = byteReader.readLong();
        this.modifiedSeconds = byteReader.readLong();
        this.symlink = byteReader.readBoolean();
        this.pending = byteReader.readBoolean();
        this.conflict = byteReader.readBoolean();
        this.hidden = byteReader.readBoolean();
        this.readOnly = byteReader.readBoolean();
        this.checked = byteReader.readBoolean();
        this.note = byteReader.readString();
    }

    @Override
    public boolean isFile()
    {
        return true;
    }

    @Override
    public boolean isFolder()
    {
        return false;
    }

    // Parcelable methods

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(path);
        dest.writeString(parentPath);
        dest.writeString(name);
        dest.writeString(extension);
        // The kind is stored by name rather than ordinal, so valueOf in the Parcel constructor
        // must see a name that still exists.
        dest.writeString(kind.name());
        dest.writeLong(lastSyncTime);
        dest.writeLong(size);
        dest.writeLong(transferred);
        dest.writeLong(modifiedSeconds);
        dest.writeInt(this.symlink ? 1 : 0);
        dest.writeInt(this.pending ? 1 : 0);
        dest.writeInt(this.conflict ? 1 : 0);
        dest.writeInt(this.hidden ? 1 : 0);
        dest.writeInt(this.readOnly ? 1 : 0);
        dest.writeInt(this.checked ? 1 : 0);
        dest.writeString(note);
    }

    public static final Parcelable.Creator<FileSyncInfo> CREATOR = new Parcelable.Creator<FileSyncInfo>()
    {
        @Override
        public FileSyncInfo createFromParcel(Parcel in)
        {
            return new FileSyncInfo(in);
        }

        @Override
        public FileSyncInfo[] newArray(int size)
        {
            return new FileSyncInfo[size];
        }
    };

    private FileSyncInfo(Parcel in)
    {
        this.path = in.readString();
        this.parentPath = in.readString();
        this.name = in.readString();
        this.extension = in.readString();
        this.kind = FileKind.valueOf(in.readString());
        this.lastSyncTime = in.readLong();
        this.size = in.readLong();
        this.transferred = in.readLong();
        this.modifiedSeconds = in.readLong();
        this.symlink = (in.readInt() != 0);
        this.pending = (in.readInt() != 0);
        this.conflict = (in.readInt() != 0);
        this.hidden = (in.readInt() != 0);
        this.readOnly = (in.readInt() != 0);
        this.checked = (in.readInt() != 0);
        this.note = in.readString();
    }

    /**
     * Identity depends only on path, which must not be null; two entries with the same path are
     * equal even if their other fields differ.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o instanceof FileSyncInfo)
        {
            FileSyncInfo other = (FileSyncInfo) o;
            return (path.equals(other.path));
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Kept consistent with equals by hashing only the path.
        return path.hashCode();
    }
}
