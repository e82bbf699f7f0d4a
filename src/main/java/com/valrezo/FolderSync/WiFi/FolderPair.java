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
     * Neither timestamp is part of equals, but both are written to the Parcel.
     */
    public long lastSyncStart = 0;

    public long lastSyncEnd = 0;

    private int syncId;
    private String localPath;
    private String remotePath;
    private String remoteRoot;
    private SyncDirection direction;
    private boolean mirrorDeletes;
    private boolean preserveTimes;
    private boolean followLinks;
    private boolean includeHidden;
    private boolean readOnlyTarget;
    private boolean compareContents;
    private CollisionPolicy collisionPolicy;
    private RegexFilenameFilter filter;
    private boolean enabled;

    /**
     * Create a new sync task with the given settings.
     */
    public FolderPair(int syncId, String localPath, String remotePath, String remoteRoot, SyncDirection direction, boolean mirrorDeletes, boolean preserveTimes, boolean followLinks, boolean includeHidden, boolean readOnlyTarget, boolean compareContents, CollisionPolicy collisionPolicy, RegexFilenameFilter filter, boolean enabled)
    {
        this.syncId = syncId;
        this.localPath = localPath;
        this.remotePath = remotePath;
        this.remoteRoot = remoteRoot;
        this.direction = direction;
        this.mirrorDeletes = mirrorDeletes;
        this.preserveTimes = preserveTimes;
        this.followLinks = followLinks;
        this.includeHidden = includeHidden;
        this.readOnlyTarget = readOnlyTarget;
        this.compareContents = compareContents;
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
        // These fields are loaded from setting getters whose names differ from the field names;
        // each field simply holds whatever its getter returns.
        syncId = SyncSettings.getCreateTaskId(context);
        localPath = SyncSettings.getCreateTaskName(context);
        remotePath = SyncSettings.getCreateHostPath(context);
        remoteRoot = SyncSettings.getCreateLocalPath(context);
        direction = SyncSettings.getCreateDirection(context);
        mirrorDeletes = SyncSettings.isCreateSyncSubs(context);
        preserveTimes = SyncSettings.isCreateSyncDeletes(context);
        followLinks = SyncSettings.isCreateSyncEmpty(context);
        includeHidden = SyncSettings.isCreateSkipIllegal(context);
        readOnlyTarget = SyncSettings.isCreateCheckMD5(context);
        compareContents = SyncSettings.isCreateConflicts(context);
        collisionPolicy = SyncSettings.getCreateCollisionPolicy(context);
        // Two separate filter lists come from newline-separated settings; the trailing newline
        // written by FiltersDialog leads split to drop the final empty entry.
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
        // localPath, remotePath, remoteRoot and filter must be non-null in this object, or equals
        // throws.
        boolean areEqual = false;

        if (o instanceof FolderPair)
        {
            FolderPair pair = (FolderPair) o;
            // syncId, enabled and the sync timestamps are left out, so a task matches an existing
            // one with the same settings. hashCode is not overridden to match.
            areEqual = (localPath.equals(pair.localPath)) &&
                (remotePath.equals(pair.remotePath)) &&
                (remoteRoot.equals(pair.remoteRoot)) &&
                (direction == pair.direction) &&
                (mirrorDeletes == pair.mirrorDeletes) &&
                (preserveTimes == pair.preserveTimes) &&
                (followLinks == pair.followLinks) &&
                (includeHidden == pair.includeHidden) &&
                (readOnlyTarget == pair.readOnlyTarget) &&
                (compareContents == pair.compareContents) &&
                (collisionPolicy == pair.collisionPolicy) &&
                (filter.equals(pair.filter));
        }

        return areEqual;
    }

    public int getSyncId()
    {
        return syncId;
    }

    public String getLocalPath()
    {
        return localPath;
    }

    /**
     * @return the remotePath
     */
    public String getRemotePath()
    {
        return remotePath;
    }

    /**
     * @return the remoteRoot
     */
    public String getRemoteRoot()
    {
        return remoteRoot;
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

    public boolean isMirrorDeletes()
    {
        return mirrorDeletes;
    }

    public boolean isPreserveTimes()
    {
        return preserveTimes;
    }

    public boolean isFollowLinks()
    {
        return followLinks;
    }

    public boolean isIncludeHidden()
    {
        return includeHidden;
    }

    public boolean isReadOnlyTarget()
    {
        return readOnlyTarget;
    }

    public boolean isCompareContents()
    {
        return compareContents;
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
        dest.writeString(localPath);
        dest.writeString(remotePath);
        dest.writeString(remoteRoot);
        // Enums are stored by name, so renaming a constant breaks reading data written earlier.
        dest.writeString(direction.name());
        dest.writeInt(mirrorDeletes ? 1 : 0);
        dest.writeInt(preserveTimes ? 1 : 0);
        dest.writeInt(followLinks ? 1 : 0);
        dest.writeInt(includeHidden ? 1 : 0);
        dest.writeInt(readOnlyTarget ? 1 : 0);
        dest.writeInt(compareContents ? 1 : 0);
        dest.writeString(collisionPolicy.name());
        // The filter travels as a nested Parcelable and is read back with its own class loader.
        dest.writeParcelable(filter, 0);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeLong(lastSyncStart);
        dest.writeLong(lastSyncEnd);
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

    /**
     * The read order must exactly match writeToParcel.
     */
    private FolderPair(Parcel in)
    {
        this.syncId = in.readInt();
        this.localPath = in.readString();
        this.remotePath = in.readString();
        this.remoteRoot = in.readString();
        String dir = in.readString();
        this.direction = SyncDirection.valueOf(dir);
        this.mirrorDeletes = (in.readInt() != 0);
        this.preserveTimes = (in.readInt() != 0);
        this.followLinks = (in.readInt() != 0);
        this.includeHidden = (in.readInt() != 0);
        this.readOnlyTarget = (in.readInt() != 0);
        this.compareContents = (in.readInt() != 0);
        this.collisionPolicy = CollisionPolicy.valueOf(in.readString());
        this.filter = (RegexFilenameFilter) in.readParcelable(RegexFilenameFilter.class.getClassLoader());
        this.enabled = (in.readInt() != 0);
        this.lastSyncStart = in.readLong();
        this.lastSyncEnd = in.readLong();
    }
}
