/*
 * Downloads a URI with one HTTP request that resumes from the current byte, passing each received
 * block to the shared file writer and reporting state changes through the manager's notifyInfo.
 * The constructor restores the task from the download database when it is persisted, start() sends
 * the request, and the inner SingleCallback handles the response, data, completion, error and
 * interruption events. Task and callback share the status, byte counts and etag, so a status set
 * by cancel() or pause() makes later data be dropped. start() proceeds only on network types 0 and
 * 2; on any other type it switches the task to type 2.
 */
package com.download.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.http.client.handler.ResponseHandler;
import com.download.core.DataChunk;
import com.download.core.DownloadEnvironment;
import com.download.core.DownloadInfo;
import com.download.core.DownloadRequest;

import java.io.File;
import java.util.HashMap;

/**
 * Task type 1 is the value passed to super and the one RangeDownloadTask.start() switches to on
 * network types 0 and 2.
 */
public class SingleDownloadTask
  extends DownloadTask
{
  private static final String TAG = SingleDownloadTask.class.getSimpleName();
  /**
   * The same handler is given to every get and cancelRequest call of this task.
   */
  SingleCallback callback;
  
  /**
   * Fields come from the request first; a persisted row with a non-empty data path then replaces
   * them, with the file's real length deciding currentBytes.
   */
  public SingleDownloadTask(Context context, DownloadRequest request)
  {
    super(1);
    this.context = context;
    // If creating the package context fails, the exception is only printed and packageContext is
    // not assigned.
    try
    {
      this.packageContext = this.context.createPackageContext(this.context.getPackageName(), 0);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
    }
    this.uri = request.uri;
    this.path = request.path;
    this.name = request.name;
    this.mimeType = request.mimeType;
    this.etag = request.etag;
    this.persisted = request.persisted;
    this.currentBytes = request.currentBytes;
    this.totalBytes = request.totalBytes;
    // filePath is derived as path, separator, name only when bytes are already on hand; a fresh
    // download leaves it unset here.
    if (this.currentBytes > 0L) {
      this.filePath = (this.path + File.separator + this.name);
    }
    // A persisted request with a negative id gets a new row as task type 1, whose id the task then
    // keeps.
    if ((request.persisted) && (request.id < 0L)) {
      this.id = DownloadEnvironment.getInstance(null).getManager().getDatabase().insertTask(this.uri, this.name, this.path, 1);
    } else {
      this.id = request.id;
    }
    if (this.persisted)
    {
      Cursor cursor = DownloadEnvironment.getInstance(null).getManager().getDatabase().query("_id=?", new String[] { String.valueOf(this.id) });
      // A null cursor skips restoring, leaving the request's values in place.
      if (cursor != null)
      {
        // A missing row, or a stored row without a data path, keeps the values taken from the request.
        if ((!cursor.moveToFirst()) || (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("data")))))
        {
          cursor.close();
        }
        else
        {
          this.taskType = cursor.getInt(cursor.getColumnIndex("tasktype"));
          this.uri = cursor.getString(cursor.getColumnIndex("uri"));
          this.name = cursor.getString(cursor.getColumnIndex("name"));
          this.path = cursor.getString(cursor.getColumnIndex("path"));
          this.filePath = cursor.getString(cursor.getColumnIndex("data"));
          this.mimeType = cursor.getString(cursor.getColumnIndex("mimetype"));
          this.etag = cursor.getString(cursor.getColumnIndex("etag"));
          this.currentBytes = cursor.getLong(cursor.getColumnIndex("current_bytes"));
          // A file on disk supplies the resume point by its length; a missing file resets
          // currentBytes to 0 so the download starts over.
          File file = new File(this.filePath);
          if (file.exists()) {
            this.currentBytes = file.length();
          } else {
            this.currentBytes = 0L;
          }
          this.totalBytes = cursor.getLong(cursor.getColumnIndex("total_bytes"));
          cursor.close();
        }
      }
    }
    this.callback = new SingleCallback();
    this.callback.init();
    this.callback.setCurrentBytes(this.currentBytes);
    this.callback.setTask(this);
    // Headers are copied into a new map, so the Range and etag headers that start() adds leave the
    // request's map untouched.
    this.headers = new HashMap<String, String>();
    this.headers.putAll(request.headers);
  }
  
  @Override
  public final void cancel()
  {
    // Status becomes 1004 first so callbacks that still arrive drop their bytes in onData.
    this.status = 1004;
    DownloadEnvironment.getInstance(null).getManager().getHttpClient().cancelRequest(this.packageContext, this.callback);
    DownloadEnvironment.getInstance(null).getManager().removeTask(this.uri, this.id);
    if (this.persisted) {
      // A cancelled persisted task loses its database row, while pause() keeps it.
      DownloadEnvironment.getInstance(null).getManager().getDatabase().delete("_id=?", new String[] { String.valueOf(this.id) });
    }
    DownloadInfo info = new DownloadInfo();
    info.id = this.id;
    info.key = getKey();
    info.status = 1004;
    DownloadEnvironment.getInstance(null).getManager().notifyInfo(info);
  }
  
  @Override
  public final void pause()
  {
    // Repeated pause calls after the first return here without notifying again.
    if (this.status == 1006) {
      return;
    }
    this.status = 1006;
    DownloadEnvironment.getInstance(null).getManager().getHttpClient().cancelRequest(this.packageContext, this.callback);
    DownloadEnvironment.getInstance(null).getManager().removeTask(this.uri, this.id);
    DownloadInfo info = new DownloadInfo();
    info.id = this.id;
    info.key = getKey();
    info.filePath = this.filePath;
    info.currentBytes = this.currentBytes;
    info.totalBytes = this.callback.getTotalBytes();
    info.status = 1006;
    DownloadEnvironment.getInstance(null).getManager().notifyInfo(info);
  }
  
  @Override
  public final void start()
  {
    int networkType = com.net.NetworkUtil.getNetworkType(this.context);
    // Any network type other than 0 or 2 hands the task to the manager as type 2 without sending a
    // request.
    if ((networkType != 0) && (networkType != 2))
    {
      DownloadEnvironment.getInstance(null).getManager().changeTaskType(this.uri, this.id, 2);
      return;
    }
    // Status 1001, set below and in onResponse, guards against starting twice.
    if (this.status == 1001) {
      return;
    }
    // A known, nonzero total equal to the bytes on hand means nothing is left: e.g. 4096 of 4096
    // reports 1008 and removes the task without a request.
    if ((this.totalBytes != 0L) && (this.totalBytes == this.currentBytes))
    {
      this.status = 1008;
      DownloadInfo info = new DownloadInfo();
      info.id = this.id;
      // The key is built as uri followed by id rather than through getKey().
      info.key = (this.uri + this.id);
      info.status = 1008;
      DownloadEnvironment.getInstance(null).getManager().notifyInfo(info);
      DownloadEnvironment.getInstance(null).getManager().removeTask(this.uri, this.id);
      return;
    }
    this.status = 1001;
    // startTime is the base for the speed computed in onComplete.
    this.startTime = System.currentTimeMillis();
    // One open-ended request fetches everything from the first missing byte, e.g. bytes=4096-
    // after 4096 bytes.
    this.headers.put("Range", "bytes=" + this.currentBytes + "-");
    // With a known etag, If-Match and If-Range tie the resumed bytes to that version of the
    // resource.
    if (!TextUtils.isEmpty(this.etag))
    {
      this.headers.put("If-Match", this.etag);
      this.headers.put("If-Range", this.etag);
    }
    DownloadEnvironment.getInstance(null).getManager().getHttpClient().get(this.packageContext, this.uri, this.headers, this.callback);
  }
  
  /**
   * Receives the events of this task's one HTTP request and turns them into status changes, file
   * writes and database updates.
   */
  final class SingleCallback
    extends ResponseHandler
  {
    SingleCallback() {}
    
    @Override
    public final void onComplete()
    {
      // Completion of the single request ends the task: both byte counts are reported as the total
      // and the task leaves the manager.
      SingleDownloadTask.this.status = 1003;
      DownloadInfo info = new DownloadInfo();
      info.id = SingleDownloadTask.this.id;
      info.key = SingleDownloadTask.this.getKey();
      info.filePath = SingleDownloadTask.this.filePath;
      info.totalBytes = getTotalBytes();
      info.currentBytes = getTotalBytes();
      if (SingleDownloadTask.this.progress != null) {
        // Bytes per second are progress.downloadedBytes times 1000 over the milliseconds since
        // start(), e.g. 3,000,000 bytes in 6000 ms gives 500000.
        info.speed = (SingleDownloadTask.this.progress.downloadedBytes * 1000L / (System.currentTimeMillis() - SingleDownloadTask.this.startTime));
      }
      info.status = 1003;
      DownloadEnvironment.getInstance(null).getManager().notifyInfo(info);
      DownloadEnvironment.getInstance(null).getManager().removeTask(SingleDownloadTask.this.uri, SingleDownloadTask.this.id);
    }
    
    @Override
    public final void onData(byte[] data, int length, long position)
    {
      // Bytes arriving after pause() set 1006 or cancel() set 1004 are dropped.
      if ((SingleDownloadTask.this.status == 1006) || (SingleDownloadTask.this.status == 1004)) {
        return;
      }
      SingleDownloadTask.this.status = 1002;
      // Each block is copied into a pooled chunk tagged with the task key and its file position
      // before the shared writer takes it; a length beyond the chunk buffer makes arraycopy throw.
      DataChunk chunk = DownloadEnvironment.getInstance(null).getManager().getChunkPool().obtain();
      chunk.key = SingleDownloadTask.this.getKey();
      chunk.length = length;
      chunk.position = position;
      System.arraycopy(data, 0, chunk.buffer, 0, length);
      DownloadEnvironment.getInstance(null).getManager().getFileWriter().write(chunk);
    }
    
    @Override
    public final void onError(Throwable throwable)
    {
      // An error sets 1005, reports the throwable's text, closes this key's writer, removes the
      // task and saves status and byte count for a persisted task.
      SingleDownloadTask.this.status = 1005;
      DownloadInfo info = new DownloadInfo();
      info.id = SingleDownloadTask.this.id;
      info.key = SingleDownloadTask.this.getKey();
      info.filePath = SingleDownloadTask.this.filePath;
      info.totalBytes = getTotalBytes();
      info.currentBytes = SingleDownloadTask.this.currentBytes;
      info.errorMessage = throwable.toString();
      info.status = 1005;
      DownloadEnvironment.getInstance(null).getManager().getFileWriter().close(info.key);
      DownloadEnvironment.getInstance(null).getManager().notifyInfo(info);
      DownloadEnvironment.getInstance(null).getManager().removeTask(SingleDownloadTask.this.uri, SingleDownloadTask.this.id);
      if (SingleDownloadTask.this.persisted)
      {
        ContentValues values = new ContentValues();
        values.put("status", SingleDownloadTask.this.status);
        values.put("current_bytes", SingleDownloadTask.this.currentBytes);
        DownloadEnvironment.getInstance(null).getManager().getDatabase().update(values, "_id=?", new String[] { String.valueOf(SingleDownloadTask.this.id) });
      }
    }
    
    @Override
    public final void onInterrupted()
    {
      // Nothing is recorded once the task completed (1003) or start() found it already done
      // (1008).
      if ((SingleDownloadTask.this.status == 1003) || (SingleDownloadTask.this.status == 1008)) {
        return;
      }
      // The writer is closed only when pause() left status 1006; other statuses are just stored
      // below.
      if (SingleDownloadTask.this.status == 1006) {
        DownloadEnvironment.getInstance(null).getManager().getFileWriter().close(SingleDownloadTask.this.getKey());
      }
      // The current status and current_bytes are stored for a persisted task, with no manager
      // notification on this path.
      if (SingleDownloadTask.this.persisted)
      {
        ContentValues values = new ContentValues();
        values.put("status", SingleDownloadTask.this.status);
        values.put("current_bytes", SingleDownloadTask.this.currentBytes);
        DownloadEnvironment.getInstance(null).getManager().getDatabase().update(values, "_id=?", new String[] { String.valueOf(SingleDownloadTask.this.id) });
      }
    }
    
    @Override
    public final void onResponse(long totalLength, String newEtag)
    {
      // Every response resets status to 1001, marks acceptRanges and takes the server's total and
      // etag.
      SingleDownloadTask.this.status = 1001;
      SingleDownloadTask.this.acceptRanges = true;
      SingleDownloadTask.this.totalBytes = totalLength;
      SingleDownloadTask.this.etag = newEtag;
      if (SingleDownloadTask.this.persisted)
      {
        ContentValues values = new ContentValues();
        values.put("status", SingleDownloadTask.this.status);
        values.put("etag", newEtag);
        // A total of 0 or less leaves the stored total_bytes as it was.
        if (totalLength > 0L) {
          values.put("total_bytes", totalLength);
        }
        DownloadEnvironment.getInstance(null).getManager().getDatabase().update(values, "_id=?", new String[] { String.valueOf(SingleDownloadTask.this.id) });
      }
    }
  }
}
