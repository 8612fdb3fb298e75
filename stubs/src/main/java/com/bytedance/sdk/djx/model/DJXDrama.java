// Stand-in for the short-drama SDK: a drama of the catalog; index is the episode to open.
package com.bytedance.sdk.djx.model;

public class DJXDrama {
    public long id;
    public int index = 1;
    public String title;
    public String coverImage;
    /** 1 = still running, otherwise finished. */
    public int status;
    public int total;
    public String category;
}
