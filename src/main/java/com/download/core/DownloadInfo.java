/*
 * Plain value for listeners. notifyInfo hands the same object to each one in turn, so a change
 * made by one listener is seen by the next.
 */
package com.download.core;

/**
 * A task's state as told to the listeners: status 1001 running, 1002 receiving, 1003 done,
 * 1004 cancelled, 1005 error, 1006 paused, 1008 file already whole.
 */
public class DownloadInfo
{
  public long id;
  public String key;
  public int status;
  public String filePath;
  public long currentBytes;
  public long totalBytes;
  // Bytes per second.
  public long speed;
  public String errorMessage;
}
