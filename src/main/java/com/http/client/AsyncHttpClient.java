/*
 * Each get registers a Request in running and hands it to a thread pool; the Request streams the
 * body to its handler in BUFFER_SIZE reads. running is the shared state. cancelRequest removes
 * requests under its lock, and a finished Request removes itself through end, so whichever removes
 * it first decides the callback. For 206 responses the start offset and the file's total come from
 * Content-Range.
 */
package com.http.client;

import android.content.Context;

import com.http.client.handler.ResponseHandler;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs GET requests on worker threads and passes each response to its handler: onResponse, onData
 * per read, then exactly one of onComplete, onError (status other than 200/206, I/O failure) or
 * onInterrupted (cancelled while running). Requests are grouped by the caller's context and handler.
 */
public class AsyncHttpClient
{
  public static final int BUFFER_SIZE = 16384;
  /**
   * For example, "bytes 100-199/1000": group 1 is the start, and group 2 is the total or * when
   * the total is unknown.
   */
  private static final Pattern CONTENT_RANGE = Pattern.compile("bytes\\s+(\\d+)-\\d+/(\\d+|\\*)");
  // The legacy client API: Android's own org.apache.http classes lack what 4.5's
  // SSLConnectionSocketFactory needs (NoSuchFieldError INSTANCE when it loads).
  private final PoolingClientConnectionManager connections = new PoolingClientConnectionManager();
  private final DefaultHttpClient client = new DefaultHttpClient(this.connections);
  private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory()
  {
    @Override
    public Thread newThread(Runnable runnable)
    {
      Thread thread = new Thread(runnable, "download-http");
      // Daemon threads do not keep the process alive; the cached pool gives each concurrent
      // request its own thread.
      thread.setDaemon(true);
      return thread;
    }
  });
  // Requests that have not ended yet.
  private final ArrayList<Request> running = new ArrayList<Request>();
  
  public void get(Context context, String uri, Map<String, String> headers, ResponseHandler handler)
  {
    Request request = new Request(context, new HttpGet(uri), handler);
    // setHeader replaces an earlier header of the same name; headers must not be null.
    for (Map.Entry<String, String> header : headers.entrySet()) {
      request.method.setHeader(header.getKey(), header.getValue());
    }
    synchronized (this.running)
    {
      // Added before execute, so the Request is surely in running when its run ends; otherwise a
      // fast request would fail end and report onInterrupted.
      this.running.add(request);
    }
    this.executor.execute(request);
  }
  
  /**
   * Aborts the running requests of this context and handler; one already ended is left alone. The
   * requests of a task that took the handler's task's place end too, without a callback.
   */
  public void cancelRequest(Context context, ResponseHandler handler)
  {
    synchronized (this.running)
    {
      Iterator<Request> it = this.running.iterator();
      while (it.hasNext())
      {
        Request request = it.next();
        boolean own = (request.context == context) && (request.handler == handler);
        // own short-circuits, so takeOver, which changes both tasks, runs only for other handlers'
        // requests; removing before abort makes the worker's end return false.
        if ((own) || (handler.takeOver(request.handler)))
        {
          it.remove();
          // Set before abort, so the worker reads the volatile flag after end fails and skips
          // onInterrupted.
          request.silent = !own;
          request.method.abort();
        }
      }
    }
  }
  
  /** Drops the pooled idle connections, so the next request connects afresh (after a network change). */
  public void reset()
  {
    this.connections.closeIdleConnections(0L, TimeUnit.MILLISECONDS);
  }
  
  // True if the request was still running, i.e. not cancelled.
  private boolean end(Request request)
  {
    synchronized (this.running)
    {
      // Returns false when cancelRequest removed it first, so each Request gets exactly one
      // ending.
      return this.running.remove(request);
    }
  }
  
  private final class Request
    implements Runnable
  {
    final Context context;
    final HttpGet method;
    final ResponseHandler handler;
    // Ended for a task that took its place: no callback.
    volatile boolean silent;
    
    Request(Context context, HttpGet method, ResponseHandler handler)
    {
      this.context = context;
      this.method = method;
      this.handler = handler;
    }
    
    @Override
    public void run()
    {
      Exception error = null;
      try
      {
        HttpResponse response = AsyncHttpClient.this.client.execute(this.method);
        int code = response.getStatusLine().getStatusCode();
        if ((code != 200) && (code != 206)) {
          throw new HttpResponseException(code, response.getStatusLine().getReasonPhrase());
        }
        HttpEntity entity = response.getEntity();
        long position = 0L;
        long total = entity.getContentLength();
        if (code == 206)
        {
          // A partial body starts where its Content-Range says; its total is the whole file's.
          Header range = response.getFirstHeader("Content-Range");
          Matcher matcher = CONTENT_RANGE.matcher(range == null ? "" : range.getValue());
          boolean found = matcher.find();
          // "bytes 100-199/1000" gives position 100; without a match, the handler's current byte
          // count becomes the start.
          position = found ? Long.parseLong(matcher.group(1)) : this.handler.getCurrentBytes();
          if ((found) && (!"*".equals(matcher.group(2)))) {
            total = Long.parseLong(matcher.group(2));
          } else if (total >= 0L) {
            total += position;
          }
        }
        Header etag = response.getFirstHeader("ETag");
        this.handler.sendResponse(total, etag == null ? null : etag.getValue());
        InputStream in = entity.getContent();
        byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        while ((length = in.read(buffer)) != -1)
        {
          // Each read carries its absolute file offset: reads of 16384 and 5000 bytes starting at
          // 100 pass positions 100 and then 16484.
          this.handler.sendData(buffer, length, position);
          position += length;
        }
      }
      catch (Exception e)
      {
        // Exceptions thrown by the handler inside sendResponse or sendData land here too and end
        // as onError.
        error = e;
        // Releases the connection without reading what is left.
        this.method.abort();
      }
      // A cancelled request ends as onInterrupted even when the abort raised an exception, and a
      // silent one gets no callback.
      if (!end(this)) {
        if (!this.silent) {
          this.handler.onInterrupted();
        }
      } else if (error != null) {
        this.handler.onError(error);
      } else {
        this.handler.onComplete();
      }
    }
  }
}
