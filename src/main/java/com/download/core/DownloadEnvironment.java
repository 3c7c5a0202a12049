/*
 * Process-wide holder of one DownloadManager per application context, made on first use by
 * getInstance under the class lock.
 */
package com.download.core;

import android.content.Context;

/** Holds the one download manager of the application. */
public final class DownloadEnvironment
{
  private static DownloadEnvironment instance;
  private final Context context;
  private final DownloadManager manager;
  
  private DownloadEnvironment(Context context)
  {
    this.context = context;
    this.manager = new DownloadManager(context);
  }
  
  /**
   * With null, returns the environment already made. The first call needs a context; a context of
   * another application object makes a new environment for it.
   */
  public static synchronized DownloadEnvironment getInstance(Context context)
  {
    // Application contexts are compared by identity, so two activities of one app get the same
    // environment. Before any call with a context, null gives null. A new environment brings a new
    // manager.
    if ((context != null) && ((instance == null) || (instance.context != context.getApplicationContext()))) {
      instance = new DownloadEnvironment(context.getApplicationContext());
    }
    return instance;
  }
  
  public DownloadManager getManager()
  {
    return this.manager;
  }
}
