/*
 * Keeps the Context it is built with in one private field, never read here.
 */
package com.download.context;

import android.content.Context;

public final class ServiceContextHolder
{
  private Context context;
  
  public ServiceContextHolder(Context context)
  {
    this.context = context;
  }
}
