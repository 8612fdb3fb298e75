// Stand-in for the short-drama SDK: the player's page listener; map holds "index", the episode shown.
package com.bytedance.sdk.djx.interfaces.listener;

import java.util.Map;

public interface IDJXDramaListener {
    void onDJXPageChange(int position, Map<String, Object> map);
}
