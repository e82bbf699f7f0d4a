/*
 * Finds the device's storage mount points and sorts them into an internal path, an external path,
 * a list of all paths, and the duplicate paths behind each one. The helpers share static lists, so
 * every public entry point is synchronized and resets them first. On KitKat it asks
 * ExternalStorage for the primary and SD card paths. If fewer than two paths result, it rebuilds
 * the list from /proc/mounts and vold.fstab, drops unusable or duplicate mounts, shortens names,
 * and may retry with fuse mounts. buildStorageInfo then reads the lists and clears them.
 */
package com.valrezo.tools;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

public class StorageDetector
{
	/**
	 * Read once at class load. It is always added first in both the KitKat branch and the scan
	 * branch, so when it survives it is index 0.
	 */
	private static final String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	private static ArrayList<String> mountPaths = new ArrayList<String>();
	private static ArrayList<String> fuseMountPaths = new ArrayList<String>();
	private static ArrayList<String> voldPaths = new ArrayList<String>();
	/**
	 * Kept index-aligned with mountPaths: slot i holds the paths removed as duplicates of
	 * mountPaths[i].
	 */
	private static ArrayList<ArrayList<String>> mountDuplicates = new ArrayList<ArrayList<String>>();
	private static String[] storageLabels;
	private static final String[] mediaFolderNames = {"DCIM", "100Media", "IMPORTED"};

	/**
	 * Same as the three-argument form with writable mounts required and no progress messages.
	 */
	public static synchronized StorageInfo detectStorage(Context context)
	{
		return detectStorage(context, false, null);
	}

	public static synchronized StorageInfo detectStorage(Context context, MessageCallback mc)
	{
		return detectStorage(context, false, mc);
	}

	/**
	 * The static lists may still hold data from an earlier call, so they are cleared before
	 * anything is added.
	 */
	public static synchronized StorageInfo detectStorage(Context context, boolean allowReadOnly, MessageCallback mc)
	{
		mountPaths.clear();
		fuseMountPaths.clear();
		mountDuplicates.clear();
		voldPaths.clear();
		storageLabels = null;

		// Each path added here gets an empty duplicate slot at the same time, which keeps the two
		// lists aligned.
		if (Features.isKitKat())
		{
			if (mc != null)
				mc.onMessage("KitKat Found");
			mountPaths.add(externalStorageRoot);
			mountDuplicates.add(new ArrayList<String>());
			if (ExternalStorage.isSdCardUsable(context, true, null))
			{
				String path = ExternalStorage.getSdCardPath(context, null);
				if (path != null && path.length() > 0)
				{
					if (mc != null)
						mc.onMessage("KitKat Path = " + path);
					mountPaths.add(path);
					mountDuplicates.add(new ArrayList<String>());
				}
			}
		}

		// Fewer than two paths means no second volume was found, so the KitKat results are thrown
		// away and the full scan runs. The order matters: pruneInvalidMounts rebuilds
		// mountDuplicates, and fixMountNames reads it.
		if (mountPaths.size() < 2)
		{
			mountPaths.clear();
			fuseMountPaths.clear();
			mountDuplicates.clear();
			voldPaths.clear();
			storageLabels = null;
			scanProcMounts(mc);
			readVoldFstab(mc);
			mergeVoldMounts(mc);
			pruneInvalidMounts(allowReadOnly, mc);
			fixMountNames(context, mc);
			// Fuse mounts are used only as a fallback. Pruning runs again because new entries need
			// validation and duplicate slots before names are fixed.
			if (mountPaths.size() < 2 && fuseMountPaths.size() > 0)
			{
				for (String fuseMount : fuseMountPaths)
				{
					if (!mountPaths.contains(fuseMount))
						mountPaths.add(fuseMount);
				}
				pruneInvalidMounts(allowReadOnly, mc);
				fixMountNames(context, mc);
			}
		}

		return buildStorageInfo(context, mc);
	}

