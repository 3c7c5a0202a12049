/*
 * Runs SingleDownloadTask and RangeDownloadTask against an in-process HTTP server. The server
 * serves a fixed random body, answers Range requests with 206 and an ETag, and records each
 * request's Range and If-Range headers. Task events reach the test through a DownloadManager
 * listener that feeds a blocking queue, and await skips ahead to the first event with the wanted
 * status. Some tests switch the shadow network to mobile, and the request log then shows ranged
 * requests.
 */
package com.download.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.download.core.DownloadEnvironment;
import com.download.core.DownloadInfo;
import com.download.core.DownloadManager;
import com.download.core.DownloadRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Both jobs against a local server that honours Range; /file/slow holds its body at 100000 bytes until the gate opens. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTasksTest
{
  /**
   * 926600 bytes, three times 307200 plus 5000, filled from a fixed seed in setUp.
   */
  private final byte[] data = new byte[3 * 307200 + 5000];
  /**
   * One entry per request in the form "<Range> <If-Range>", with null for an absent header;
   * synchronized because server threads add to it.
   */
  private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Holds back the rest of the /file/slow body until a test or tearDown opens it, so no server
   * thread stays blocked.
   */
  private final CountDownLatch gate = new CountDownLatch(1);
  private final BlockingQueue<DownloadInfo> infos = new LinkedBlockingQueue<DownloadInfo>();
  private HttpServer server;
  private Application app;
  private DownloadManager manager;
  
  @Before
  public void setUp() throws Exception
  {
    new Random(7).nextBytes(this.data);
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    this.server.setExecutor(Executors.newCachedThreadPool());
    this.server.createContext("/", this::serve);
    this.server.start();
    this.app = RuntimeEnvironment.getApplication();
    this.manager = DownloadEnvironment.getInstance(this.app).getManager();
    this.manager.addListener(this.infos::add);
    network(ConnectivityManager.TYPE_WIFI);
  }
  
  @After
  public void tearDown()
  {
    // Opening the gate first lets any held response finish before the server stops.
    this.gate.countDown();
    this.server.stop(0);
  }
  
  private void serve(HttpExchange exchange)
  {
    try (OutputStream out = exchange.getResponseBody())
    {
      String range = exchange.getRequestHeaders().getFirst("Range");
      this.seen.add(range + " " + exchange.getRequestHeaders().getFirst("If-Range"));
      String path = exchange.getRequestURI().getPath();
      if (!path.startsWith("/file"))
      {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      int start = 0;
      int end = this.data.length - 1;
      if (range != null)
      {
        // substring(6) drops "bytes="; the -1 limit keeps the empty part of "0-" so bounds[1]
        // exists, and an empty end means up to the last byte.
        String[] bounds = range.substring(6).split("-", -1);
        start = Integer.parseInt(bounds[0]);
        // An end past the body is cut to the last byte: "bytes=921601-926600" serves
        // 921601-926599, 4999 bytes, as "bytes 921601-926599/926600".
        end = bounds[1].isEmpty() ? end : Math.min(end, Integer.parseInt(bounds[1]));
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + this.data.length);
      }
      exchange.getResponseHeaders().set("ETag", "\"v1\"");
      // The full length is announced before any write, so a held body still claims its whole size.
      exchange.sendResponseHeaders(range == null ? 200 : 206, end - start + 1);
      // Only a /file/slow request from byte 0 is held at 100000 bytes; a resumed request gets its
      // whole remainder at once.
      int held = (path.equals("/file/slow") && (start == 0)) ? 100000 : end + 1;
      out.write(this.data, start, held - start);
      out.flush();
      if (held <= end)
      {
        // Waits at most 10 seconds for the gate, then writes the rest; if the client has closed
        // the connection, the write throws and is ignored below.
        this.gate.await(10, TimeUnit.SECONDS);
        out.write(this.data, held, end + 1 - held);
      }
    }
    catch (Exception e)
    {
      // the client went away
    }
  }
  
  private void network(int type)
  {
    ConnectivityManager connectivity = (ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
  }
  
  private DownloadRequest request(String file, boolean persisted, long id)
  {
    DownloadRequest request = new DownloadRequest();
    request.uri = "http://127.0.0.1:" + this.server.getAddress().getPort() + file;
    request.path = this.app.getFilesDir().getPath();
    request.name = "f.bin";
    request.persisted = persisted;
    request.id = id;
    return request;
  }
  
  private DownloadInfo await(int status) throws InterruptedException
  {
    // Events with other statuses are consumed and dropped; the loop fails once no event comes for
    // 10 seconds.
    for (DownloadInfo info; (info = this.infos.poll(10, TimeUnit.SECONDS)) != null; ) {
      if (info.status == status) {
        return info;
      }
    }
    throw new AssertionError("no status " + status);
  }
  
  private byte[] read(DownloadInfo info) throws Exception
  {
    return Files.readAllBytes(Paths.get(info.filePath));
  }
  
  @Test
  public void singleTaskDownloadsTheWholeFile() throws Exception
  {
    new SingleDownloadTask(this.app, request("/file", false, -1L)).start();
    // 1001 must be the very first event, so it is polled directly rather than searched for.
    assertEquals(1001, this.infos.poll(10, TimeUnit.SECONDS).status);
    await(1002);
    DownloadInfo done = await(1003);
    assertEquals(this.data.length, done.totalBytes);
    assertArrayEquals(this.data, read(done));
  }
  
  @Test
  public void pausedTaskResumesFromTheFileLengthWithItsEtag() throws Exception
  {
    SingleDownloadTask task = new SingleDownloadTask(this.app, request("/file/slow", true, -1L));
    task.start();
    await(1002);
    task.pause();
    // 1006 is the status that follows pause(); the kept length cannot pass the 100000 bytes the
    // server sent before holding.
    long kept = new File(await(1006).filePath).length();
    assertTrue(kept > 0L && kept <= 100000L);
    new SingleDownloadTask(this.app, request("/file/slow", true, task.id)).start();
    assertArrayEquals(this.data, read(await(1003)));
    // The resumed request starts at the file length and sends the ETag "v1" as If-Range.
    assertEquals(Arrays.asList("bytes=0- null", "bytes=" + kept + "- \"v1\""), this.seen);
  }
  
  @Test
  public void cancelledTaskDropsItsRowAndStaysCancelled() throws Exception
  {
    network(ConnectivityManager.TYPE_MOBILE);
    RangeDownloadTask task = new RangeDownloadTask(this.app, request("/file/slow", true, -1L));
    task.start();
    await(1002);
    task.cancel();
    await(1004);
    // Gives the aborted request time to end, so a late status change would show before the checks.
    Thread.sleep(500L);
    // the aborted request's interruption turns no cancel into a pause
    assertEquals(1004, task.status);
    assertFalse(this.infos.stream().anyMatch(info -> info.status == 1006));
    try (Cursor row = this.manager.getDatabase().query("_id=?", new String[] { String.valueOf(task.id) }))
    {
      assertEquals(0, row.getCount());
    }
    // a task made with the dropped row's id starts over
    new RangeDownloadTask(this.app, request("/file", true, task.id)).start();
    // Reusing the id of the dropped row, the new task fetches the whole file again.
    assertArrayEquals(this.data, read(await(1003)));
  }
  
  @Test
  public void missingFileAndGoneServerReportErrors() throws Exception
  {
    new SingleDownloadTask(this.app, request("/none", false, 1L)).start();
    // The server's 404 for a path outside /file shows in the error message.
    assertTrue(await(1005).errorMessage.contains("404"));
    // With the server stopped, the connection fails and the task still ends with 1005 and a
    // message.
    this.server.stop(0);
    new SingleDownloadTask(this.app, request("/file", false, 2L)).start();
    assertNotNull(await(1005).errorMessage);
  }
  
  @Test
  public void mobileNetworkHandsTheTaskToRangesOf307200Bytes() throws Exception
  {
    network(ConnectivityManager.TYPE_MOBILE);
    new SingleDownloadTask(this.app, request("/file", false, -1L)).start();
    assertArrayEquals(this.data, read(await(1003)));
    // Four requests: the open-ended first one, then three ranges of 307200 bytes by their bounds,
    // the last of which the server ends at byte 926599.
    assertEquals(Arrays.asList("bytes=0- null", "bytes=307201-614400 null", "bytes=614401-921600 null", "bytes=921601-926600 null"), this.seen);
  }
  
  @Test
  public void callersPauseAndStartReachTheTaskItHandedOverTo() throws Exception
  {
    network(ConnectivityManager.TYPE_MOBILE);
    SingleDownloadTask task = new SingleDownloadTask(this.app, request("/file/slow", false, -1L));
    task.start();
    await(1002);
    task.pause();
    DownloadInfo paused = await(1006);
    this.gate.countDown();
    Thread.sleep(500L);
    // the open gate brings no more bytes: the replacement's request ended with the pause
    assertTrue(new File(paused.filePath).length() <= 100000L);
    assertTrue(this.infos.isEmpty());
    // start() is called again on the same task object; its resumed request is the second one
    // logged, from the paused byte count.
    task.start();
    assertArrayEquals(this.data, read(await(1003)));
    assertEquals("bytes=" + paused.currentBytes + "- \"v1\"", this.seen.get(1));
  }
  
  @Test
  public void storedRowOfAWholeFileReports1008WithoutARequest() throws Exception
  {
    SingleDownloadTask task = new SingleDownloadTask(this.app, request("/file", true, -1L));
    task.start();
    await(1003);
    new SingleDownloadTask(this.app, request("/file", true, task.id)).start();
    assertEquals(task.getKey(), await(1008).key);
    // Only the first download made a request; the second task answered from its stored row.
    assertEquals(1, this.seen.size());
  }
}
