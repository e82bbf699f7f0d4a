/*
 * Static helpers for a sync. They parse the app's version name and turn version strings into
 * comparable numbers. They check for cancellation, read hour and minute from "H:MM" text, and make
 * conflict-copy names that don't collide. They also classify files by extension, map paths between
 * a folder pair's local root and host root, enforce length limits, and turn wildcard masks into
 * regexes. The version helpers keep their last result in static fields that all callers share.
 * toLocalPath and toRemotePath map one path in opposite directions for the same FolderPair and
 * HostInfo: backslashes for non-Mac hosts, paths as given for Mac hosts.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Logger;

import java.io.File;
import java.util.Set;

public class SyncFileHelper
{


    /**
     * Empty means the name has not been read yet, so a failed lookup is tried again on the next
     * call.
     */
    private static String cachedVersionName = "";
    /**
     * A single-entry cache for getVersionCode, holding the last string it parsed together with its
     * code.
     */
    private static String lastVersionString = "";
    private static int lastVersionCode = 0;
    /**
     * This is eight, the characters added when ".Cheetah" is appended to a path;
     * validatePathLength keeps room for them.
     */
    private final static int cheetahLength = ".Cheetah".length();

    public static String getVersionName(Context c)
    {
        if (cachedVersionName.equals(""))
        {
            try
            {
                String versionString = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
                String[] parts = versionString.split("\\.");
                for (int i = 0; i < parts.length; i++)
                {
                    String v = parts[i];

                    // Only the last dot-separated part is cut down to its digits, so "2.5.3b"
                    // becomes "2.5.3", while letters in earlier parts stay.
                    if (i == parts.length - 1)
                    {
                        String digits = "";
                        for (int ki = 0; ki < v.length(); ki++)
                        {
                            char ch = v.charAt(ki);
                            if (Character.isDigit(ch))
                                digits += ch;
                        }
                        v = digits;
                    }

                    if (i == 0)
                        cachedVersionName = v;
                    else
                        cachedVersionName += "." + v;
                }
            }
            catch (PackageManager.NameNotFoundException nnfe)
            {
                // The name stays empty here, so this call returns an empty string.
                Logger.logException(nnfe);
            }
        }
        return cachedVersionName;
    }

    public static void throwIfCancelled(Context context) throws CustomException
    {
        //  Make sure we're not canceled
        Thread.yield();
        // Thread.yield first lets other threads run. isInterrupted reads the flag without clearing
        // it, so later checks on the same thread still see the cancellation.
        if (Thread.currentThread().isInterrupted())
            throw new CustomException(context.getString(R.string.sync_canceled), 10, 8);
    }


    public static int getHour(String time)
    {
        // Text such as "7:05" gives 7, and null or any text that fails the pattern gives -1.
        if (time != null && time.matches("[0-2]*[0-9]:[0-5]*[0-9]"))
        {
            String[] bits = time.split(":");
            return Integer.valueOf(bits[0]);
        }
        return -1;
    }

    public static int getMinute(String time)
    {
        // The pattern is the same as in getHour, so "7:05" gives 5 here and a malformed time gives
        // -1.
        if (time != null && time.matches("[0-2]*[0-9]:[0-5]*[0-9]"))
        {
            String[] bits = time.split(":");
            return Integer.valueOf(bits[1]);
        }
        return -1;
    }

    /**
     * Packs a three-part version into one number with two decimal digits per part: "2.5.3" gives
     * (2*100+5)*100+3 = 20503. Parts must stay below 100 for the codes to compare in order. Any
     * other part count gives 0, which is cached; a non-numeric part returns 0 without touching the
     * cache.
     */
    public static int getVersionCode(String versionString)
    {
        int toRet = 0;

        if (versionString.equals(lastVersionString))
        {
            toRet = lastVersionCode;

        }
        else
        {
            try
            {
                String[] parts = versionString.split("\\.");
                if (parts.length == 3)
                {
                    for (int x = 0; x < parts.length; x++)
                    {
                        toRet *= 100;
                        toRet += Integer.parseInt(parts[x]);
                    }
                }
            }
            catch (NumberFormatException nfe)
            {
                return 0;
            }
            lastVersionString = versionString;
            lastVersionCode = toRet;
        }

        return toRet;
    }

    /**
     * Splits the name at its last dot and builds "name (label).ext" beside the original. While
     * that file exists it tries "name (label 2).ext", then 3 and so on, and returns the absolute
     * path of the first name that does not exist on disk.
     */
    public static String makeUniqueFileName(File orig, SyncReason r, Context context)
    {
        String ext = "";
        String strFileName = orig.getName();
        int extPos = strFileName.lastIndexOf('.');
        if (extPos != -1)
        {
            ext = strFileName.substring(extPos + 1, strFileName.length());
            strFileName = strFileName.substring(0, extPos);
        }

        String conflictLabel = getConflictLabel(r, context);
        String newFile = String.format("%s/%s (%s).%s", orig.getParent(), strFileName, conflictLabel, ext);
        File newDst = new File(newFile);

        int nextIndice = 1;
        while (newDst.exists())
        {
            // Numbering of further copies starts at 2
            nextIndice++;
            newFile = String.format("%s/%s (%s %d).%s", orig.getParent(), strFileName, conflictLabel, nextIndice, ext);
            newDst = new File(newFile);
        }
        return newDst.getAbsolutePath();
    }

    /**
     * Names the copy the same way as makeUniqueFileName, but checks candidates against the names
     * in toCombine, ignoring case, instead of the disk. It then places the chosen name beside
     * failedFile and converts that path with toRemotePath. The chosen name is not added to
     * toCombine, so a second call with the same set can return it again.
     */
    public static String makeUniqueConflictPath(File failedFile, SyncReason reason, Set<CaseInsensitiveKey> toCombine, FolderPair fp, Context context, HostInfo hi)
    {
        String ext = "";
        String strFileName = failedFile.getName();
        int extPos = strFileName.lastIndexOf('.');
        if (extPos != -1)
        {
            ext = strFileName.substring(extPos + 1, strFileName.length());
            strFileName = strFileName.substring(0, extPos);
        }
        String conflictLabel = getConflictLabel(reason, context);
        CaseInsensitiveKey newFile = new CaseInsensitiveKey(String.format("%s (%s).%s", strFileName, conflictLabel, ext));

        int nextIndice = 1;
        while (toCombine.contains(newFile))
        {
            // Numbering of further copies starts at 2
            nextIndice++;
            newFile = new CaseInsensitiveKey(String.format("%s (%s %d).%s", strFileName, conflictLabel, nextIndice, ext));
        }
        // Formatting the key with %s uses its toString, so the path keeps the original spelling
        // rather than the upper-cased form.
        File newDst = new File(String.format("%s/%s", failedFile.getParent(), newFile));
        return toRemotePath(newDst.getAbsolutePath(), fp, hi);
    }

    /**
     * The label names the opposite side of the conflict: Newer picks the conflict_older string,
     * Host the Android one, Larger the smaller one, and so on. Any other reason leaves the label
     * empty.
     */
    public static String getConflictLabel(SyncReason r, Context context)
    {
        String conflictLabel = "";

        switch (r)
        {
            case Newer:
                conflictLabel = context.getString(R.string.conflict_older);
                break;
            case Older:
                conflictLabel = context.getString(R.string.conflict_newer);
                break;
            case Host:
                conflictLabel = context.getString(R.string.conflict_android);
                break;
            case Android:
                conflictLabel = context.getString(R.string.conflict_computer);
                break;
            case Larger:
                conflictLabel = context.getString(R.string.conflict_smaller);
                break;
            case Smaller:
                conflictLabel = context.getString(R.string.conflict_larger);
                break;
        }
        return conflictLabel;
    }

    public static FileKind getFileKind(File fileHandle)
    {
        return getFileKindFromName(fileHandle.getName());
    }

    /**
     * Lower-cases the name, takes the text after its last dot and checks the lists in order,
     * stopping at the first match. "Song.MP3" is Audio and "backup.tar.gz" is Archive through
     * "gz". A name with no dot, a trailing dot or an unlisted extension gives Other.
     */
    public static FileKind getFileKindFromName(String fileName)
    {
        String[] knownArchiveTypes = new String[]{"7z", "gz", "pkg", "rar", "tar", "zip", "zipx"};
        String[] knownAudioTypes = new String[]{"aac", "aif", "aiff", "au", "flac", "iff", "mid", "m4a", "m4p", "mp3",
                "mpa", "ogg", "wav", "wma"};
        String[] knownCodeTypes = new String[]{"c", "class", "cpp", "cs", "dtd", "h", "java", "m", "pl", "py", "vb",
                "vbs"};
        String[] knownDocumentTypes = new String[]{"csv", "doc", "docx", "log", "pdf", "pps", "ppt", "pptx", "rtf",
                "txt", "wps", "xls", "xlsx", "xml"};
        String[] knownGraphicTypes = new String[]{"png", "gif", "bmp", "psd"};
        String[] knownPhotoTypes = new String[]{"jpg", "jpeg", "tif", "tiff"};
        String[] knownVideoTypes = new String[]{"3gp", "m4v", "avi", "mpg"};
        String[] knownWebTypes = new String[]{"asp", "aspx", "cgi", "css", "htm", "html", "js", "jsp", "php", "rss",
                "shtml", "xhtml"};

        String ext = "";
        String strFileName = fileName.toLowerCase();
        int extPos = strFileName.lastIndexOf('.');
        if (extPos != -1)
        {
            ext = strFileName.substring(extPos + 1, strFileName.length());
            if (ext.equals(""))
                return FileKind.Other;

            // Check for archive files
            for (String archiveType : knownArchiveTypes)
            {
                if (ext.equals(archiveType))
                {
                    return FileKind.Archive;
                }
            }

            // Check for audio files
            for (String audioType : knownAudioTypes)
            {
                if (ext.equals(audioType))
                {
                    return FileKind.Audio;
                }
            }

            // Check for code files
            for (String codeType : knownCodeTypes)
            {
                if (ext.equals(codeType))
                {
                    return FileKind.Code;
                }
            }

            // Check for document files
            for (String documentType : knownDocumentTypes)
            {
                if (ext.equals(documentType))
                {
                    return FileKind.Document;
                }
            }

            // Check for Graphic files
            for (String graphicType : knownGraphicTypes)
            {
                if (ext.equals(graphicType))
                {
                    return FileKind.Graphic;
                }
            }

            // Check for Photo files
            for (String photoType : knownPhotoTypes)
            {
                if (ext.equals(photoType))
                {
                    return FileKind.Photo;
                }
            }

            // Check for Video files
            for (String videoType : knownVideoTypes)
            {
                if (ext.equals(videoType))
                {
                    return FileKind.Video;
                }
            }

            // Check for Web files
            for (String webType : knownWebTypes)
            {
                if (ext.equals(webType))
                {
                    return FileKind.Web;
                }
            }
        }
        return FileKind.Other;
    }

    /**
     * getLocalPath supplies the local root here. Only the leading remote root is removed, so a
     * subfolder named like the root keeps its place.
     */
    public static String toLocalPath(String fullRemoteToSync, FolderPair pair, HostInfo hi)
    {
        String folderRemoteRoot = pair.getHostPath();
        String folderLocalRoot = pair.getLocalPath();

        // With host root "C:\Sync", the path "C:\Sync\docs\a.txt" leaves "\docs\a.txt", which
        // becomes "/docs/a.txt" for a non-Mac host. File(parent, child) still places a child with
        // a leading slash under the local root.
        String relativePath = stripRoot(fullRemoteToSync, folderRemoteRoot);
        if (!hi.isMac())
        {
            relativePath = relativePath.replace('\\', '/');
        }
        // Any ".." segment is rejected, so the result cannot climb above the local root; on Mac
        // hosts backslashes are not converted, so only '/' separates segments for this check.
        if (hasParentSegment(relativePath))
            throw new IllegalArgumentException(fullRemoteToSync);
        File f = new File(folderLocalRoot, relativePath);
        return f.getAbsolutePath();
    }

    private static String stripRoot(String path, String root)
    {
        // If the path does not start with the root, every occurrence of the root anywhere in it is
        // removed instead: root "/a" in "/x/a/b" gives "/x/b".
        return path.startsWith(root) ? path.substring(root.length()) : path.replace(root, "");
    }

    private static boolean hasParentSegment(String path)
    {
        // Only exact ".." segments count, so names such as "..." or "a..b" pass.
        for (String segment : path.split("/"))
        {
            if (segment.equals(".."))
                return true;
        }
        return false;
    }

    public static String toRemotePath(String localPath, FolderPair pair, HostInfo hi)
    {

        String folderRemoteRoot = pair.getHostPath();
        String folderLocalRoot = pair.getLocalPath();

        //  Strip the local root to get the relative path
        String relativePath = stripRoot(localPath, folderLocalRoot);
        String fullRemoteToSync = null;
        if (!hi.isMac())
        {
            // For a drive-root host path "D:\", the local "/docs/a.txt" becomes "\docs\a.txt" and
            // then "D:\docs\a.txt". A host root such as "C:\Sync" keeps the backslash, giving
            // "C:\Sync\docs\a.txt".
            relativePath = relativePath.replace('/', '\\');

            // Don't end up with a doubled backslash if at the root of the drive
            if (folderRemoteRoot.endsWith(":\\") && relativePath.startsWith("\\"))
                fullRemoteToSync = String.format("%s%s", folderRemoteRoot, relativePath.replaceFirst("\\\\", ""));
            else
                fullRemoteToSync = String.format("%s%s", folderRemoteRoot, relativePath);
        }
        else
        {
            // Mac hosts join the parts unchanged, so host root "/Sync" and "/docs/a.txt" give
            // "/Sync/docs/a.txt".
            fullRemoteToSync = String.format("%s%s", folderRemoteRoot, relativePath);
        }

        return fullRemoteToSync;
    }

    /**
     * Returns true or throws CustomException and never returns false. Because ".Cheetah" must also
     * fit, the whole path may have at most 251 characters.
     */
    public static boolean validatePathLength(String filePath, boolean bIsMacHost) throws CustomException
    {
        //  First, make sure the path isn't too long
        if (filePath.length() > 259)
            throw new CustomException(filePath, 118, 12);

        //  Make sure the path with ".Cheetah" appended won't be too long
        if (filePath.length() + cheetahLength > 259)
            throw new CustomException(filePath, 118, 12);

        //  Get the file name
        int fileNameStart;
        // The later of the last '/' and the last '\' gives the length of the folder part, or -1
        // when neither occurs. The limits that follow apply to that value: 258 for Mac hosts and
        // 247 otherwise.
        if (filePath.lastIndexOf('/') > filePath.lastIndexOf('\\'))
            fileNameStart = filePath.lastIndexOf('/');
        else
            fileNameStart = filePath.lastIndexOf('\\');

        //  Make sure the name is lower than the system limit
        if (bIsMacHost && fileNameStart > 258)
            throw new CustomException(filePath, 118, 12);
        else if (!bIsMacHost && fileNameStart > 247)
            throw new CustomException(filePath, 118, 12);

        return true;
    }


    /**
     * Returns true or throws CustomException: a 250-character name passes for a Mac host but fails
     * for any other host.
     */
    public static boolean validateNameLength(String fileName, boolean bIsMacHost) throws CustomException
    {
        //  Make sure the name is lower than the system limit
        int nameLength = fileName.length();
        if (bIsMacHost && nameLength > 258)
            throw new CustomException(fileName, 118, 12);
        else if (!bIsMacHost && nameLength > 247)
            throw new CustomException(fileName, 118, 12);

        return true;
    }

    /**
     * Turns a wildcard mask into an anchored regex: "*.txt" gives "^.*\.txt$" and "a?.log" gives
     * "^a.\.log$". An empty mask gives an empty string rather than "^$".
     */
    public static String toRegexPattern(String pattern)
    {

        if (pattern.length() == 0)
            return "";

        StringBuffer regex = new StringBuffer(pattern.length());
        // The anchors here and at the end make the whole name match, not just a substring.
        regex.append('^');

        for (int i = 0, is = pattern.length(); i < is; i++)
        {
            char ch = pattern.charAt(i);
            switch (ch)
            {
                case '*':
                    // match anything
                    regex.append(".*");
                    break;
                case '?':
                    // match any single char
                    regex.append(".");
                    break;
                case '$':
                case '(':
                case ')':
                case '.':
                case '[':
                case ']':
                case '^':
                case '{':
                case '|':
                case '\\':
                case '}':
                    // escape special chars
                    regex.append("\\");
                    regex.append(ch);
                    break;
                default:
                    regex.append(ch);
                    break;
            }
        }

        regex.append('$');
        return regex.toString();
    }

}
