/*
 * Abstract base for the parcelable rows of the sync status list. It keeps row state: the open and
 * visible flags, the icon number and the progress. Subclasses supply each row's label and whether
 * it shows an expand arrow. All rows share one set of static icon bitmaps, decoded on first use.
 * getIconBitmap maps icon numbers 0 through 11 to those bitmaps. Four named creators rebuild the
 * host, task, folder and file row subclasses from a Parcel.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class SyncStatusItem implements Parcelable
{
    /**
     * Only read here; subclasses set them, since no setter exists in this class.
     */
    protected boolean open;
    protected boolean visible;

    /**
     * Static, so each image is decoded once per process and shared by every row instead of once
     * per row.
     */
    protected static Bitmap computerBitmap = null;
    protected static Bitmap taskBitmap = null;
    protected static Bitmap folderBitmap = null;

    protected static Bitmap archiveBitmap = null;
    protected static Bitmap audioBitmap = null;
    protected static Bitmap codeBitmap = null;
    protected static Bitmap documentBitmap = null;
    protected static Bitmap graphicBitmap = null;
    protected static Bitmap otherBitmap = null;
    protected static Bitmap photoBitmap = null;
    protected static Bitmap movieBitmap = null;
    protected static Bitmap webBitmap = null;

    public static void loadBitmaps(Context context)
    {
        // Only taskBitmap is checked. All twelve bitmaps are set in the same pass, so a non-null
        // taskBitmap means the pass already ran. If decodeResource returns null for that image,
        // every bitmap is decoded again on the next call.
        if (taskBitmap == null)
        {
            computerBitmap = BitmapFactory.decodeResource(context.getResources(), com.valrezo.SyncFolders.R.drawable.computer);
            taskBitmap = BitmapFactory.decodeResource(context.getResources(), com.valrezo.SyncFolders.R.drawable.home_btn_task_default);
            folderBitmap = BitmapFactory.decodeResource(context.getResources(), com.valrezo.SyncFolders.R.drawable.folder_host);

            archiveBitmap = BitmapFactory.decodeResource(context.getResources(), com.valrezo.SyncFolders.R.drawable.archive);
            audioBitmap = BitmapFactory.decodeResource(context.getResources(), com.valrezo.SyncFolders.R.drawable.audio);
            codeBitmap = BitmapFactory.decodeResource(context.getResources(), com.valrezo.SyncFolders.R.drawable.code);
            documentBitmap = BitmapFactory.decodeResource(context.getResources(), com.valrezo.SyncFolders.R.drawable.document);
            graphicBitmap = BitmapFactory.decodeResource(context.getResources(), com.valrezo.SyncFolders.R.drawable.graphic);
            otherBitmap = BitmapFactory.decodeResource(context.getResources(), com.valrezo.SyncFolders.R.drawable.other);
            photoBitmap = BitmapFactory.decodeResource(context.getResources(), com.valrezo.SyncFolders.R.drawable.photo);
            movieBitmap = BitmapFactory.decodeResource(context.getResources(), com.valrezo.SyncFolders.R.drawable.movie);
            webBitmap = BitmapFactory.decodeResource(context.getResources(), com.valrezo.SyncFolders.R.drawable.web);
        }
    }

    /**
     * Loads the bitmaps itself first, so callers need not call loadBitmaps beforehand. For
     * example, number 9 returns photoBitmap and 10 returns movieBitmap. A number outside 0 to 11,
     * such as 12 or -1, matches no case and returns null.
     */
    public static Bitmap getIconBitmap(Context context, int number)
    {
        loadBitmaps(context);
        Bitmap result = null;

        switch (number)
        {
            case 0: // computer
                result = computerBitmap;
                break;
            case 1: // task
                result = taskBitmap;
                break;
            case 2: // folder
                result = folderBitmap;
                break;
            case 3: // archive
            {
                result = archiveBitmap;
            }
            break;
            case 4: // audio
            {
                result = audioBitmap;
            }
            break;
            case 5: // code
            {
                result = codeBitmap;
            }
            break;
            case 6: // document
            {
                result = documentBitmap;
            }
            break;
            case 7: // graphic
            {
                result = graphicBitmap;
            }
            break;
            case 8: // other
            {
                result = otherBitmap;
            }
            break;
            case 9: // photo
            {
                result = photoBitmap;
            }
            break;
            case 10: // video
            {
                result = movieBitmap;
            }
            break;
            case 11: // web
            {
                result = webBitmap;
            }
            break;
        }

        return result;
    }

    public boolean isOpen()
    {
        return this.open;
    }

    public boolean isVisible()
    {
        return this.visible;
    }

    /**
     * Each concrete row returns its own display text.
     */
    public abstract String getLabel();

    public abstract boolean showsExpandArrow();

    /**
     * iconNumber picks the row's icon for getIconBitmap; progress is the row's percent done.
     */
    public int iconNumber;
    public int progress;

    @Override
    public int describeContents()
    {
        // Returns 0 because the rows write no file descriptors into the parcel.
        return 0;
    }

    /**
     * Each creator calls the matching subclass's Parcel constructor. None of them is named
     * CREATOR, which is the field the framework looks up by reflection, so code that unparcels a
     * row has to name the creator it wants.
     */
    public static final Parcelable.Creator<HostStatusItem> HOST_CREATOR = new Parcelable.Creator<HostStatusItem>()
    {
        public HostStatusItem createFromParcel(Parcel in)
        {
            return new HostStatusItem(in);
        }

        public HostStatusItem[] newArray(int size)
        {
            return new HostStatusItem[size];
        }
    };

    public static final Parcelable.Creator<TaskStatusItem> TASK_CREATOR = new Parcelable.Creator<TaskStatusItem>()
    {
        public TaskStatusItem createFromParcel(Parcel in)
        {
            return new TaskStatusItem(in);
        }

        public TaskStatusItem[] newArray(int size)
        {
            return new TaskStatusItem[size];
        }
    };

    public static final Parcelable.Creator<FolderStatusItem> FOLDER_CREATOR = new Parcelable.Creator<FolderStatusItem>()
    {
        public FolderStatusItem createFromParcel(Parcel in)
        {
            return new FolderStatusItem(in);
        }

        public FolderStatusItem[] newArray(int size)
        {
            return new FolderStatusItem[size];
        }
    };

    public static final Parcelable.Creator<FileStatusItem> FILE_CREATOR = new Parcelable.Creator<FileStatusItem>()
    {
        public FileStatusItem createFromParcel(Parcel in)
        {
            return new FileStatusItem(in);
        }

        public FileStatusItem[] newArray(int size)
        {
            return new FileStatusItem[size];
        }
    };
}
