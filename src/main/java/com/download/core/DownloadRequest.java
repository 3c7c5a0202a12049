/*
 * Input to the task constructors; changeTaskType builds one from an existing task.
 */
package com.download.core;

import java.util.HashMap;

/**
 * What to download and where to: the file goes to path/name. A persisted request with id -1 gets a
 * new database row; one with the id of a stored row resumes that row.
 */
public class DownloadRequest
{
  public long id = -1L;
  public String uri;
  public String path;
  public String name;
  public String mimeType;
  public String etag;
  public boolean persisted;
  // Bytes already in the file and its full size, when the caller knows them.
  public long currentBytes;
  public long totalBytes;
  /**
   * Never null at first, so headers can be added directly; changeTaskType puts a task's own map
   * here.
   */
  public HashMap<String, String> headers = new HashMap<String, String>();
}
