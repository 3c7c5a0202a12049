/*
 * Sorts the active network from ConnectivityManager into three levels that callers compare as
 * ints.
 */
package com.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil
{
  private NetworkUtil() {}
  
  /** 0 no connected network, 1 mobile (or any other kind), 2 Wi-Fi or Ethernet. */
  public static int getNetworkType(Context context)
  {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    if ((info == null) || (!info.isConnected())) {
      return 0;
    }
    int type = info.getType();
    // Any other connected type, such as mobile or Bluetooth, counts as 1.
    return ((type == ConnectivityManager.TYPE_WIFI) || (type == ConnectivityManager.TYPE_ETHERNET)) ? 2 : 1;
  }
}
