// Stand-in for the short-story SDK: a story of the catalog; total is its number of chapters.
package com.bytedance.sdk.nov.api.model;

import java.io.Serializable;

public class NovStory implements Serializable {
    public long id;
    public String title;
    public String desc;
    public int categoryId;
    public String categoryName;
    public int total;
    public String coverImage;
}
