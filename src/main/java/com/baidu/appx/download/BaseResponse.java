package com.baidu.appx.download;

/**
 * internal class used for JSON mapping
 */

public class BaseResponse {
}
