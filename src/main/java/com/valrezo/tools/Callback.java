package com.valrezo.tools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Progress log of one sync run. Each line is timestamped and appended to last_sync.txt in the
 * app's external files folder (the private files folder when there is none), which is emptied
 * when the log is created; lines are mirrored to the system log under the tag while logging is on.
 */
public class Callback {
    private static final String FILE_NAME = "last_sync.txt";

    private final File file;
    private final String tag;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public Callback(Context context, String tag) {
        this.tag = tag;
        // getExternalFilesDir returns null when external storage is not mounted, so the private
        // folder is the fallback in that case too.
        File dir = Features.canUseExternalFilesDir() ? context.getExternalFilesDir(null) : null;
        if (dir == null) {
            dir = context.getFilesDir();
        }
        file = new File(dir, FILE_NAME);
        // Truncates the file, so it holds only the lines of this run.
        append("", false);
    }

    /**
     * Synchronized so lines from several threads do not interleave, and so the shared
     * SimpleDateFormat, which is not thread-safe, is used by one thread at a time.
     */
    public synchronized void log(String text) {
        if (Logger.isLoggingEnabled()) {
            Log.d(tag, text);
        }
        append(timeFormat.format(new Date()) + " " + text + "\n", true);
    }

    public void write(String text) {
        log(text);
    }

    /** Records the text the user was shown for a failure. */
    public void onResult(String text) {
        log("Result: " + text);
    }

    /**
     * Opens and closes the file for each line, so every line reaches the file as it is written. A
     * write failure is logged, never thrown to the caller.
     */
    private void append(String text, boolean append) {
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
            try {
                out.write(text);
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            Logger.logException(ex);
        }
    }
}
