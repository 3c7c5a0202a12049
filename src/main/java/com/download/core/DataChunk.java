/*
 * Carries one read from the HTTP client to ChunkWriter; ChunkPool reuses instances.
 */
package com.download.core;

import com.http.client.AsyncHttpClient;

/** Bytes of the task with this key that belong at position in its file. */
public class DataChunk
{
  public String key;
  /**
   * Only the first length bytes of buffer hold data.
   */
  public int length;
  public long position;
  // As large as the client's read buffer, so one read always fits.
  public final byte[] buffer = new byte[AsyncHttpClient.BUFFER_SIZE];
}
