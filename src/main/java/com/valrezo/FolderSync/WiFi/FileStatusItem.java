package com.valrezo.FolderSync.WiFi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p/>
 * <p>A status entry for a single file in the sync status list.
 */
public class FileStatusItem
    extends SyncStatusItem
{
    private FileSyncInfo syncInfo;

    public FileStatusItem(FileSyncInfo syncInfo, boolean visible)
    {
        this.syncInfo = syncInfo;
        // Maps each kind to a fixed value from 3 to 11, in the same order as FileKind.
        switch (syncInfo.kind)
        {
            case Archive:
                primaryValue = 3;
                break;
            case Audio:
                primaryValue = 4;
                break;
            case Code:
                primaryValue = 5;
                break;
            case Document:
                primaryValue = 6;
                break;
            case Graphic:
                primaryValue = 7;
                break;
            case Other:
                primaryValue = 8;
                break;
            case Photo:
                primaryValue = 9;
                break;
            case Video:
                primaryValue = 10;
                break;
            case Web:
                primaryValue = 11;
                break;
        }
        secondaryValue = 0;
        open = false;
        this.visible = visible;
    }

    @Override
    public String getLabel()
    {
        return syncInfo.name;
    }

    @Override
    public boolean hasChildren()
    {
        return false;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public String getPath()
    {
        return syncInfo.path;
    }

    public FileStatusItem(Parcel in)
    {
        // The read order must match writeToParcel.
        this.syncInfo = in.readParcelable(FileSyncInfo.class.getClassLoader());
        this.primaryValue = in.readInt();
        this.secondaryValue = in.readInt();
        this.open = (in.readInt() != 0);
        this.visible = (in.readInt() != 0);
    }
    /**
     * Flatten this object in to a Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(syncInfo, 0);
        dest.writeInt(primaryValue);
        dest.writeInt(secondaryValue);
        dest.writeInt(this.open ? 1 : 0);
        dest.writeInt(this.visible ? 1 : 0);
    }

    /**
     * Reuses a creator defined in SyncStatusItem.
     */
    public static final Parcelable.Creator<FileStatusItem> CREATOR = FileStatusItem.FILE_CREATOR;
}
