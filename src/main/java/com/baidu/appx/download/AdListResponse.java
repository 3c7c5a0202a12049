package com.baidu.appx.download;

import java.util.ArrayList;

/**
 * internal class used for JSON mapping
 */

public final class AdListResponse extends BaseResponse {
    @JsonField(name="flag")public int flag;
    @JsonField(name="freq")public int freq;
    /**
     * Each element maps as an AdItem through its JsonField keys.
     */
    @JsonField(name="list")public ArrayList<AdItem> list;
}
