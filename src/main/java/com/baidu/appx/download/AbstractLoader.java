package com.baidu.appx.download;

/**
 * An abstract loader responsible loading data.
 */
public abstract class AbstractLoader {
}
