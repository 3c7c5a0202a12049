/*
 * Free list of DataChunks, reused last-in first-out. obtain makes a new chunk when none is free,
 * and the list has no size limit.
 */
package com.download.core;

import java.util.ArrayDeque;

/** Reuses chunk buffers: the file writer gives each chunk back once written. */
public class ChunkPool
{
  private final ArrayDeque<DataChunk> free = new ArrayDeque<DataChunk>();
  
  public synchronized DataChunk obtain()
  {
    DataChunk chunk = this.free.poll();
    return chunk != null ? chunk : new DataChunk();
  }
  
  public synchronized void recycle(DataChunk chunk)
  {
    // Buffer, length and position are left as they are; the next owner overwrites them.
    chunk.key = null;
    this.free.push(chunk);
  }
}
