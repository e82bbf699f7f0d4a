/*
 * Describes a folder as a sync entry, built either from a local File or from a host message, and
 * carried between components as a Parcel. For a local folder, fileCount counts only direct
 * children that are files; a host message supplies the count itself. The host message and the
 * Parcel use different field layouts, so each reader must keep the order of its own writer.
 */
package com.valrezo.FolderSync.WiFi;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.CharacterCodingException;

public class DirSyncInfo
    extends SyncEntry
    implements Parcelable
{
    long fileCount = 0;

    public DirSyncInfo(File file)
    {
        this.path = file.getAbsolutePath();
        this.name = file.getName();
        this.transferred = 0;
        // Milliseconds become whole seconds by dropping the remainder, so 1500 ms gives 1.
        this.modifiedSeconds = file.lastModified() / 1000; // milliseconds/1000
        // seconds
        this.symlink = false;
        this.pending = false;
        this.conflict = false;
        this.hidden = file.isHidden();
        this.readOnly = !file.canWrite();
        this.checked = false;
        // figure out file count
        this.fileCount = 0;
        // listFiles returns null when the path is not a readable directory, which leaves the count
        // at zero; subfolders are never counted.
        File[] files = file.listFiles();
        if (files != null)
        {
            for (File child : files)
            {
                if (child.isFile())
                {
                    fileCount++;
                }
            }
        }
    }

    public DirSyncInfo(byte[] buffer, HostInfo host)
        throws CharacterCodingException
    {
        // Fields are read in the order the host writes them: three strings, two longs, six
        // booleans, then the file count.
        ByteReader byteReader = new ByteReader(buffer);

        this.path = byteReader.readString();
        this.parentPath = byteReader.readString();
        this.name = byteReader.readString();
        this.transferred = byteReader.readLong();
        this.modifiedSeconds = byteReader.readLong();
        this.symlink = byteReader.readBoolean();
        this.pending = byteReader.readBoolean();
        this.conflict = byteReader.readBoolean();
        this.hidden = byteReader.readBoolean();
        this.readOnly = byteReader.readBoolean();
        this.checked = byteReader.readBoolean();
        this.fileCount = byteReader.readLong();
    }

    @Override
    public boolean isFile()
    {
        return false;
    }

    @Override
    public boolean isFolder()
    {
        return true;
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
        // Unlike the host message, the Parcel also carries lastSyncTime and size, and booleans go
        // as ints 1 or 0; the private Parcel constructor must read in exactly this order.
        dest.writeString(path);
        dest.writeString(parentPath);
        dest.writeString(name);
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
        dest.writeLong(fileCount);
    }

    public static final Parcelable.Creator<DirSyncInfo> CREATOR = new Parcelable.Creator<DirSyncInfo>()
    {
        @Override
        public DirSyncInfo createFromParcel(Parcel in)
        {
            return new DirSyncInfo(in);
        }

        @Override
        public DirSyncInfo[] newArray(int size)
        {
            return new DirSyncInfo[size];
        }
    };

    private DirSyncInfo(Parcel in)
    {
        this.path = in.readString();
        this.parentPath = in.readString();
        this.name = in.readString();
        this.lastSyncTime = in.readLong();
        this.size = in.readLong();
        this.transferred = in.readLong();
        this.modifiedSeconds = in.readLong();
        // Any nonzero int reads back as true, matching the 1 or 0 written above.
        this.symlink = (in.readInt() != 0);
        this.pending = (in.readInt() != 0);
        this.conflict = (in.readInt() != 0);
        this.hidden = (in.readInt() != 0);
        this.readOnly = (in.readInt() != 0);
        this.checked = (in.readInt() != 0);
        this.fileCount = in.readLong();
    }
}
