/*
 * Abstract base that holds all the state of one download, kept public so the manager, writer and
 * handlers can read and set it. Subclasses implement start, pause and cancel.
 */
package com.download.task;

import android.content.Context;

import java.util.HashMap;

/**
 * A download job of one file, keyed by uri + id. Subclasses fetch it in one request (type 1) or in
 * ranges (type 2); the engine reads and updates these fields while the job runs.
 */
public abstract class DownloadTask
{
  public Context context;
  // A context of its own per task, so the HTTP client can tell the task's requests apart.
  public Context packageContext;
  public long id;
  public int taskType;
  /**
   * Holds the DownloadInfo codes; changeTaskType treats 1001 and 1002 as running.
   */
  public int status;
  public String uri;
  public String path;
  public String name;
  public String filePath;
  public String mimeType;
  public String etag;
  public boolean persisted;
  public boolean acceptRanges;
  public long currentBytes;
  public long totalBytes;
  public long startTime;
  public HashMap<String, String> headers;
  // Set by the response handler once data arrives.
  public Progress progress;
  
  protected DownloadTask(int taskType)
  {
    this.taskType = taskType;
  }
  
  public abstract void start();
  
  public abstract void pause();
  
  public abstract void cancel();
  
  public String getKey()
  {
    // Plain string concatenation: uri a and id 12 give a12, and a null uri gives null12.
    return this.uri + this.id;
  }
  
  public static final class Progress
  {
    // Bytes received and written since the task was started.
    public long downloadedBytes;
  }
}
