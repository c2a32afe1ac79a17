/*
 * Stores one SQLite row for each long-running job, holding its action, parent path, estimated
 * filename, folder flag, joined source names, and a job ID with the time it was set. Each method
 * takes the static lock, opens the writable database from the helper singleton, runs a single
 * operation, and closes the cursor and database in finally. Because of the lock, calls from
 * different threads in the process run one at a time. A row is first inserted without a job ID,
 * and updateJobId later attaches the job ID and a timestamp. Lookups and deletes by job ID follow,
 * and deleteExpired removes stale rows and rows that never received a job ID.
 */
package com.vellevio.workplace.core.browsing.filestatus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Database repository for Job IDs.
 */
public class FileStatusJobIDRepository {
    /**
     * A plain holder for a job row. The repository fills only the columns each query reads and
     * leaves the rest as 0, null or false.
     */
    public static class FileStatusItem {
        private long id;
        private String shellAction;
        private String parentPath;
        private String estimatedFilename;
        private String sourceFilenames;
        private boolean folder;

        public FileStatusItem(long id, String shellAction, String parentPath, String estimatedFilename, String sourceFilenames, boolean folder) {
            this.id = id;
            this.shellAction = shellAction;
            this.parentPath = parentPath;
            this.estimatedFilename = estimatedFilename;
            this.sourceFilenames = sourceFilenames;
            this.folder = folder;
        }

        public String getEstimatedFilename() {
            return estimatedFilename;
        }

        public String getParentPath() {
            return parentPath;
        }

        public String getShellAction() {
            return shellAction;
        }

        public String getSourceFilenames() {
            return sourceFilenames;
        }

        public long getId() {
            return id;
        }

        public boolean isFolder() {
            return folder;
        }
    }

    public static final String TABLE_NAME = "fileStatusJobID";
    private static final String timestampColumn = "timestamp";
    private static final String shellActionColumn = "shellAction";
    private static final String parentPathColumn = "parentPath";
    private static final String estimatedFilenameColumn = "estimatedFilename";
    private static final String isFolderColumn = "isFolder";
    private static final String sourceFilenamesColumn = "sourceFilenames";
    private static final String jobIdColumn = "jobID";
    /**
     * 1000*60*60*24 = 86,400,000, which stays below the int maximum of 2,147,483,647, so the int
     * multiplication does not overflow before widening to long.
     */
    private static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;
    private static volatile FileStatusJobIDRepository instance;
    /**
     * Static and shared by every method, so at most one database operation from this class runs at
     * a time.
     */
    private static final Object lock = new Object();

