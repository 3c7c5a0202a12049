/*
 * Stores the constructor's Context in a private field with no accessor.
 */
package com.download.context;

import android.content.Context;

public final class ContextHolder
{
  private Context context;
  
  public ContextHolder(Context context)
  {
    this.context = context;
  }
}
