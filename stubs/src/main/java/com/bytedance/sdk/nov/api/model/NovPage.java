// Stand-in for the short-story SDK: a reader page; chapterId is the chapter number as text ("1", "2", ...).
package com.bytedance.sdk.nov.api.model;

public class NovPage {
    public final String chapterId;

    public NovPage(String chapterId) {
        this.chapterId = chapterId;
    }
}