    /**
     * Called by the helper's onCreate. SQLite does not enforce VARCHAR lengths, so they do not cap
     * the stored text.
     */
    static String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + FileStatusJobIDSQLiteHelper.ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + timestampColumn + " INTEGER, "
                + shellActionColumn + " VARCHAR(100), "
                + parentPathColumn + " VARCHAR(1000), "
                + estimatedFilenameColumn + " VARCHAR(1000), "
                + sourceFilenamesColumn + " VARCHAR(10000), "
                + isFolderColumn + " INTEGER, "
                + jobIdColumn + " VARCHAR(1000)"
                + ")";
    }

    /**
     * The repository has no instance fields, so every call works only through the static lock and
     * the helper's database.
     */
    public static FileStatusJobIDRepository getInstance() {
        if (instance == null) {
            instance = new FileStatusJobIDRepository();
        }
        return instance;
    }

    public long insertJob(Context context, String shellAction, String parentPath, String estimatedFilename, boolean isFolder, String filenames) {
        // Stays -1 if no database is obtained; SQLiteDatabase.insert also returns -1 when the
        // insert fails. The timestamp and job ID are left NULL until updateJobId runs.
        long newRowId = -1;
        ContentValues values = new ContentValues();
        values.put(shellActionColumn, shellAction);
        values.put(parentPathColumn, parentPath);
        values.put(estimatedFilenameColumn, estimatedFilename);
        values.put(isFolderColumn, isFolder ? 1 : 0);
        values.put(sourceFilenamesColumn, filenames);
        synchronized (lock) {
            SQLiteDatabase db = null;
            try {
                db = FileStatusJobIDSQLiteHelper.getInstance(context).getWritableDatabase();
                if (db != null) {
                    newRowId = db.insert(TABLE_NAME, null, values);
                }
            } finally {
                if (db != null) {
                    // The database is closed after every operation, and the next call reopens it
                    // through getWritableDatabase.
                    db.close();
                }
            }
        }
        return newRowId;
    }

    /**
     * Returns the parent path for the job ID, or null when no row matches.
     */
    public String queryParentPath(Context context, String jobId) {
        String parentDir = null;
        synchronized (lock) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = FileStatusJobIDSQLiteHelper.getInstance(context).getWritableDatabase();
                if (db != null) {
                    String selection = jobIdColumn + " =?";
                    cursor = db.query(TABLE_NAME, new String[]{parentPathColumn}, selection, new String[]{jobId}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            // Each matching row overwrites the value, so the last row returned
                            // wins if several share the job ID.
                            parentDir = cursor.getString(cursor.getColumnIndex(parentPathColumn));
                        } while (cursor.moveToNext());
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        return parentDir;
    }

    /**
     * Reads only the action and source names from the first matching row. With no match, it still
     * returns an item whose fields are null.
     */
    public FileStatusItem queryItem(Context context, String jobId) {
        String shellAction = null;
        String sourceFileNames = null;
        synchronized (lock) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = FileStatusJobIDSQLiteHelper.getInstance(context).getWritableDatabase();
                if (db != null) {
                    String selection = jobIdColumn + " =?";
                    cursor = db.query(TABLE_NAME, new String[]{shellActionColumn, sourceFilenamesColumn}, selection, new String[]{jobId}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        shellAction = cursor.getString(cursor.getColumnIndex(shellActionColumn));
                        sourceFileNames = cursor.getString(cursor.getColumnIndex(sourceFilenamesColumn));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        return new FileStatusItem(
                0,
                shellAction,
                null,
                null,
                sourceFileNames,
                false
        );
    }

    /**
     * Matches parentPath by exact string equality and fills only the estimated filename and the
     * folder flag.
     */
    public ArrayList<FileStatusItem> queryItemsByParentPath(Context context, String parentPath) {
        ArrayList<FileStatusItem> result = new ArrayList<>();
        synchronized (lock) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = FileStatusJobIDSQLiteHelper.getInstance(context).getWritableDatabase();
                if (db != null) {
                    String selection = parentPathColumn + " =?";
                    cursor = db.query(TABLE_NAME, new String[]{estimatedFilenameColumn, isFolderColumn}, selection, new String[]{parentPath}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            String estimatedFilename = cursor.getString(cursor.getColumnIndex(estimatedFilenameColumn));
                            // insertJob stores the folder flag as 1 or 0, so only 1 reads as true.
                            boolean isFolder = cursor.getInt(cursor.getColumnIndex(isFolderColumn)) == 1;
                            FileStatusItem fileStatusItem = new FileStatusItem(
                                    0,
                                    null,
                                    null,
                                    estimatedFilename,
                                    null,
                                    isFolder
                            );
                            result.add(fileStatusItem);
                        } while (cursor.moveToNext());
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        return result;
    }

    /**
     * Looks the row up first and returns -1 when it does not exist or no database is obtained.
     * Otherwise it returns the count from update, which is 1 for an existing _id.
     */
    public int updateJobId(Context context, long id, String jobId) {
        synchronized (lock) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = FileStatusJobIDSQLiteHelper.getInstance(context).getWritableDatabase();
                if (db != null) {
                    // Must match FileStatusJobIDSQLiteHelper.ID_COLUMN, which is written here
                    // literally.
                    String where = "_id= ?";
                    cursor = db.query(TABLE_NAME, null, where, new String[]{Long.toString(id)}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        ContentValues values = new ContentValues();
                        // The timestamp is set only here, so the one-day expiry runs from when the
                        // job ID is attached, not from insertion.
                        values.put(timestampColumn, System.currentTimeMillis());
                        values.put(jobIdColumn, jobId);
                        // Returning inside try still runs the finally block, which closes the
                        // cursor and database after the update.
                        return db.update(TABLE_NAME, values, where, new String[]{Long.toString(id)});
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        return -1;
    }

    /**
     * A row without a job ID yields a null entry here. cleanupFileStatuses calls deleteExpired
     * first, which removes such rows.
     */
    public ArrayList<String> queryAllJobIds(Context context) {
        ArrayList<String> result = new ArrayList<>();
        synchronized (lock) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = FileStatusJobIDSQLiteHelper.getInstance(context).getWritableDatabase();
                if (db != null) {
                    cursor = db.query(TABLE_NAME, new String[]{jobIdColumn}, null, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            String jobId = cursor.getString(cursor.getColumnIndex(jobIdColumn));
                            result.add(jobId);
                        } while (cursor.moveToNext());
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        return result;
    }

    /**
     * Removes every row with this job ID and does not report how many were deleted.
     */
    public void deleteByJobId(Context context, String jobId) {
        synchronized (lock) {
            SQLiteDatabase db = null;
            try {
                db = FileStatusJobIDSQLiteHelper.getInstance(context).getWritableDatabase();
                if (db != null) {
                    String whereClause = jobIdColumn + " =?";
                    String[] whereArgs = new String[]{jobId};
                    db.delete(TABLE_NAME, whereClause, whereArgs);
                }
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Returns the number of deleted rows: 1 for an existing _id, and 0 for an unknown id or when
     * no database is obtained.
     */
    public int deleteById(Context context, long id) {
        synchronized (lock) {
            SQLiteDatabase db = null;
            try {
                db = FileStatusJobIDSQLiteHelper.getInstance(context).getWritableDatabase();
                if (db != null) {
                    String whereClause = "_id =?";
                    String[] whereArgs = new String[]{Long.toString(id)};
                    return db.delete(TABLE_NAME, whereClause, whereArgs);
                }
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
        return 0;
    }

    public void deleteExpired(Context context) {
        synchronized (lock) {
            SQLiteDatabase db = null;
            try {
                db = FileStatusJobIDSQLiteHelper.getInstance(context).getWritableDatabase();
                if (db != null) {
                    // Holds the cutoff, not the current time. Example: at 100,000,000 ms the
                    // cutoff is 13,600,000, and rows stamped at or before it are removed.
                    long nowMillis = System.currentTimeMillis() - ONE_DAY_MILLIS;
                    String whereClause = timestampColumn + " <=?";
                    String[] whereArgs = new String[]{Long.toString(nowMillis)};
                    db.delete(TABLE_NAME, whereClause, whereArgs);
                    // Rows whose timestamp is NULL never match the <= comparison above. This
                    // second delete removes rows with a null or empty job ID, which are rows
                    // inserted but never updated.
                    db.delete(TABLE_NAME, jobIdColumn + " is null or " + jobIdColumn + " =?", new String[]{""});
                }
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }
}
