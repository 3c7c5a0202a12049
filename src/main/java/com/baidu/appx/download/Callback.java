package com.baidu.appx.download;

/**
 * An interface provides for callback on completion.
 * 
 */
public interface Callback {
    /**
     * Receive notification on completion
     */
    public void onComplete();
}
