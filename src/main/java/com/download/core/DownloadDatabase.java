/*
 * SQLite helper that owns downloads.db at schema version 1. The manager inserts, queries, updates
 * and deletes task rows through it, and each call opens the database as needed.
 */
package com.download.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/** The table of persisted tasks, one row per task; _id is the task id. */
public class DownloadDatabase
  extends SQLiteOpenHelper
{
  private static final String TABLE = "downloads";
  
  DownloadDatabase(Context context)
  {
    super(context, "downloads.db", null, 1);
  }
  
  @Override
  public void onCreate(SQLiteDatabase db)
  {
    // AUTOINCREMENT keeps ids from being reused after a delete. Byte counts default to 0, and the
    // other columns may be null.
    db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, tasktype INTEGER, status INTEGER, uri TEXT, name TEXT, path TEXT, data TEXT, mimetype TEXT, etag TEXT, current_bytes INTEGER NOT NULL DEFAULT 0, total_bytes INTEGER NOT NULL DEFAULT 0)");
  }
  
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
  
  /** Adds a row for a new task; its data column holds the file path, path/name. Returns the id. */
  public long insertTask(String uri, String name, String path, int taskType)
  {
    ContentValues values = new ContentValues();
    values.put("uri", uri);
    values.put("name", name);
    values.put("path", path);
    values.put("data", path + File.separator + name);
    values.put("tasktype", taskType);
    // status, mimetype and etag start null. insert returns the new _id, or -1 if the row could not
    // be added.
    return getWritableDatabase().insert(TABLE, null, values);
  }
  
  public Cursor query(String selection, String[] selectionArgs)
  {
    // Null columns select every column, and rows come back in no set order.
    return getReadableDatabase().query(TABLE, null, selection, selectionArgs, null, null, null);
  }
  
  /**
   * Returns the number of rows changed; delete below does the same.
   */
  public int update(ContentValues values, String selection, String[] selectionArgs)
  {
    return getWritableDatabase().update(TABLE, values, selection, selectionArgs);
  }
  
  public int delete(String selection, String[] selectionArgs)
  {
    return getWritableDatabase().delete(TABLE, selection, selectionArgs);
  }
}
