/*
 * Stores folder-pair sync jobs in a local SQLite database, along with the file and folder path
 * pairs recorded for each job's two-way sync. Each public static method fetches a lazily created
 * single instance and hands off to a synchronized private method, so calls on that instance run
 * one at a time. Each private method opens the database through the shared helper, does its work
 * (writes inside a transaction) and closes it again. Jobs are kept per hostname, with a position
 * column that fixes their load order. Two-way rows point to a job through JOBID, which holds the
 * job's sync id.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class FolderPairDatabase {
	/**
	 * Created on the first call to getInstance and reused for the life of the process.
	 */
	private static FolderPairDatabase instance = null;
	/**
	 * Static, but assigned only by the constructor, which getInstance runs once.
	 */
	private static DatabaseHelper dbHelper = null;

	/**
	 * Synchronized so that two threads arriving first together still build one instance; the
	 * context matters only on that first call.
	 */
	private static synchronized FolderPairDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new FolderPairDatabase(context);
		}
		return instance;
	}
	
	public static void replaceFolderPairs(Context context, String hostname,
			ArrayList<FolderPair> newFolderPairs) {
		FolderPairDatabase db = FolderPairDatabase.getInstance(context);
		db.replaceFolderPairs(hostname, newFolderPairs);
	}

	public static ArrayList<FolderPair> loadFolderPairs(Context context,
			String hostname) {
		FolderPairDatabase db = FolderPairDatabase.getInstance(context);
		return db.queryFolderPairs(hostname);
	}

	public static ArrayList<String> listHostnames(Context context) {
		FolderPairDatabase db = FolderPairDatabase.getInstance(context);
		return db.queryHostnames();
	}

	public static void updateFolderPair(Context context, FolderPair fp) {
		FolderPairDatabase db = FolderPairDatabase.getInstance(context);
		db.updateFolderPair(fp);
	}
	
	public static void deleteFolderPair(Context context, FolderPair fp) {
		FolderPairDatabase db = FolderPairDatabase.getInstance(context);
		db.deleteFolderPair(fp);
	}
	
	public static int nextFolderPairId(Context context) {
		FolderPairDatabase db = FolderPairDatabase.getInstance(context);
		return db.queryNextFolderPairId();
	}
	
	public static void saveTwoWayFile(Context context, FolderPair folderPair,
			String serverFile, String androidFile) {
		FolderPairDatabase db = FolderPairDatabase.getInstance(context);
		db.saveTwoWayFile(folderPair, serverFile, androidFile);
	}

	public static ArrayList<CaseInsensitiveKey> loadTwoWayFiles(Context context,
			FolderPair folderPair) {
		FolderPairDatabase db = FolderPairDatabase.getInstance(context);
		return db.queryTwoWayFiles(folderPair);
	}
	
	public static void deleteTwoWayFile(Context context, FolderPair folderPair,
			String serverFile, String androidFile) {
		FolderPairDatabase db = FolderPairDatabase.getInstance(context);
		db.deleteTwoWayFile(folderPair, serverFile, androidFile);
	}
	
	public static TwoWayFileExists twoWayFileExists(Context context, FolderPair folderPair,
			String serverFile, String androidFile) {
		FolderPairDatabase db = FolderPairDatabase.getInstance(context);
		return db.queryTwoWayFileExists(folderPair, serverFile, androidFile);
	}

	public static void deleteTwoWayFiles(Context context, FolderPair fp) {
		FolderPairDatabase db = FolderPairDatabase.getInstance(context);
		db.deleteTwoWayFiles(fp);
	}
	
	public static void saveTwoWayFolder(Context context, FolderPair folderPair,
			String serverFolder, String androidFolder) {
		FolderPairDatabase db = FolderPairDatabase.getInstance(context);
		db.saveTwoWayFolder(folderPair, serverFolder, androidFolder);
	}

	public static ArrayList<CaseInsensitiveKey> loadTwoWayFolders(Context context,
			FolderPair folderPair) {
		FolderPairDatabase db = FolderPairDatabase.getInstance(context);
		return db.queryTwoWayFolders(folderPair);
	}
	
	public static void deleteTwoWayFolder(Context context, FolderPair folderPair,
			String serverFolder, String androidFolder) {
		FolderPairDatabase db = FolderPairDatabase.getInstance(context);
		db.deleteTwoWayFolder(folderPair, serverFolder, androidFolder);
	}
	
	public static TwoWayFileExists twoWayFolderExists(Context context,
			FolderPair folderPair, String serverFolder, String androidFolder) {
		FolderPairDatabase db = FolderPairDatabase.getInstance(context);
		return db.queryTwoWayFolderExists(folderPair, serverFolder, androidFolder);
	}
	
	public static void deleteTwoWayFolders(Context context, FolderPair fp) {
		FolderPairDatabase db = FolderPairDatabase.getInstance(context);
		db.deleteTwoWayFolders(fp);
	}

	/**
	 * Creates and migrates the schema; SQLiteOpenHelper calls onCreate for a new file and
	 * onUpgrade when the stored version is below the one passed to super.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// The helper keeps the application context rather than the caller's, so any Context
			// passed on the first call serves the whole process.
			super(context.getApplicationContext(), "fsw.db", null, 7);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// O holds the pair's position within its host's list, DIRECTION and COLLISION hold
			// enum ordinals, flag columns hold 0 or 1, and RESERVE is written as 0.
			db.execSQL("CREATE TABLE IF NOT EXISTS FOLDER_PAIRS (" +
					"ID INTEGER PRIMARY KEY," +
					"HOSTNAME TEXT, " +
					"O INTEGER, " +
					"TASKNAME TEXT, " +
					"HOSTPATH TEXT, " +
					"LOCALPATH TEXT, " +
					"DIRECTION INTEGER, " +
					"SUBDIRS INTEGER, " +
					"DELETES INTEGER, " + 
					"EMPTY INTEGER, " +
					"MD5 INTEGER, " +
					"CONFLICTS INTEGER, " +
					"COLLISION INTEGER, " +
					"FILTERS TEXT, " +
					"RESERVE INTEGER, " +
					"ILLEGAL INTEGER, " +
					"WILDCARDS TEXT," + 
					"ENABLED INTEGER);");
			// JOBID holds the FOLDER_PAIRS ID of the job that owns the row; the folder table below
			// follows the same layout.
			db.execSQL("CREATE TABLE IF NOT EXISTS TWO_WAY_FILES (" +
					"FILEID INTEGER PRIMARY KEY, JOBID INTEGER," +
					" SERVERFILE TEXT, ANDROIDFILE TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS TWO_WAY_FOLDERS (" +
					"FOLDERID INTEGER PRIMARY KEY, JOBID INTEGER," +
					" SERVERFOLDER TEXT, ANDROIDFOLDER TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// The checks are not exclusive, so a database at version 2 gets all three columns in
			// order, while one at version 5 or 6 skips them all.
			if (oldVersion < 3) {
				db.execSQL("ALTER TABLE FOLDER_PAIRS ADD COLUMN ILLEGAL INTEGER");
			}
			if (oldVersion < 4) {
				db.execSQL("ALTER TABLE FOLDER_PAIRS ADD COLUMN WILDCARDS TEXT");
			}
			if (oldVersion < 5) {
				db.execSQL("ALTER TABLE FOLDER_PAIRS ADD COLUMN ENABLED INTEGER");
				ContentValues vals = new ContentValues();
				vals.put("ENABLED", Integer.valueOf(1));
				// Sets ENABLED to 1 on rows that existed before the column did, so those pairs
				// load as enabled instead of holding NULL.
				db.update("FOLDER_PAIRS", vals, null, null);
			}
			// Running the IF NOT EXISTS statements again leaves existing tables alone and creates
			// whichever of the three is missing.
			onCreate(db);
		}
	}

	private FolderPairDatabase(Context context) {
		// Only getInstance calls this, so the static helper is set once.
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * Escapes LIKE's wildcards ('%', '_') and its escape character, so "a_b.txt" matches only
	 * itself, in any letter case, and not "axb.txt".
	 */
	private static String likeLiteral(String value) {
		return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	private synchronized void replaceFolderPairs(String hostname,
			ArrayList<FolderPair> newFolderPairs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// The iterator is taken before the delete, but nothing reads it until the inserts.
			final Iterator<FolderPair> iter = newFolderPairs.iterator();
			int currentOrder = 0;
			// The delete and the inserts share one transaction, so if any step throws,
			// endTransaction rolls back without success and the host keeps its old rows.
			db.delete("FOLDER_PAIRS", "HOSTNAME = ?",
					new String[] { hostname });
			while (iter.hasNext()) {
				final FolderPair fw = iter.next();
				ContentValues vals = new ContentValues();
				// ID is the FOLDER_PAIRS primary key across all hosts, so sync ids must be unique
				// table-wide; nextFolderPairId hands out such ids.
				vals.put("ID", fw.getSyncId());
				vals.put("HOSTNAME", hostname);
				// The position in the list becomes O, so a list [A, B, C] stores 0, 1 and 2 and
				// loads back in that order.
				vals.put("O", currentOrder++);
				vals.put("TASKNAME", fw.getTaskName());
				vals.put("HOSTPATH", fw.getHostPath());
				vals.put("LOCALPATH", fw.getLocalPath());
				vals.put("DIRECTION", fw.getDirection().ordinal());
				vals.put("SUBDIRS", fw.isSyncSubfolders() ? 1 : 0);
				vals.put("DELETES", fw.isSyncDeletes() ? 1 : 0);
				vals.put("EMPTY", fw.isSyncEmptyFolders() ? 1 : 0);
				vals.put("MD5", fw.isCheckMD5() ? 1 : 0);
				vals.put("CONFLICTS", fw.isKeepConflictCopies() ? 1 : 0);
				vals.put("COLLISION", fw.getCollisionPolicy().ordinal());
				// Filters are stored as text that queryFolderPairs splits on newlines to rebuild
				// the filter.
				vals.put("FILTERS", fw.getFilter().describeFileRegexes());
				vals.put("RESERVE", 0);
				vals.put("ILLEGAL", fw.isSkipIllegalNames() ? 1 : 0);
				vals.put("WILDCARDS", fw.getFilter().describeDirRegexes());
				vals.put("ENABLED", Boolean.valueOf(fw.isEnabled()));
				db.insert("FOLDER_PAIRS", null, vals);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	private synchronized void updateFolderPair(FolderPair fw) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues vals = new ContentValues();
			vals.put("TASKNAME", fw.getTaskName());
			vals.put("HOSTPATH", fw.getHostPath());
			vals.put("LOCALPATH", fw.getLocalPath());
			vals.put("DIRECTION", fw.getDirection().ordinal());
			vals.put("SUBDIRS", fw.isSyncSubfolders() ? 1 : 0);
			vals.put("DELETES", fw.isSyncDeletes() ? 1 : 0);
			vals.put("EMPTY", fw.isSyncEmptyFolders() ? 1 : 0);
			vals.put("MD5", fw.isCheckMD5() ? 1 : 0);
			vals.put("CONFLICTS", fw.isKeepConflictCopies() ? 1 : 0);
			vals.put("COLLISION", fw.getCollisionPolicy().ordinal());
			vals.put("FILTERS", fw.getFilter().describeFileRegexes());
			vals.put("RESERVE", 0);
			vals.put("ILLEGAL", fw.isSkipIllegalNames() ? 1 : 0);
			vals.put("WILDCARDS", fw.getFilter().describeDirRegexes());
			vals.put("ENABLED", fw.isEnabled() ? 1 : 0);
			// The row is found by sync id; HOSTNAME and O are not touched, so the pair keeps its
			// host and position.
			final int rows = db.update("FOLDER_PAIRS", vals, "ID = ?",
					new String[] { Integer.toString(fw.getSyncId()) });
			// A count other than one is only logged and the transaction still commits; for
			// example, an id with no row updates 0 rows and changes nothing.
			if (rows != 1)
				com.valrezo.tools.Logger.logDebug(String.format("Error updating folder pair. " +
						"Expected to update 1 row, instead updated %d rows.", Integer.valueOf(rows)));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	private synchronized void deleteFolderPair(FolderPair fw) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Only the job row goes; its TWO_WAY_FILES and TWO_WAY_FOLDERS rows stay until
			// deleteTwoWayFiles and deleteTwoWayFolders run for the same pair.
			db.delete("FOLDER_PAIRS", "ID = ?", 
						new String[] {Integer.toString(fw.getSyncId()) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Returns an empty list when the host has no pairs.
	 */
	private synchronized ArrayList<FolderPair> queryFolderPairs(String hostname) {
		final ArrayList<FolderPair> result = new ArrayList<FolderPair>();
		final String[] columns = new String[] { "ID", "TASKNAME", "HOSTPATH",
				"LOCALPATH", "DIRECTION", "SUBDIRS", "DELETES", "EMPTY", "MD5",
				"CONFLICTS", "COLLISION", "FILTERS", "RESERVE", "ILLEGAL",
				"WILDCARDS", "ENABLED" };
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			final Cursor c = db.query("FOLDER_PAIRS", columns,
					"HOSTNAME = ?", new String[] { hostname }, null, null, "O");
			if (c != null) {
				if (c.moveToNext()) {
					// Column indexes are looked up once, on the first row, and reused for every
					// row after it.
					final int idIndex = c.getColumnIndex("ID");
					final int tasknameIndex = c.getColumnIndex("TASKNAME");
					final int hostpathIndex = c.getColumnIndex("HOSTPATH");
					final int localpathIndex = c.getColumnIndex("LOCALPATH");
					final int directionIndex = c.getColumnIndex("DIRECTION");
					final int subdirsIndex = c.getColumnIndex("SUBDIRS");
					final int deletesIndex = c.getColumnIndex("DELETES");
					final int emptyIndex = c.getColumnIndex("EMPTY");
					final int md5Index = c.getColumnIndex("MD5");
					final int conflictsIndex = c.getColumnIndex("CONFLICTS");
					final int collisionIndex = c.getColumnIndex("COLLISION");
					final int filtersIndex = c.getColumnIndex("FILTERS");
					final int reserveIndex = c.getColumnIndex("RESERVE");
					final int illegalIndex = c.getColumnIndex("ILLEGAL");
					final int wildcardsIndex = c.getColumnIndex("WILDCARDS");
					final int enabledIndex = c.getColumnIndex("ENABLED");
					do {
						final int id = c.getInt(idIndex);
						final String taskName = c.getString(tasknameIndex);
						final String hostPath = c.getString(hostpathIndex);
						final String localPath = c.getString(localpathIndex);
						final int direction = c.getInt(directionIndex);
						final int subdirs = c.getInt(subdirsIndex);
						final int deletes = c.getInt(deletesIndex);
						final int empty = c.getInt(emptyIndex);
						final int md5 = c.getInt(md5Index);
						final int conflicts = c.getInt(conflictsIndex);
						final int collision = c.getInt(collisionIndex);
						final String filterList = c.getString(filtersIndex);
						@SuppressWarnings("unused")
						final int reserve = c.getInt(reserveIndex);
						final int illegal = c.getInt(illegalIndex);
						final String wildcards = c.getString(wildcardsIndex);
						final int enabled = c.getInt(enabledIndex);
						// A NULL WILDCARDS becomes "", whose split yields one empty string; that
						// gives the filter a one-element list rather than a null.
						final RegexFilenameFilter filter = 
							new RegexFilenameFilter(
									filterList.split("\n"), 
									(wildcards == null ? "" : wildcards).split("\n"));
						result.add(new FolderPair(id, taskName, 
								hostPath, localPath, 
								SyncDirection.values()[direction],
								subdirs != 0,
								deletes != 0,
								empty != 0, 
								illegal != 0,
								md5 != 0, 
								conflicts != 0, 
								CollisionPolicy.values()[collision],
								filter, 
								enabled != 0));
					} while (c.moveToNext());
				}
				c.close();
			}
		} finally {
			db.close();
		}
		return result;
	}

	private synchronized ArrayList<String> queryHostnames() {
		final ArrayList<String> result = new ArrayList<String>();
		final String[] columns = new String[] { "HOSTNAME" };
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			final Cursor c = db.query("FOLDER_PAIRS", columns, null, null,
					"HOSTNAME", null, "HOSTNAME");
			if (c != null) {
				final int hostnameIndex = c.getColumnIndex("HOSTNAME");
				while (c.moveToNext()) {
					result.add(c.getString(hostnameIndex));
				}
				c.close();
			}
		} finally {
			db.close();
		}
		return result;
	}

	private synchronized int queryNextFolderPairId() {
		int nextId = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			// The maximum spans every host, so the returned id is unused table-wide; with ids 3
			// and 7 stored, the method returns 8.
			final Cursor c = db.rawQuery(
					"SELECT MAX(ID) as MAX_ID from FOLDER_PAIRS", null);
			if (c != null && c.moveToFirst()) {
				nextId = c.getInt(0);
			}
			c.close();
		} finally {
			db.close();
		}
		nextId++;
		return nextId;
	}

	private synchronized void saveTwoWayFile(FolderPair folderPair,
			String serverFile, String androidFile) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			String[] columns = new String[] { "JOBID", "SERVERFILE", "ANDROIDFILE" };
			// Deleting any row that matches both paths regardless of letter case before inserting
			// keeps at most one row per pair per job; saving "photos/a.jpg" over a stored
			// "Photos/A.jpg" replaces it with the new casing.
			db.delete("TWO_WAY_FILES", "JOBID = ? AND SERVERFILE LIKE ? ESCAPE '\\' AND ANDROIDFILE LIKE ? ESCAPE '\\'", 
					new String[] {
					Integer.toString(folderPair.getSyncId()),
					likeLiteral(serverFile), likeLiteral(androidFile) 
					});
			ContentValues vals = new ContentValues();
			vals.put("JOBID", Integer.valueOf(folderPair.getSyncId()));
			vals.put("SERVERFILE", serverFile);
			vals.put("ANDROIDFILE", androidFile);
			db.insert("TWO_WAY_FILES", null, vals);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	private synchronized void deleteTwoWayFile(FolderPair folderPair,
			String serverFile, String androidFile) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Deletes the pair's row even when its stored casing differs from the arguments.
			db.delete("TWO_WAY_FILES", "JOBID = ? AND SERVERFILE LIKE ? ESCAPE '\\' AND ANDROIDFILE LIKE ? ESCAPE '\\'", 
						new String[] {
						Integer.toString(folderPair.getSyncId()),
						likeLiteral(serverFile), likeLiteral(androidFile) 
						});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Returns Yes for an exact match, DifferentCase when the paths match only when letter case is
	 * ignored, and No otherwise.
	 */
	private synchronized TwoWayFileExists queryTwoWayFileExists(FolderPair folderPair, String serverFile, String androidFile) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		TwoWayFileExists exists = TwoWayFileExists.No;
		try {
			String[] columns = new String[] { "JOBID", "SERVERFILE", "ANDROIDFILE" };
			// A plain = comparison on TEXT uses SQLite's default binary collation, so it matches
			// only identical casing.
			Cursor cursor = db.query("TWO_WAY_FILES", columns,
					"JOBID = ? AND SERVERFILE = ? AND ANDROIDFILE = ?",
					new String[] { Integer.toString(folderPair.getSyncId()), serverFile, androidFile },
					null, null, null);
			if (cursor.moveToFirst()) {
				exists = TwoWayFileExists.Yes;
				cursor.close();
			} else {
				cursor.close();
				// LIKE matches case-insensitively
				cursor = db.query("TWO_WAY_FILES", columns,
						"JOBID = ? AND SERVERFILE LIKE ? ESCAPE '\\' AND ANDROIDFILE LIKE ? ESCAPE '\\'",
						new String[] { Integer.toString(folderPair.getSyncId()), likeLiteral(serverFile), likeLiteral(androidFile) },
						null, null, null);
				// Reached only without an exact match: a stored "Docs/A.txt" checked as
				// "docs/a.txt" gives DifferentCase.
				if (cursor.moveToFirst())
					exists = TwoWayFileExists.DifferentCase;
				cursor.close();
			}			
			return exists;
		} finally {
			db.close();
		}
	}
	
	/**
	 * Returns only the server-side names, each wrapped in a CaseInsensitiveKey; a job with no rows
	 * yields an empty list, not null.
	 */
	private synchronized ArrayList<CaseInsensitiveKey> queryTwoWayFiles(FolderPair folderPair) {
		ArrayList<CaseInsensitiveKey> result = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			String[] columns = new String[] { "SERVERFILE" };
			Cursor cursor = db.query("TWO_WAY_FILES", columns,
					"JOBID = ?",
					new String[] { Integer.toString(folderPair.getSyncId()) },
					null, null, null);
			result = new ArrayList<CaseInsensitiveKey>();
			final int serverFileIndex = cursor.getColumnIndex("SERVERFILE");
			while(cursor.moveToNext()) {
				String file = cursor.getString(serverFileIndex);
				result.add(new CaseInsensitiveKey(file));
			}
			cursor.close();
		} finally {
			db.close();
		}
		return result;
	}

	private synchronized void deleteTwoWayFiles(FolderPair fp) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Removes every two-way file row recorded for the job, whatever its paths.
			db.delete("TWO_WAY_FILES", "JOBID = ?", 
						new String[] {Integer.toString(fp.getSyncId()) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
		
	}
	
	/**
	 * Uses the same rule as saveTwoWayFile: a row matching both folders regardless of case is
	 * replaced, leaving one row per pair per job.
	 */
	private synchronized void saveTwoWayFolder(FolderPair folderPair,
			String serverFolder, String androidFolder) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			String[] columns = new String[] { "JOBID", "SERVERFOLDER", "ANDROIDFOLDER" };
			db.delete("TWO_WAY_FOLDERS", "JOBID = ? AND SERVERFOLDER LIKE ? ESCAPE '\\' AND ANDROIDFOLDER LIKE ? ESCAPE '\\'", 
					new String[] {
					Integer.toString(folderPair.getSyncId()),
					likeLiteral(serverFolder), likeLiteral(androidFolder) 
					});
			ContentValues vals = new ContentValues();
			vals.put("JOBID", Integer.valueOf(folderPair.getSyncId()));
			vals.put("SERVERFOLDER", serverFolder);
			vals.put("ANDROIDFOLDER", androidFolder);
			db.insert("TWO_WAY_FOLDERS", null, vals);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	private synchronized void deleteTwoWayFolder(FolderPair folderPair,
			String serverFolder, String androidFolder) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Removes the folder pair's row whatever its stored casing.
			db.delete("TWO_WAY_FOLDERS", "JOBID = ? AND SERVERFOLDER LIKE ? ESCAPE '\\' AND ANDROIDFOLDER LIKE ? ESCAPE '\\'", 
						new String[] {
						Integer.toString(folderPair.getSyncId()),
						likeLiteral(serverFolder), likeLiteral(androidFolder) 
						});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Gives the same three-way answer as queryTwoWayFileExists, applied to folder rows: exact
	 * match first, then a case-insensitive match.
	 */
	private synchronized TwoWayFileExists queryTwoWayFolderExists(FolderPair folderPair, String serverFolder, String androidFolder) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		TwoWayFileExists exists = TwoWayFileExists.No;
		try {
			String[] columns = new String[] { "JOBID", "SERVERFOLDER", "ANDROIDFOLDER" };
			Cursor cursor = db.query("TWO_WAY_FOLDERS", columns,
					"JOBID = ? AND SERVERFOLDER = ? AND ANDROIDFOLDER = ?",
					new String[] { Integer.toString(folderPair.getSyncId()), serverFolder, androidFolder },
					null, null, null);
			if (cursor.moveToFirst()) {
				exists = TwoWayFileExists.Yes;
				cursor.close();
			} else {
				cursor.close();
				// LIKE matches case-insensitively
				cursor = db.query("TWO_WAY_FOLDERS", columns,
						"JOBID = ? AND SERVERFOLDER LIKE ? ESCAPE '\\' AND ANDROIDFOLDER LIKE ? ESCAPE '\\'",
						new String[] { Integer.toString(folderPair.getSyncId()), likeLiteral(serverFolder), likeLiteral(androidFolder) },
						null, null, null);
				// For example, a stored "Music" checked as "music" gives DifferentCase.
				if (cursor.moveToFirst())
					exists = TwoWayFileExists.DifferentCase;
				cursor.close();
			}			
			return exists;
		} finally {
			db.close();
		}
	}
	
	/**
	 * Lists only the server-side folder names of the job, in no set order, since the query has no
	 * ORDER BY.
	 */
	private synchronized ArrayList<CaseInsensitiveKey> queryTwoWayFolders(FolderPair folderPair) {
		ArrayList<CaseInsensitiveKey> result = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			String[] columns = new String[] { "SERVERFOLDER" };
			Cursor cursor = db.query("TWO_WAY_FOLDERS", columns,
					"JOBID = ?",
					new String[] { Integer.toString(folderPair.getSyncId()) },
					null, null, null);
			result = new ArrayList<CaseInsensitiveKey>();
			final int serverFolderIndex = cursor.getColumnIndex("SERVERFOLDER");
			while(cursor.moveToNext()) {
				String folder = cursor.getString(serverFolderIndex);
				result.add(new CaseInsensitiveKey(folder));
			}
			cursor.close();
		} finally {
			db.close();
		}
		return result;
	}
	
	private synchronized void deleteTwoWayFolders(FolderPair fp) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Removes every two-way folder row recorded for the job.
			db.delete("TWO_WAY_FOLDERS", "JOBID = ?", 
						new String[] {Integer.toString(fp.getSyncId()) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
		
	}
	
}