	/**
	 * Scan /proc/mounts
	 */
	private static void scanProcMounts(MessageCallback mc)
	{
		// Seeded with the primary root, so scanned entries follow it.
		mountPaths.add(externalStorageRoot);
		try
		{
			File f = new File("/proc/mounts");
			if (f.exists())
			{
				Scanner scanner = new Scanner(f);
				try
				{
					while (scanner.hasNext())
					{
						String line = scanner.nextLine();
						// Fields are split on spaces, or on tabs when a space split gives a single
						// field. Lines that still have one field are skipped.
						String[] split = line.split(" ");
						if (split.length <= 1)
							split = line.split("\t");
						if (split.length > 1)
						{
							if (line.startsWith("/dev/block/vold/"))
							{
								// /proc/mounts writes a space inside a mount point as the octal
								// escape \040.
								String path = split[1].replace("\\040", " ");
								if (!mountPaths.contains(path))
									mountPaths.add(path);
							}
							else if (line.startsWith("/dev/fuse"))
							{
								String path = split[1];
								if (!fuseMountPaths.contains(path))
									fuseMountPaths.add(path);
							}
							/*
							We read each item as "block device" - "mount point" - "mount type".
							If there is a pathname that duplicates one of the block devices we already know about, we take its
							corresponding mount point.
							*/
							else if ((mountPaths.contains(split[0]) || fuseMountPaths.contains(split[0])) && !mountPaths.contains(split[1]))
								mountPaths.add(split[1]);
						}
					}
				}
				finally
				{
					scanner.close();
				}
			}
		}
		catch (Exception ignored)
		{
			// The error is logged and scanning stops. Paths found before the failure are kept.
			ignored.printStackTrace();
		}
	}

