/*
 * The client calls sendResponse once and sendData once per read. These update the handler's counts
 * and call the subclass's onResponse and onData. When the bound task is in the matching status,
 * they also push a DownloadInfo to the manager. setTask binds and registers the task, and takeOver
 * lets a cancel move state between two handlers that serve the same key.
 */
package com.http.client.handler;

import com.download.core.DownloadEnvironment;
import com.download.core.DownloadInfo;
import com.download.task.DownloadTask;

/**
 * Callbacks of one download task's requests, run on the client's worker thread. Besides passing the
 * response on, it keeps the task's byte count and progress as data is taken, and tells the
 * listeners 1001 when a response starts the task and 1002 with each piece of data taken.
 */
public abstract class ResponseHandler
{
  private DownloadTask task;
  private long currentBytes;
  private long totalBytes;
  
  public void init()
  {
    // Resets the counts for a new request; the bound task and its status are left as they are.
    this.currentBytes = 0L;
    this.totalBytes = 0L;
  }
  
  /** Bytes already in the file: where a partial response without a Content-Range goes. */
  public void setCurrentBytes(long currentBytes)
  {
    this.currentBytes = currentBytes;
  }
  
  public long getCurrentBytes()
  {
    return this.currentBytes;
  }
  
  /** Binds the handler to its task, which becomes the download manager's task of its key. */
  public void setTask(DownloadTask task)
  {
    this.task = task;
    DownloadEnvironment.getInstance(null).getManager().register(task);
  }
  
  /**
   * Called as this handler's task is paused or cancelled: true if other serves another task of the
   * same key, one that took this task's place (DownloadManager.changeTaskType). That task takes this
   * task's status, its figures pass back to this task, and this task is the key's task again.
   */
  public boolean takeOver(ResponseHandler other)
  {
    DownloadTask replacement = other.task;
    // No swap without both tasks, for the same task, or across different keys.
    if ((this.task == null) || (replacement == null) || (replacement == this.task) || (!replacement.getKey().equals(this.task.getKey()))) {
      return false;
    }
    replacement.status = this.task.status;
    this.task.filePath = replacement.filePath;
    this.task.etag = replacement.etag;
    this.task.currentBytes = replacement.currentBytes;
    this.task.totalBytes = replacement.totalBytes;
    this.currentBytes = other.currentBytes;
    this.totalBytes = other.totalBytes;
    DownloadEnvironment.getInstance(null).getManager().register(this.task);
    return true;
  }
  
  /** The full size of the file, as the last response gave it. */
  public long getTotalBytes()
  {
    return this.totalBytes;
  }
  
  /** A response arrived for the file of totalLength bytes (-1 when unknown). */
  public abstract void onResponse(long totalLength, String etag);
  
  /** length bytes of data that belong at position in the file. */
  public abstract void onData(byte[] data, int length, long position);
  
  public abstract void onComplete();
  
  public abstract void onError(Throwable throwable);
  
  /** The request was cancelled before it ended. */
  public abstract void onInterrupted();
  
  public final void sendResponse(long totalLength, String etag)
  {
    // Set before onResponse, so getTotalBytes already gives the new total inside it; -1 passes
    // through when the total is unknown.
    this.totalBytes = totalLength;
    onResponse(totalLength, etag);
    if ((this.task != null) && (this.task.status == 1001)) {
      report();
    }
  }
  
  public final void sendData(byte[] data, int length, long position)
  {
    onData(data, length, position);
    // An absolute count, not a sum: position 100 and length 50 give 150, so a resumed request
    // continues from its start offset.
    this.currentBytes = position + length;
    // Data the task dropped (paused or cancelled) is not counted.
    if ((this.task != null) && (this.task.status == 1002))
    {
      // Progress is created on the first counted piece; downloadedBytes counts only bytes taken
      // while the status is 1002.
      if (this.task.progress == null) {
        this.task.progress = new DownloadTask.Progress();
      }
      this.task.progress.downloadedBytes += length;
      this.task.currentBytes = this.currentBytes;
      report();
    }
  }
  
  private void report()
  {
    DownloadInfo info = new DownloadInfo();
    info.id = this.task.id;
    info.key = this.task.getKey();
    info.status = this.task.status;
    info.filePath = this.task.filePath;
    info.currentBytes = this.task.currentBytes;
    // The total comes from the handler, which holds the last response's value, not from the task's
    // field.
    info.totalBytes = this.totalBytes;
    if (this.task.progress != null) {
      // Bytes per second since the task's startTime: 32768 bytes over 2000 ms give 16384. Math.max
      // keeps a 0 ms interval from dividing by zero, and with no progress yet the speed is not
      // set.
      info.speed = (this.task.progress.downloadedBytes * 1000L / Math.max(1L, System.currentTimeMillis() - this.task.startTime));
    }
    DownloadEnvironment.getInstance(null).getManager().notifyInfo(info);
  }
}
