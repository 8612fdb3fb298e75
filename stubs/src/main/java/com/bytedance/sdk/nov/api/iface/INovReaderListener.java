// Stand-in for the short-story SDK: the host's reader listener. Maps hold "storyInfo" (onEnter, onBookEnd,
// onExit) or "chapterId" (onPageSelected, onChapterSelected). onChapterSelected answering (false, id) sends
// the reader to chapter id instead.
package com.bytedance.sdk.nov.api.iface;

import android.app.Activity;

import com.bytedance.sdk.nov.api.model.NovStory;

import java.util.Map;

import kotlin.Pair;

public interface INovReaderListener {
    void onEnter(Map<String, Object> infoMap);

    void onPageSelected(Map<String, Object> infoMap);

    Pair<Boolean, String> onChapterSelected(Map<String, Object> infoMap);

    /** true: back goes to onBackPressed, and the reader stays open. */
    boolean isDelegateBackPressed();

    void onBackPressed(Activity currentActivity, NovStory storyInfo, INovBackCallback backCallback);

    void onBookEnd(Map<String, Object> infoMap);

    void onExit(Map<String, Object> infoMap);

    interface INovBackCallback {
    }
}