	/**
	 * Get the External Storage Folders from vold.fstab
	 */
	private static void readVoldFstab(MessageCallback mc)
	{
		// Seeded with the primary root so the merge step never loses it.
		voldPaths.add(externalStorageRoot);
		try
		{
			File f = new File("/system/etc/vold.fstab");
			if (f.exists())
			{
				Scanner scanner = new Scanner(f);
				try
				{
					while (scanner.hasNext())
					{
						String line = scanner.nextLine();
						if (line.startsWith("dev_mount"))
						{
							// For "dev_mount sdcard /mnt/sdcard:auto x", split[2] is
							// "/mnt/sdcard:auto", and cutting at the colon gives "/mnt/sdcard".
							String[] split = line.split(" ");
							if (split.length <= 2)
								split = line.split("\t");
							if (split.length > 2)
							{
								String path = split[2];
								if (path.contains(":"))
									path = path.substring(0, path.indexOf(":"));

								if (!voldPaths.contains(path))
									voldPaths.add(path);
							}
						}
					}
				}
				finally
				{
					scanner.close();
				}
			}
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Appends the vold paths after the /proc entries, skipping ones already present, then empties
	 * voldPaths.
	 */
	private static void mergeVoldMounts(MessageCallback mc)
	{
		for (String voldpath : voldPaths)
		{
			if (!mountPaths.contains(voldpath))
				mountPaths.add(voldpath);
		}
		voldPaths.clear();
	}

	/**
	 * For each mount path, check if it really exists, and has a statfs value
	 */
	private static void pruneInvalidMounts(boolean allowReadOnly, MessageCallback mc)
	{
		// remove(i) followed by i-- makes the loop look at the same index again, which now holds
		// the next element.
		for (int i = 0; i < mountPaths.size(); i++)
		{
			String mPath = mountPaths.get(i);
			File mPathFile = new File(mPath);
			if (allowReadOnly)
			{
				if (!mPathFile.exists() || !mPathFile.isDirectory())
				{
					mountPaths.remove(i);
					i--;
					continue;
				}
			}
			else
			{
				if (!mPathFile.exists() || !mPathFile.isDirectory() || !mPathFile.canWrite())
				{
					mountPaths.remove(i);
					i--;
					continue;
				}
			}
			try
			{
				StatFs stats = new StatFs(mPath);
				// The product is cast to long so large volumes cannot overflow int. A zero size
				// means no usable storage.
				if ((long) stats.getBlockSize() * stats.getBlockCount() == 0)
				{
					mountPaths.remove(i--);
					continue;
				}
			}
			catch (Exception e)
			{
				mountPaths.remove(i--);
				continue;
			}
			try
			{
				File[] children = mPathFile.listFiles();
				// When writing is required and the directory is empty or cannot be listed, the
				// mount is kept only if a "tmp" subfolder can be created.
				if (!allowReadOnly && (children == null || children.length == 0))
				{
					// test if we can write to this
					File testFile = new File(mPathFile.getAbsolutePath() + "/tmp");
					testFile.mkdirs();
					if (!testFile.exists())
					{
						mountPaths.remove(i--);
						continue;
					}
				}
			}
			catch (Exception e)
			{
				mountPaths.remove(i--);
			}
		}


		// The second pass rebuilds mountDuplicates with one slot for each surviving path, in the
		// same order, keeping the two lists index-aligned.
		mountDuplicates.clear();
		// A slot is added to mountDuplicates only after path i passes every check, so slot i
		// always belongs to path i.
		for (int i = 0; i < mountPaths.size(); i++)
		{
			try
			{
				StatFs stats = new StatFs(mountPaths.get(i));
				long total = 0;
				// Without allowReadOnly, a volume with no free blocks keeps total at 0 and is
				// dropped.
				if (allowReadOnly || stats.getFreeBlocks() != 0)
					total = stats.getBlockCount();
				if (total == 0)
				{
					mountPaths.remove(i--);
					continue;
				}
				if (!allowReadOnly && stats.getAvailableBlocks() == 0)
				{
					mountPaths.remove(i--);
					continue;
				}
				// The length test is always true when listing works. A null listing throws inside
				// the try, which leaves isOk false, so this really checks that the folder can be
				// listed.
				boolean isOk = false;
				try
				{
					File f = new File(mountPaths.get(i));
					File[] contents = f.listFiles();
					// test if this is a folder that is readable by us
					if (contents.length >= 0)// its ok to be empty.
						isOk = true;
				}
				catch (Exception ignored)
				{
				}
				if (!isOk)
				{
					// still not ok
					mountPaths.remove(i--);
					continue;
				}
				// add a spot to the duplicates
				mountDuplicates.add(new ArrayList<String>());
				if (mc != null)
					mc.onMessage("Found mount = " + mountPaths.get(i));
				// A later path with the same block count and a free-block count within 10 counts
				// as the same volume, for example 1000 and 1005. Its stats are re-read once in
				// case free space changed between reads. Removing it with j-- keeps the scan
				// aligned, and the earlier index always wins.
				for (int j = i + 1; j < mountPaths.size(); j++)
				{
					try
					{
						StatFs otherStats = new StatFs(mountPaths.get(j));
						if (otherStats.getBlockCount() == stats.getBlockCount())
						{
							boolean same = Math.abs(stats.getAvailableBlocks() - otherStats.getAvailableBlocks()) < 10;
							if (!same)
							{
								// re-read the stats of this mount and compare again
								stats = new StatFs(mountPaths.get(i));
								same = Math.abs(stats.getAvailableBlocks() - otherStats.getAvailableBlocks()) < 10;
							}
							if (same)
							{
								if (mc != null)
									mc.onMessage("Dup Mount = " + mountPaths.get(j));
								// remove the other path and add it to the list of duplicates
								String removed = mountPaths.remove(j--);
								if (removed != null)
									mountDuplicates.get(i).add(removed);
							}
						}
					}
					catch (IllegalArgumentException ignored)
					{
					}
				}
			}
			catch (IllegalArgumentException e)
			{
				mountPaths.remove(i--);
			}
		}
	}

	/**
	 * For each mount after index 0 that has duplicates, it picks the shortest non-empty duplicate
	 * if it is shorter than the current name. For example, "/mnt/media_rw/sdcard1" (21 characters)
	 * with duplicate "/storage/sdcard1" (16) becomes the latter. Index 0 is skipped so the primary
	 * root keeps its name.
	 */
	private static void fixMountNames(Context context, MessageCallback mc)
	{
		if (mountPaths.size() > 0)
		{
			int checkIndex = 0;
			for (ArrayList<String> dup : mountDuplicates)
			{
				boolean changed = false;
				if (dup.size() > 0 && checkIndex != 0)
				{
					String best = null;
					if (dup.size() > 0)
						best = mountPaths.get(checkIndex);
					// pick shortest one
					for (String s : dup)
					{
						if (s.length() > 0 && s.length() < best.length())
						{
							best = s;
							changed = true;
						}
					}
					if (changed && best != null)
					{
						if (mc != null)
							mc.onMessage("Replace mount " + mountPaths.get(checkIndex) + " with " + best);
						mountPaths.set(checkIndex, best);
					}
				}
				checkIndex++;
			}
		}
	}

	/**
	 * Label 0 depends on API level and on whether primary storage is removable. The offset shifts
	 * the numbering of later labels.
	 */
	private static StorageInfo buildStorageInfo(Context context, MessageCallback mc)
	{
		StorageInfo info = new StorageInfo();
		ArrayList<String> labels = new ArrayList<String>();
		int phoneStorageOffset = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
		{
			labels.add("Auto");
			phoneStorageOffset = 0;
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			if (ExternalStorage.isRemovableStorage())
			{
				labels.add("External SD Card 1");
				phoneStorageOffset = 1;
			}
			else
			{
				labels.add("Internal Storage");
				phoneStorageOffset = 0;
			}
		}
		else
		{
			if (ExternalStorage.isRemovableStorage() && !ExternalStorage.isEmulatedStorage())
			{
				// external card is 0.
				labels.add("External SD Card 1");
				phoneStorageOffset = 1;
			}
			else
			{
				// internal card is 0.
				labels.add("Internal Storage");
				phoneStorageOffset = 0;
			}
		}

		// With three paths and offset 1, this adds "External SD Card 2" and "External SD Card 3".
		if (mountPaths.size() > 1)
		{
			for (int i = 1; i < mountPaths.size(); i++)
				labels.add("External SD Card " + (i + phoneStorageOffset));
		}
		if (mountPaths.size() > 1)
		{
			// Multiple storage devices detected
			if (ExternalStorage.hasPhoneStorage(context))
			{
				// an /emmc mount after the first path makes the first path the external one
				boolean emmcFound = false;
				// For ["/mnt/sdcard","/mnt/emmc"], emmcIndex ends at 1, so "/mnt/emmc" becomes
				// internal and "/mnt/sdcard" becomes external. Only the first two paths are
				// classified; the rest appear only in allPaths.
				int emmcIndex = 0;
				for (String mountPath : mountPaths)
				{
					mountPath = mountPath.toLowerCase(Locale.US);
					if (mountPath.contains("/emmc"))
					{
						emmcFound = true;
						break;
					}
					emmcIndex++;
				}
				// emmcIndex counts the entries before the first "/emmc" path. When that path is not
				// first, entries 0 and 1 are swapped between internal and external.
				if (emmcFound && emmcIndex > 0)
				{
					info.internalPath = mountPaths.get(1);
					info.internalDuplicates = new ArrayList<String>(mountDuplicates.get(1));
					info.externalPath = mountPaths.get(0);
					info.externalDuplicates = new ArrayList<String>(mountDuplicates.get(0));
				}
				else
				{
					info.internalPath = mountPaths.get(0);
					info.internalDuplicates = new ArrayList<String>(mountDuplicates.get(0));
					info.externalPath = mountPaths.get(1);
					info.externalDuplicates = new ArrayList<String>(mountDuplicates.get(1));
				}
			}
			else
			{
				info.internalPath = mountPaths.get(0);
				info.internalDuplicates = new ArrayList<String>(mountDuplicates.get(0));
				info.externalPath = mountPaths.get(1);
				info.externalDuplicates = new ArrayList<String>(mountDuplicates.get(1));
			}
			info.externalAvailable = true;
			info.internalAvailable = true;
		}
		else if (mountPaths.size() > 0)
		{
			// A single path is reported as external when external storage is mounted and its
			// directory exists, and as internal otherwise.
			if (ExternalStorage.isExternalStorageMounted())
			{
				File f = Environment.getExternalStorageDirectory();
				info.externalAvailable = f.exists();
				info.externalPath = mountPaths.get(0);
				info.externalDuplicates = new ArrayList<String>(mountDuplicates.get(0));
			}
			if (!info.externalAvailable)
			{
				info.internalAvailable = true;
				info.internalPath = mountPaths.get(0);
				info.internalDuplicates = new ArrayList<String>(mountDuplicates.get(0));
			}
		}
		else
		{
			info.externalAvailable = false;
			info.internalAvailable = false;
		}

		// Labels are published through the static field and are not part of the returned info.
		storageLabels = new String[labels.size()];
		labels.toArray(storageLabels);

		// Copies the final paths in list order, including any beyond the first two.
		info.allPaths = new String[mountPaths.size()];
		int i = 0;
		for (String mountPath : mountPaths)
		{
			info.allPaths[i] = mountPath;
			i++;
		}

		// The shared lists are emptied so nothing carries into the next detection. voldPaths was
		// already emptied by mergeVoldMounts.
		mountPaths.clear();
		fuseMountPaths.clear();
		mountDuplicates.clear();
		return info;
	}

	/**
	 * Holds the result of one detection. Its fields are private and are set only by
	 * buildStorageInfo, which can reach them because it is in the enclosing class.
	 */
	public static class StorageInfo
	{
		private boolean internalAvailable = false;
		private boolean externalAvailable = false;
		private String internalPath = null;
		private String externalPath = null;
		private String[] allPaths;
		private ArrayList<String> internalDuplicates = new ArrayList<String>();
		private ArrayList<String> externalDuplicates = new ArrayList<String>();

		public boolean isInternalAvailable()
		{
			return internalAvailable;
		}

		public String getInternalPath()
		{
			return internalPath;
		}

		public boolean isExternalAvailable()
		{
			return externalAvailable;
		}

		public String getExternalPath()
		{
			return externalPath;
		}

		public String[] getAllPaths()
		{
			return allPaths;
		}
	}
}
