package com.valrezo.FolderSync.WiFi;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Excludes files by fixed names, conflict-copy name patterns and per-rule regexes. accept()
 * returns true to keep a file, false to drop it.
 */
public class RegexFilenameFilter implements Parcelable, FilenameFilter
{
    // These are the sync conflict copy filters we use on all rules
    private static final Pattern[] conflictCopyPatterns = new Pattern[]
            {
                    Pattern.compile(".* \\(newer\\)\\..*"),
                    Pattern.compile(".* \\(newer [0-9]+\\)\\..*"),
                    Pattern.compile(".* \\(older\\)\\..*"),
                    Pattern.compile(".* \\(older [0-9]+\\)\\..*"),
                    Pattern.compile(".* \\(computer\\)\\..*"),
                    Pattern.compile(".* \\(computer [0-9]+\\)\\..*"),
                    Pattern.compile(".* \\(android\\)\\..*"),
                    Pattern.compile(".* \\(android [0-9]+\\)\\..*"),
                    Pattern.compile(".* \\(larger\\)\\..*"),
                    Pattern.compile(".* \\(larger [0-9]+\\)\\..*"),
                    Pattern.compile(".* \\(smaller\\)\\..*"),
                    Pattern.compile(".* \\(smaller [0-9]+\\)\\..*")
            };

    // The file and folder exclusion regexes of this filter and their compiled patterns
    private List<String> fileRegexStrings = null;
    /**
     * Compiled CASE_INSENSITIVE from the non-empty entries of fileRegexStrings. Empty strings stay
     * in the string list but get no pattern, so the two lists can differ in length.
     */
    private List<Pattern> filePatterns = null;
    private List<String> dirRegexStrings = null;
    /**
     * Folder patterns are compiled from SyncFileHelper.toRegexPattern(regex) rather than from the
     * raw string.
     */
    private List<Pattern> dirPatterns = null;

    // Parcel-based constructor
    private RegexFilenameFilter(Parcel opts)
    {
        fileRegexStrings = new ArrayList<>();
        dirRegexStrings = new ArrayList<>();
        filePatterns = new ArrayList<>();
        dirPatterns = new ArrayList<>();

        // The read order must match writeToParcel: file regexes first, then folder regexes.
        opts.readStringList(fileRegexStrings);
        opts.readStringList(dirRegexStrings);

        for (String regex : fileRegexStrings)
        {
            // Empty regexes are skipped because an empty pattern would match only an empty name.
            if (regex.length() != 0)
                filePatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
        }

        for (String regex : dirRegexStrings)
        {
            if (regex.length() != 0)
                dirPatterns.add(Pattern.compile(SyncFileHelper.toRegexPattern(regex), Pattern.CASE_INSENSITIVE));
        }
    }

