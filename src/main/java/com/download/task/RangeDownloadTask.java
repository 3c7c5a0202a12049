/*
 * Downloads a URI through a series of HTTP range requests, passing each received block to the
 * shared file writer and reporting state changes through the manager's notifyInfo. The constructor
 * restores the task from the download database when it is persisted. start() sends an open-ended
 * request from the current byte, and each RangeCallback.onComplete then asks for the next
 * 307200-byte range or finishes the task. Task and callback share status, byte counts, etag and
 * the chunk counters, so a status set by cancel() or pause() makes later data be dropped. On
 * networks of type 0 or 2 the task is switched to type 1 instead.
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
 * Task type 2 is the value passed to super; SingleDownloadTask uses type 1, and start() moves this
 * task to type 1 on network types 0 and 2.
 */
public class RangeDownloadTask
  extends DownloadTask
{
  private static final String TAG = RangeDownloadTask.class.getSimpleName();
  /**
   * Set once the first range request is issued; while false, onComplete treats the finished
   * request as the open-ended one from start() and onResponse writes status, etag and total to the
   * database.
   */
  private boolean chunkStarted = false;
  /**
   * Counts the chunks requested so far; onComplete derives the next start as chunkCount * 307200 +
   * 1, and start() resets it to 0.
   */
  private long chunkCount = 0L;
  /**
   * Added to every computed chunk start in onComplete when it is positive.
   */
  private long rangeOffset = 0L;
  /**
   * The same handler is passed to every get and cancelRequest call of this task.
   */
  RangeCallback callback;
  
  /**
   * Fields come from the request first; for a persisted task an existing database row with a
   * non-empty data path then overrides them.
   */
  public RangeDownloadTask(Context context, DownloadRequest request)
  {
    super(2);
    this.context = context;
    // If the package context cannot be created, the exception is only printed and packageContext
    // is not assigned.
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
    // With bytes already on hand, the file path is derived as path, separator, name, e.g. path /d
    // and name a.bin give /d/a.bin; otherwise filePath is left unset here.
    if (this.currentBytes > 0L) {
      this.filePath = (this.path + File.separator + this.name);
    }
    // A persisted request with a negative id gets a new database row as task type 2, and that
    // row's id is kept from then on.
    if ((request.persisted) && (request.id < 0L)) {
      this.id = DownloadEnvironment.getInstance(null).getManager().getDatabase().insertTask(this.uri, this.name, this.path, 2);
    } else {
      this.id = request.id;
    }
    if (this.persisted)
    {
      Cursor cursor = DownloadEnvironment.getInstance(null).getManager().getDatabase().query("_id=?", new String[] { String.valueOf(this.id) });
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
        // The file on disk decides the resume point: its length replaces the stored current_bytes,
        // and a missing file sets it to 0 so the download starts over.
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
    // The callback is seeded with the resume byte count and linked back to this task before any
    // request is made.
    this.callback = new RangeCallback();
    this.callback.init();
    this.callback.setCurrentBytes(this.currentBytes);
    this.callback.setTask(this);
    // The request's own header map is kept, so the Range and If-Match headers that start() puts
    // also land in that map.
    this.headers = request.headers;
  }
  
  @Override
  public final void cancel()
  {
    // Status is set before the request is cancelled so callbacks that still arrive see 1004:
    // onData drops their bytes and onInterrupted returns early.
    this.status = 1004;
    DownloadEnvironment.getInstance(null).getManager().getHttpClient().cancelRequest(this.packageContext, this.callback);
    DownloadEnvironment.getInstance(null).getManager().removeTask(this.uri, this.id);
    if (this.persisted) {
      // Cancelling a persisted task deletes its database row, while pause() leaves the row in
      // place.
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
    // A second pause while status is already 1006 does nothing, so the manager is not notified
    // twice.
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
    // Network types 0 and 2 belong to SingleDownloadTask: the manager is asked to switch this task
    // to type 1 and nothing is requested.
    int networkType = com.net.NetworkUtil.getNetworkType(this.context);
    if ((networkType == 0) || (networkType == 2))
    {
      DownloadEnvironment.getInstance(null).getManager().changeTaskType(this.uri, this.id, 1);
      return;
    }
    // Status 1001, set below and in onResponse, guards against starting twice.
    if (this.status == 1001) {
      return;
    }
    // A known total equal to the bytes on hand needs no request: e.g. 1000 of 1000 reports status
    // 1008 and removes the task, while a total of 0 never counts as done.
    if ((this.totalBytes != 0L) && (this.totalBytes == this.currentBytes))
    {
      this.status = 1008;
      DownloadInfo info = new DownloadInfo();
      info.id = this.id;
      // The key is built here as uri followed by id instead of through getKey().
      info.key = (this.uri + this.id);
      info.status = 1008;
      DownloadEnvironment.getInstance(null).getManager().notifyInfo(info);
      DownloadEnvironment.getInstance(null).getManager().removeTask(this.uri, this.id);
      return;
    }
    this.status = 1001;
    // startTime is the base for the speed reported in onComplete.
    this.startTime = System.currentTimeMillis();
    // Resumes from the first missing byte: with 5000 bytes on hand the header is bytes=5000-,
    // open-ended.
    this.headers.put("Range", "bytes=" + this.currentBytes + "-");
    // With a known etag, If-Match and If-Range tie the resumed bytes to that same version of the
    // resource.
    if (!TextUtils.isEmpty(this.etag))
    {
      this.headers.put("If-Match", this.etag);
      this.headers.put("If-Range", this.etag);
    }
    DownloadEnvironment.getInstance(null).getManager().getHttpClient().reset();
    DownloadEnvironment.getInstance(null).getManager().getHttpClient().get(this.packageContext, this.uri, this.headers, this.callback);
    // Counters are cleared so the first onComplete treats this request as the open-ended one and
    // starts chunking at 307201.
    this.chunkStarted = false;
    this.chunkCount = 0L;
  }
  
  // Requests one more chunk of the file by byte range.
  private void requestRange(long start, long end)
  {
    // Chunking is marked as begun and the chunk counted before sending, so the next onComplete
    // computes the following start from the new count.
    this.chunkStarted = true;
    this.chunkCount += 1L;
    HashMap<String, String> rangeHeaders = new HashMap<String, String>();
    // Both ends of an HTTP Range header are inclusive, e.g. bytes=307201-614400.
    rangeHeaders.put("Range", "bytes=" + start + "-" + end);
    // The map is fresh for every chunk, so only If-Match is added and start()'s headers are not
    // carried over.
    if (!TextUtils.isEmpty(this.etag)) {
      rangeHeaders.put("If-Match", this.etag);
    }
    DownloadEnvironment.getInstance(null).getManager().getHttpClient().get(this.packageContext, this.uri, rangeHeaders, this.callback);
  }
  
  /**
   * Receives the HTTP events of both the initial and the range requests and drives the chunk
   * sequence and status reporting.
   */
  final class RangeCallback
    extends ResponseHandler
  {
    RangeCallback() {}
    
    @Override
    public final void onComplete()
    {
      // The file is fetched in chunks of 307200 bytes; a finished request either starts the next chunk or completes the task.
      long start;
      if (RangeDownloadTask.this.chunkStarted)
      {
        // Later chunks follow the previous one, e.g. chunkCount 2 gives a start of 614401.
        start = RangeDownloadTask.this.chunkCount * 307200L + 1L;
      }
      else
      {
        // The first completion ends the open-ended request; the next range starts at 307201 and
        // chunkCount becomes 1, then 2 once requestRange runs.
        start = 307201L;
        RangeDownloadTask.this.chunkCount += 1L;
        RangeDownloadTask.this.chunkStarted = true;
      }
      if (RangeDownloadTask.this.rangeOffset > 0L) {
        start += RangeDownloadTask.this.rangeOffset;
      }
      // Each range spans 307200 bytes; with a total of 1,000,000 the ranges are 307201-614400,
      // 614401-921600, then 921601-1000000 because only 78399 bytes remain, and the next start,
      // 1228801, ends the task.
      long end = start + 307200L - 1L;
      if (getTotalBytes() - start <= 307200L) {
        end = getTotalBytes();
      }
      if (start < getTotalBytes())
      {
        // cancelRequest is called with this context and callback before the callback is reused for
        // the next range.
        DownloadEnvironment.getInstance(null).getManager().getHttpClient().cancelRequest(RangeDownloadTask.this.packageContext, RangeDownloadTask.this.callback);
        RangeDownloadTask.this.requestRange(start, end);
      }
      else
      {
        // No bytes remain past start: the task reports completion with both byte counts equal to
        // the total and leaves the manager.
        RangeDownloadTask.this.status = 1003;
        DownloadInfo info = new DownloadInfo();
        info.id = RangeDownloadTask.this.id;
        info.key = RangeDownloadTask.this.getKey();
        info.filePath = RangeDownloadTask.this.filePath;
        info.totalBytes = getTotalBytes();
        info.currentBytes = getTotalBytes();
        if (RangeDownloadTask.this.progress != null) {
          // Speed in bytes per second from progress.downloadedBytes and the milliseconds since
          // start(), e.g. 2,000,000 bytes over 4000 ms gives 500000.
          info.speed = (RangeDownloadTask.this.progress.downloadedBytes * 1000L / (System.currentTimeMillis() - RangeDownloadTask.this.startTime));
        }
        info.status = 1003;
        DownloadEnvironment.getInstance(null).getManager().notifyInfo(info);
        DownloadEnvironment.getInstance(null).getManager().removeTask(RangeDownloadTask.this.uri, RangeDownloadTask.this.id);
      }
    }
    
    @Override
    public final void onData(byte[] data, int length, long position)
    {
      // Data arriving after pause() set 1006 or cancel() set 1004 is dropped without writing.
      if ((RangeDownloadTask.this.status == 1006) || (RangeDownloadTask.this.status == 1004)) {
        return;
      }
      RangeDownloadTask.this.status = 1002;
      // Each block is copied into a pooled chunk, tagged with the task key and its file position,
      // and handed to the shared file writer; a length larger than the chunk buffer makes
      // arraycopy throw.
      DataChunk chunk = DownloadEnvironment.getInstance(null).getManager().getChunkPool().obtain();
      chunk.key = RangeDownloadTask.this.getKey();
      chunk.length = length;
      chunk.position = position;
      System.arraycopy(data, 0, chunk.buffer, 0, length);
      DownloadEnvironment.getInstance(null).getManager().getFileWriter().write(chunk);
    }
    
    @Override
    public final void onError(Throwable throwable)
    {
      // A failure reports status 1005 with the error text, closes the writer for this key before
      // notifying, removes the task and stores status and byte count for a persisted task.
      RangeDownloadTask.this.status = 1005;
      DownloadInfo info = new DownloadInfo();
      info.id = RangeDownloadTask.this.id;
      info.key = RangeDownloadTask.this.getKey();
      info.filePath = RangeDownloadTask.this.filePath;
      info.totalBytes = getTotalBytes();
      info.currentBytes = RangeDownloadTask.this.currentBytes;
      info.errorMessage = throwable.toString();
      info.status = 1005;
      DownloadEnvironment.getInstance(null).getManager().getFileWriter().close(info.key);
      DownloadEnvironment.getInstance(null).getManager().notifyInfo(info);
      DownloadEnvironment.getInstance(null).getManager().removeTask(RangeDownloadTask.this.uri, RangeDownloadTask.this.id);
      if (RangeDownloadTask.this.persisted)
      {
        ContentValues values = new ContentValues();
        values.put("status", RangeDownloadTask.this.status);
        values.put("current_bytes", RangeDownloadTask.this.currentBytes);
        DownloadEnvironment.getInstance(null).getManager().getDatabase().update(values, "_id=?", new String[] { String.valueOf(RangeDownloadTask.this.id) });
      }
    }
    
    @Override
    public final void onInterrupted()
    {
      // Statuses 1003 from completion, 1008 from start() finding nothing left, and 1004 from
      // cancel() end the handler here.
      if ((RangeDownloadTask.this.status == 1003) || (RangeDownloadTask.this.status == 1008) || (RangeDownloadTask.this.status == 1004)) {
        return;
      }
      // Any other interruption before completion is recorded as a pause. The writer for this key is
      // closed and the byte count is stored.
      RangeDownloadTask.this.status = 1006;
      // A status of 1006 left by pause() passes the check above, so this path still closes the
      // writer, notifies and, for a persisted task, saves status and current_bytes.
      DownloadInfo info = new DownloadInfo();
      info.id = RangeDownloadTask.this.id;
      info.key = RangeDownloadTask.this.getKey();
      info.filePath = RangeDownloadTask.this.filePath;
      info.currentBytes = RangeDownloadTask.this.currentBytes;
      info.totalBytes = RangeDownloadTask.this.callback.getTotalBytes();
      info.status = 1006;
      DownloadEnvironment.getInstance(null).getManager().getFileWriter().close(info.key);
      DownloadEnvironment.getInstance(null).getManager().notifyInfo(info);
      if (RangeDownloadTask.this.persisted)
      {
        ContentValues values = new ContentValues();
        values.put("status", RangeDownloadTask.this.status);
        values.put("current_bytes", RangeDownloadTask.this.currentBytes);
        DownloadEnvironment.getInstance(null).getManager().getDatabase().update(values, "_id=?", new String[] { String.valueOf(RangeDownloadTask.this.id) });
      }
    }
    
    @Override
    public final void onResponse(long totalLength, String newEtag)
    {
      // Total and etag are overwritten by every response, range responses included.
      RangeDownloadTask.this.totalBytes = totalLength;
      RangeDownloadTask.this.etag = newEtag;
      // Only the response before chunking starts resets status to 1001, marks acceptRanges and is
      // written to the database.
      if (!RangeDownloadTask.this.chunkStarted)
      {
        RangeDownloadTask.this.status = 1001;
        RangeDownloadTask.this.acceptRanges = true;
        if (RangeDownloadTask.this.persisted)
        {
          ContentValues values = new ContentValues();
          values.put("status", RangeDownloadTask.this.status);
          values.put("etag", newEtag);
          // A total of 0 or less leaves the stored total_bytes unchanged.
          if (totalLength > 0L) {
            values.put("total_bytes", totalLength);
          }
          DownloadEnvironment.getInstance(null).getManager().getDatabase().update(values, "_id=?", new String[] { String.valueOf(RangeDownloadTask.this.id) });
        }
      }
    }
  }
}
