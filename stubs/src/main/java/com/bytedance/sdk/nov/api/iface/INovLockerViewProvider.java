// Stand-in for the short-story SDK: gives the reader the host's view shown over a locked page.
package com.bytedance.sdk.nov.api.iface;

import com.bytedance.sdk.nov.api.widget.AbsNovLockerView;

public interface INovLockerViewProvider {
    AbsNovLockerView getView();
}
