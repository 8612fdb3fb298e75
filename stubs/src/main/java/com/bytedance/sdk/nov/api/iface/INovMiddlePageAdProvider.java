// Stand-in for the short-story SDK: gives the reader the host's middle page, shown after every
// getPageInterval() page turns.
package com.bytedance.sdk.nov.api.iface;

import com.bytedance.sdk.nov.api.widget.AbsNovPageView;

public interface INovMiddlePageAdProvider {
    AbsNovPageView getView();

    int getPageInterval();
}
