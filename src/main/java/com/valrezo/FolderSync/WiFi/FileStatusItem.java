/*
 * Status list entry for one file that wraps its FileSyncInfo. The label and path come from that
 * info, and the icon is chosen from the file's kind. It can be parcelled and never shows an expand
 * arrow.
 */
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
        // Each FileKind maps to its own icon number from 3 to 11 in enum order, so Photo gives 9;
        // the switch covers every FileKind value.
        switch (syncInfo.kind)
        {
            case Archive:
                iconNumber = 3;
                break;
            case Audio:
                iconNumber = 4;
                break;
            case Code:
                iconNumber = 5;
                break;
            case Document:
                iconNumber = 6;
                break;
            case Graphic:
                iconNumber = 7;
                break;
            case Other:
                iconNumber = 8;
                break;
            case Photo:
                iconNumber = 9;
                break;
            case Video:
                iconNumber = 10;
                break;
            case Web:
                iconNumber = 11;
                break;
        }
        progress = 0;
        open = false;
        this.visible = visible;
    }

    @Override
    public String getLabel()
    {
        return syncInfo.name;
    }

    @Override
    public boolean showsExpandArrow()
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
        // Fields are read in the order writeToParcel writes them, and the FileSyncInfo class
        // loader is passed so the nested parcelable can be rebuilt.
        this.syncInfo = in.readParcelable(FileSyncInfo.class.getClassLoader());
        this.iconNumber = in.readInt();
        this.progress = in.readInt();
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
        dest.writeInt(iconNumber);
        dest.writeInt(progress);
        dest.writeInt(this.open ? 1 : 0);
        dest.writeInt(this.visible ? 1 : 0);
    }

    /**
     * The Parcelable creator is the inherited FILE_CREATOR, published under this class so the
     * platform finds it by this class's name.
     */
    public static final Parcelable.Creator<FileStatusItem> CREATOR = FileStatusItem.FILE_CREATOR;
}
