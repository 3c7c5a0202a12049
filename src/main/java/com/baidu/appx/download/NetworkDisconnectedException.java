/*
 * IOException that HttpClientManager throws before connecting when no active network is connected.
 */
package com.baidu.appx.download;

import java.io.IOException;

/**
 * 没有已连接的网络
 */
public final class NetworkDisconnectedException extends IOException {

    public NetworkDisconnectedException() {
        super("network disconnected");
    }
}
