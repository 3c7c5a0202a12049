/*
 * JSON mapping for a single ad entry; each annotated field names the JSON key it is read from, for
 * example advId from "adv_id".
 */
package com.baidu.appx.download;

/**
 * internal class used for JSON mapping
 */

public final class AdItem {
    @JsonField(name="type")public int type;
    @JsonField(name="image")public String image;
    @JsonField(name="title")public String title;
    @JsonField(name="desc")public String desc;
    @JsonField(name="theme")public String theme;
    @JsonField(name="adv_id")public int advId;
    @JsonField(name="download")public String download;
    @JsonField(name="name")public String name;
    @JsonField(name="icon")public String icon;
    /**
     * Unlike every other field here, extra carries no JsonField annotation.
     */
    public int extra;
}
