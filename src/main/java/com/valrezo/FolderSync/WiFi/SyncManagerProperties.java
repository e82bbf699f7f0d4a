/*
 * Holds the sync manager's settings (four private flags, a public verbose flag and a HostInfo) and
 * carries them through an Android Parcel. writeToParcel puts the five flags down as ints, 1 for
 * true and 0 for false, followed by hostInfo. The private Parcel constructor reads them back in
 * that exact order. A new instance starts with enabled true, every other flag false and hostInfo
 * null.
 */
package com.valrezo.FolderSync.WiFi;

import android.os.Parcel;
import android.os.Parcelable;

public class SyncManagerProperties implements Parcelable
{
    private boolean enabled = true;
    private boolean notifyOnComplete = false;
    private boolean allowMobileData = false;
    private boolean runInBackground = false;
    public boolean verbose = false;

    public HostInfo hostInfo = null;

    public SyncManagerProperties()
    {
    }

    /**
     * Reads must follow writeToParcel field for field, or each value lands in the wrong flag; any
     * nonzero int reads back as true.
     */
    private SyncManagerProperties(Parcel opts)
    {
        this.enabled = opts.readInt() != 0;
        this.notifyOnComplete = opts.readInt() != 0;
        this.allowMobileData = opts.readInt() != 0;
        this.runInBackground = opts.readInt() != 0;
        this.verbose = opts.readInt() != 0;

        // The HostInfo class loader is passed so the Parcel can find the class it needs to rebuild
        // the nested object.
        this.hostInfo = opts.readParcelable(HostInfo.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(this.enabled ? 1 : 0);
        out.writeInt(this.notifyOnComplete ? 1 : 0);
        out.writeInt(this.allowMobileData ? 1 : 0);
        out.writeInt(this.runInBackground ? 1 : 0);
        out.writeInt(this.verbose ? 1 : 0);

        out.writeParcelable(hostInfo, 0);
    }

    public static final Parcelable.Creator<SyncManagerProperties> CREATOR = new Parcelable.Creator<SyncManagerProperties>()
    {
        public SyncManagerProperties createFromParcel(Parcel in)
        {
            return new SyncManagerProperties(in);
        }

        public SyncManagerProperties[] newArray(int size)
        {
            return new SyncManagerProperties[size];
        }
    };
}
