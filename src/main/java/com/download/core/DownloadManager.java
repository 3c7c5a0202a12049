/*
 * Owns the shared parts of the download engine: one database, one HTTP client, one chunk pool, one
 * file writer, and a map from task key to the task now registered under it. Tasks are registered
 * and started here. ChunkWriter looks tasks up by key to open their files, removeTask closes them,
 * and notifyInfo passes a DownloadInfo to every listener.
 */
package com.download.core;

import android.content.ContentValues;
import android.content.Context;

import com.download.task.DownloadTask;
import com.download.task.RangeDownloadTask;
import com.download.task.SingleDownloadTask;
import com.http.client.AsyncHttpClient;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs download tasks: start one with its own start() (or startTask), hear its DownloadInfo through a
 * Listener. A task is registered by key (uri + id) when it is made, until it finishes or is cancelled.
 */
public class DownloadManager
{
  private final Context context;
  private final DownloadDatabase database;
  private final AsyncHttpClient httpClient = new AsyncHttpClient();
  private final ChunkPool chunkPool = new ChunkPool();
  private final ChunkWriter fileWriter = new ChunkWriter(this);
  private final ConcurrentHashMap<String, DownloadTask> tasks = new ConcurrentHashMap<String, DownloadTask>();
  /**
   * Copy-on-write, so a listener may add or remove listeners during notifyInfo; the loop walks the
   * list as it was when it began.
   */
  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
  
  DownloadManager(Context context)
  {
    this.context = context;
    this.database = new DownloadDatabase(context);
  }
  
  public DownloadDatabase getDatabase()
  {
    return this.database;
  }
  
  public AsyncHttpClient getHttpClient()
  {
    return this.httpClient;
  }
  
  public ChunkPool getChunkPool()
  {
    return this.chunkPool;
  }
  
  public ChunkWriter getFileWriter()
  {
    return this.fileWriter;
  }
  
  public void addListener(Listener listener)
  {
    this.listeners.add(listener);
  }
  
  public void removeListener(Listener listener)
  {
    this.listeners.remove(listener);
  }
  
  /** Registers the task and starts it; pause and cancel go to the task itself. */
  public void startTask(DownloadTask task)
  {
    // The task is registered before start so its first chunk finds it; ChunkWriter drops chunks
    // whose key is not registered.
    register(task);
    task.start();
  }
  
  /** Makes the task the one of its key: its chunks are written to its file, a handover starts from it. */
  public void register(DownloadTask task)
  {
    // A task with the same key replaces the earlier one in the map.
    this.tasks.put(task.getKey(), task);
  }
  
  public DownloadTask getTask(String key)
  {
    return this.tasks.get(key);
  }
  
  /** Closes the task's file; a task that is done or cancelled is forgotten. */
  public void removeTask(String uri, long id)
  {
    DownloadTask task = this.tasks.get(uri + id);
    // Keys are uri + id, so uri u and id 7 give u7. Only done (1003), cancelled (1004) and
    // already-whole (1008) tasks are forgotten. A paused or failed task stays registered, so
    // changeTaskType can still find it.
    if ((task != null) && ((task.status == 1003) || (task.status == 1004) || (task.status == 1008))) {
      this.tasks.remove(uri + id);
    }
    // The file is closed whatever the status; a key with no open file does nothing.
    this.fileWriter.close(uri + id);
  }
  
  /** Tells every listener, on the calling thread. */
  public void notifyInfo(DownloadInfo info)
  {
    for (Listener listener : this.listeners) {
      // A listener that throws stops the loop, and later listeners are not told.
      listener.onInfo(info);
    }
  }
  
  /**
   * Hands a registered task that is not running over to a new task of the other kind (1 single
   * request, 2 ranges) for the same file, row and bytes, and starts it. The task handed over takes
   * its status; its pause and cancel stop the new task (ResponseHandler.takeOver).
   */
  public void changeTaskType(String uri, long id, int taskType)
  {
    DownloadTask task = this.tasks.get(uri + id);
    // Nothing happens for an unknown key or for a task that is running or receiving.
    if ((task == null) || (task.status == 1001) || (task.status == 1002)) {
      return;
    }
    if (task.persisted)
    {
      ContentValues values = new ContentValues();
      values.put("tasktype", taskType);
      // Only a persisted task has a row whose tasktype column must follow the change.
      this.database.update(values, "_id=?", new String[] { String.valueOf(id) });
    }
    DownloadRequest request = new DownloadRequest();
    request.id = id;
    request.uri = uri;
    request.path = task.path;
    request.name = task.name;
    request.mimeType = task.mimeType;
    request.etag = task.etag;
    request.persisted = task.persisted;
    // The byte counts carry over: a task paused at 500 of 2000 bytes starts the new one at 500 of
    // 2000. The headers map is passed on, not copied.
    request.currentBytes = task.currentBytes;
    request.totalBytes = task.totalBytes;
    request.headers = task.headers;
    // Any type other than 2 gives a single-request task.
    DownloadTask replacement = taskType == 2 ? new RangeDownloadTask(this.context, request) : new SingleDownloadTask(this.context, request);
    startTask(replacement);
    task.status = replacement.status;
  }
  
  public interface Listener
  {
    void onInfo(DownloadInfo info);
  }
}
