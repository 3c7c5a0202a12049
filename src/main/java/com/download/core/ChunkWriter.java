/*
 * All file writing for a manager goes through one instance, whose lock puts writes and closes of
 * every task in a single line. Open files stay in the map until close(key), and each chunk goes
 * back to the manager's pool once handled.
 */
package com.download.core;

import com.download.task.DownloadTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.HashMap;

/** Writes each chunk at its position in its task's file, keeping one open file per task key. */
public class ChunkWriter
{
  private final DownloadManager manager;
  private final HashMap<String, RandomAccessFile> files = new HashMap<String, RandomAccessFile>();
  
  ChunkWriter(DownloadManager manager)
  {
    this.manager = manager;
  }
  
  /**
   * Opens the file on the key's first chunk (path/name unless the task already has a file path).
   * A chunk of a task no longer registered is dropped. A failed write throws, which ends the
   * request with onError.
   */
  public synchronized void write(DataChunk chunk)
  {
    try
    {
      RandomAccessFile file = this.files.get(chunk.key);
      if (file == null)
      {
        DownloadTask task = this.manager.getTask(chunk.key);
        if (task == null) {
          return;
        }
        // The chosen path is stored on the task, so later readers of filePath see it.
        if (task.filePath == null) {
          task.filePath = task.path + File.separator + task.name;
        }
        File target = new File(task.filePath);
        // Parent directories come from the absolute path, so a relative filePath still has a
        // parent. Mode rw creates a missing file and keeps existing bytes, so a resumed download
        // adds to them.
        target.getAbsoluteFile().getParentFile().mkdirs();
        file = new RandomAccessFile(target, "rw");
        this.files.put(chunk.key, file);
      }
      // Chunks may arrive in any order; each is placed by its own position.
      file.seek(chunk.position);
      file.write(chunk.buffer, 0, chunk.length);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    finally
    {
      // Runs on every path, including a dropped chunk and a failed write, so the caller must not
      // use the chunk after write returns.
      this.manager.getChunkPool().recycle(chunk);
    }
  }
  
  public synchronized void close(String key)
  {
    // An unknown key does nothing; a failing close is only printed.
    RandomAccessFile file = this.files.remove(key);
    if (file == null) {
      return;
    }
    try
    {
      file.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
}