    // String array constructor
    public RegexFilenameFilter(String[] fileRegexes, String[] dirRegexes)
    {
        // Build our list of regexes
        fileRegexStrings = new ArrayList<>();

        // A null array throws NullPointerException here. Each element is copied as given,
        // including empty strings.
        for (String s : fileRegexes)
        {
            fileRegexStrings.add(s);
        }

        dirRegexStrings = new ArrayList<>();

        for (String s : dirRegexes)
        {
            dirRegexStrings.add(s);
        }

        filePatterns = new ArrayList<>();

        for (String regex : fileRegexStrings)
        {
            // Same skip rule as the Parcel constructor, so both construction paths build equal
            // pattern lists.
            if (regex.length() != 0)
                filePatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
        }

        dirPatterns = new ArrayList<>();

        for (String regex : dirRegexStrings)
        {
            if (regex.length() != 0)
                dirPatterns.add(Pattern.compile(SyncFileHelper.toRegexPattern(regex), Pattern.CASE_INSENSITIVE));
        }
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;

        if (o instanceof RegexFilenameFilter)
        {
            RegexFilenameFilter f = (RegexFilenameFilter) o;

            // Equality compares compiled pattern text in order and ignores the raw string lists.
            // Two filters that differ only by empty regexes compare equal. hashCode is not
            // overridden to match.
            if (filePatterns.size() == f.filePatterns.size() && dirPatterns.size() == f.dirPatterns.size())
            {
                result = true;

                for (int x = 0; x < filePatterns.size(); x++)
                {
                    Pattern thisPattern = filePatterns.get(x);
                    Pattern fPattern = f.filePatterns.get(x);

                    if (!thisPattern.pattern().equals(fPattern.pattern()))
                    {
                        result = false;
                        break;
                    }
                }

                for (int x = 0; x < dirPatterns.size(); x++)
                {
                    Pattern thisPattern = dirPatterns.get(x);
                    Pattern fPattern = f.dirPatterns.get(x);

                    if (!thisPattern.pattern().equals(fPattern.pattern()))
                    {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public boolean accept(File f, String filename)
    {
        // Check for a few system files that we always want to exclude
        if (filename.equals("last_sync.txt"))
            return false;
        if (filename.equals("Thumbs.db"))
            return false;
        if (filename.equals(".DS_Store"))
            return false;
        if (filename.endsWith(".cheetah"))
            return false;

        // Next, exclude any sync conflict copies we've created
        for (Pattern pattern : conflictCopyPatterns)
        {
            if (pattern.matcher(filename).matches())
                return false;
        }

        // File regexes are matched against the whole absolute path plus '/' plus the name, not the
        // bare name. For example, "/sdcard/Music" with "a.mp3" is tested as "/sdcard/Music/a.mp3".
        String currentPath = f.getAbsolutePath() + "/" + filename;

        // First check the regex patterns for this folder pair and
        // see if the full path matches anything
        for (Pattern pattern : filePatterns)
        {
            if (pattern.matcher(currentPath).matches())
                return false;
        }

        // Now check the folder and part of its path against our folder regexes
        for (Pattern pattern : dirPatterns)
        {
            // Folder regexes reject a name that matches itself, or any single component of the
            // parent path. For example, "/sdcard/tmp/x" is split into "", "sdcard", "tmp" and "x".
            if (pattern.matcher(filename).matches())
                return false;

            // The leading '/' yields an empty first component, which a pattern matching empty
            // would reject.
            String[] dirs = f.getAbsolutePath().split("/");

            for (String dir : dirs)
            {
                if (pattern.matcher(dir).matches())
                    return false;
            }
        }

        return true;
    }

    /**
     * Checks the absolute path of the given file against our file and folder regexes
     *
     * @param syncFile The syncFile we're checking
     * @return Returns true if our filter allows the file, false otherwise
     */
    public boolean acceptAbsolutePath(File syncFile)
    {
        String filePath = syncFile.getAbsolutePath();

        // First check the regex patterns for this folder pair and
        // see if the path matches anything
        for (Pattern pattern : filePatterns)
        {
            if (pattern.matcher(filePath).matches())
                return false;
        }

        // Now check the folder and part of its path against our folder regexes
        for (Pattern pattern : dirPatterns)
        {
            String[] dirs = syncFile.getAbsolutePath().split("/");

            for (String dir : dirs)
            {
                // Empty components are skipped here, unlike in accept().
                if (dir.length() != 0 && pattern.matcher(dir).matches())
                    return false;
            }
        }

        return true;
    }

    /**
     * The file regexes test info.path as given, and the folder regexes test only the name, not the
     * path components.
     */
    public boolean acceptSyncInfo(FileSyncInfo fileSyncInfo)
    {
        // Check for a few system files that we always want to exclude
        if (fileSyncInfo.name.equals("last_sync.txt"))
            return false;
        if (fileSyncInfo.name.equals("Thumbs.db"))
            return false;
        if (fileSyncInfo.name.equals(".DS_Store"))
            return false;
        if (fileSyncInfo.name.endsWith(".cheetah"))
            return false;

        // Next, exclude any sync conflict copies we've created
        for (Pattern pattern : conflictCopyPatterns)
        {
            if (pattern.matcher(fileSyncInfo.name).matches())
                return false;
        }

        // First check the regex patterns for this folder pair and
        // see if the path matches anything
        for (Pattern pattern : filePatterns)
        {
            if (pattern.matcher(fileSyncInfo.path).matches())
                return false;
        }

        // Now check the name against our folder regexes
        for (Pattern pattern : dirPatterns)
        {
            if (pattern.matcher(fileSyncInfo.name).matches())
                return false;
        }

        return true;
    }

    /**
     * The separator is chosen by isMac: "/" when true, a backslash when false. Changing either
     * branch changes which components the folder patterns see.
     */
    public boolean acceptDirInfo(DirSyncInfo dirInfo, boolean isMac)
    {
        for (Pattern pattern : filePatterns)
        {
            if (pattern.matcher(dirInfo.path).matches())
                return false;
        }

        String[] dirs;

        if (isMac)
            dirs = dirInfo.path.split("/");
        else
            dirs = dirInfo.path.split("\\\\");

        for (String dir : dirs)
        {
            for (Pattern pattern : dirPatterns)
            {
                if (pattern.matcher(dir).matches())
                    return false;
            }
        }

        return true;
    }

    @Override
    public String toString()
    {
        // Describes only the file regexes. Folder regexes are left out.
        return describeFileRegexes();
    }

    public String describeFileRegexes()
    {
        StringBuilder sb = new StringBuilder();

        for (String regex : fileRegexStrings)
        {
            sb.append(regex);
            // Each regex ends with a newline, including the last one. An empty list gives "".
            sb.append("\n");
        }

        return sb.toString();
    }

    public String describeDirRegexes()
    {
        StringBuilder sb = new StringBuilder();

        for (String regex : dirRegexStrings)
        {
            sb.append(regex);
            sb.append("\n");
        }

        return sb.toString();
    }

    /*
     * Parcelable implementation methods
     */

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order must match the Parcel constructor. Patterns are not written and are recompiled
        // on read.
        out.writeStringList(fileRegexStrings);
        out.writeStringList(dirRegexStrings);
    }

    public static final Parcelable.Creator<RegexFilenameFilter> CREATOR = new Parcelable.Creator<RegexFilenameFilter>()
    {
        public RegexFilenameFilter createFromParcel(Parcel in)
        {
            return new RegexFilenameFilter(in);
        }

        public RegexFilenameFilter[] newArray(int size)
        {
            return new RegexFilenameFilter[size];
        }
    };
}
