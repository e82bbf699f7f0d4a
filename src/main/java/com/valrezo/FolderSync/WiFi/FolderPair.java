/*
 * Holds the settings of one sync task: host and device paths, direction, option flags, collision
 * policy, filename filter and enabled state, plus running byte counts. A pair is built either from
 * explicit values or from the stored settings of the task being created. It is compared by its
 * settings in equals and moved between components as a Parcel, whose layout writeToParcel fixes
 * and the private Parcel constructor reads back in the same order.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p/>
 * <p>Contains the folder and sync properties for a single task.
 */
public class FolderPair
    implements Parcelable
{
    /**
     * Neither byte count is part of equals, but both are written to the Parcel.
     */
    public long bytesDone = 0;

    public long totalBytes = 0;

    private int syncId;
    private String taskName;
    private String hostPath;
    private String localPath;
    private SyncDirection direction;
    private boolean syncSubfolders;
    private boolean syncDeletes;
    private boolean syncEmptyFolders;
    private boolean skipIllegalNames;
    private boolean checkMD5;
    private boolean keepConflictCopies;
    private CollisionPolicy collisionPolicy;
    /**
     * The filter takes part in equals, so RegexFilenameFilter's own equals decides whether two
     * pairs with different patterns match.
     */
    private RegexFilenameFilter filter;
    private boolean enabled;

    /**
     * Create a new sync task with the given settings.
     */
    public FolderPair(int syncId, String taskName, String hostPath, String localPath, SyncDirection direction, boolean syncSubfolders, boolean syncDeletes, boolean syncEmptyFolders, boolean skipIllegalNames, boolean checkMD5, boolean keepConflictCopies, CollisionPolicy collisionPolicy, RegexFilenameFilter filter, boolean enabled)
    {
        // Arguments are stored as given, with no null checks; a null direction or collisionPolicy
        // makes writeToParcel throw, since it calls name() on them.
        this.syncId = syncId;
        this.taskName = taskName;
        this.hostPath = hostPath;
        this.localPath = localPath;
        this.direction = direction;
        this.syncSubfolders = syncSubfolders;
        this.syncDeletes = syncDeletes;
        this.syncEmptyFolders = syncEmptyFolders;
        this.skipIllegalNames = skipIllegalNames;
        this.checkMD5 = checkMD5;
        this.keepConflictCopies = keepConflictCopies;
        this.collisionPolicy = collisionPolicy;
        this.filter = filter;
        this.enabled = enabled;
    }

    /**
     * Load the task being created from the settings.
     *
     * @param context For reading the settings.
     */
    public FolderPair(Context context)
    {
        // Every field is read from the stored creation settings, and the byte counts stay at zero.
        syncId = SyncSettings.getCreateTaskId(context);
        taskName = SyncSettings.getCreateTaskName(context);
        hostPath = SyncSettings.getCreateHostPath(context);
        localPath = SyncSettings.getCreateLocalPath(context);
        direction = SyncSettings.getCreateDirection(context);
        syncSubfolders = SyncSettings.isCreateSyncSubs(context);
        syncDeletes = SyncSettings.isCreateSyncDeletes(context);
        syncEmptyFolders = SyncSettings.isCreateSyncEmpty(context);
        skipIllegalNames = SyncSettings.isCreateSkipIllegal(context);
        checkMD5 = SyncSettings.isCreateCheckMD5(context);
        keepConflictCopies = SyncSettings.isCreateConflicts(context);
        collisionPolicy = SyncSettings.getCreateCollisionPolicy(context);
        // Both pattern settings are newline-separated text, so "*.txt\n*.jpg" gives the two
        // wildcards *.txt and *.jpg. Java's split drops trailing empty strings, so a trailing
        // newline adds no empty pattern, but an empty setting still gives one empty string.
        filter = new RegexFilenameFilter(
            SyncSettings.getCreateRegexes(context).split("\n"),
            SyncSettings.getCreateWildcards(context).split("\n"));
        enabled = SyncSettings.isCreateEnabled(context);
    }

    /**
     * Two pairs are equal when all settings except the id and the enabled state match.
     */
    @Override
    public boolean equals(Object o)
    {
        // taskName, hostPath, localPath and filter must be non-null in this object, or equals
        // throws.
        boolean areEqual = false;

        // A null argument or an object of another type gives false through instanceof.
        if (o instanceof FolderPair)
        {
            // Strings and the filter are compared with equals, while enums and flags use ==, which
            // is enough because enum constants are singletons.
            FolderPair pair = (FolderPair) o;
            // syncId, enabled and the byte counts are left out, so a task matches an existing
            // one with the same settings. hashCode is not overridden to match.
            areEqual = (taskName.equals(pair.taskName)) &&
                (hostPath.equals(pair.hostPath)) &&
                (localPath.equals(pair.localPath)) &&
                (direction == pair.direction) &&
                (syncSubfolders == pair.syncSubfolders) &&
                (syncDeletes == pair.syncDeletes) &&
                (syncEmptyFolders == pair.syncEmptyFolders) &&
                (skipIllegalNames == pair.skipIllegalNames) &&
                (checkMD5 == pair.checkMD5) &&
                (keepConflictCopies == pair.keepConflictCopies) &&
                (collisionPolicy == pair.collisionPolicy) &&
                (filter.equals(pair.filter));
        }

        return areEqual;
    }

    public int getSyncId()
    {
        return syncId;
    }

    public String getTaskName()
    {
        return taskName;
    }

    /**
     * @return the hostPath
     */
    public String getHostPath()
    {
        return hostPath;
    }

    /**
     * @return the localPath
     */
    public String getLocalPath()
    {
        return localPath;
    }

    /**
     * The direction to transfer files.
     *
     * @return the direction
     */
    public SyncDirection getDirection()
    {
        return direction;
    }

    public boolean isSyncSubfolders()
    {
        return syncSubfolders;
    }

    public boolean isSyncDeletes()
    {
        return syncDeletes;
    }

    public boolean isSyncEmptyFolders()
    {
        return syncEmptyFolders;
    }

    public boolean isSkipIllegalNames()
    {
        return skipIllegalNames;
    }

    public boolean isCheckMD5()
    {
        return checkMD5;
    }

    public boolean isKeepConflictCopies()
    {
        return keepConflictCopies;
    }

    /**
     * When a conflict exists, this determines the action taken by the sync.
     *
     * @return the collisionPolicy
     */
    public CollisionPolicy getCollisionPolicy()
    {
        return collisionPolicy;
    }

    /**
     * @return the filter
     */
    public RegexFilenameFilter getFilter()
    {
        return filter;
    }

    /**
     * True if this sync is enabled.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * enabled is the only setting that can change after construction; because equals ignores it,
     * toggling it never changes whether two pairs match.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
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
        dest.writeInt(syncId);
        dest.writeString(taskName);
        dest.writeString(hostPath);
        dest.writeString(localPath);
        // Enums are written by name and read back with valueOf, so renaming a SyncDirection or
        // CollisionPolicy constant breaks reading of Parcels written under the old name.
        dest.writeString(direction.name());
        dest.writeInt(syncSubfolders ? 1 : 0);
        dest.writeInt(syncDeletes ? 1 : 0);
        dest.writeInt(syncEmptyFolders ? 1 : 0);
        dest.writeInt(skipIllegalNames ? 1 : 0);
        dest.writeInt(checkMD5 ? 1 : 0);
        dest.writeInt(keepConflictCopies ? 1 : 0);
        dest.writeString(collisionPolicy.name());
        // The filter is written as a nested Parcelable with flags 0 and rebuilt in the constructor
        // with RegexFilenameFilter's class loader.
        dest.writeParcelable(filter, 0);
        dest.writeInt(enabled ? 1 : 0);
        // The byte counts go last, after enabled, and are read back last.
        dest.writeLong(bytesDone);
        dest.writeLong(totalBytes);
    }

    public static final Parcelable.Creator<FolderPair> CREATOR = new Parcelable.Creator<FolderPair>()
    {
        @Override
        public FolderPair createFromParcel(Parcel in)
        {
            return new FolderPair(in);
        }

        @Override
        public FolderPair[] newArray(int size)
        {
            return new FolderPair[size];
        }
    };

    private FolderPair(Parcel in)
    {
        // Reads must match writeToParcel field for field: id, three strings, direction name, six
        // flags, policy name, filter, enabled, then the two byte counts.
        this.syncId = in.readInt();
        this.taskName = in.readString();
        this.hostPath = in.readString();
        this.localPath = in.readString();
        // valueOf throws IllegalArgumentException for an unknown name, so a mismatched writer
        // fails here instead of producing a wrong direction.
        this.direction = SyncDirection.valueOf(in.readString());
        this.syncSubfolders = (in.readInt() != 0);
        this.syncDeletes = (in.readInt() != 0);
        this.syncEmptyFolders = (in.readInt() != 0);
        this.skipIllegalNames = (in.readInt() != 0);
        this.checkMD5 = (in.readInt() != 0);
        this.keepConflictCopies = (in.readInt() != 0);
        this.collisionPolicy = CollisionPolicy.valueOf(in.readString());
        this.filter = in.readParcelable(RegexFilenameFilter.class.getClassLoader());
        this.enabled = (in.readInt() != 0);
        this.bytesDone = in.readLong();
        this.totalBytes = in.readLong();
    }
}
