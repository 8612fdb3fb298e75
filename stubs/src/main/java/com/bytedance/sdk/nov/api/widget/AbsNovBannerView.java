// Stand-in for the short-story SDK: base of the host's banner view (a FrameLayout).
package com.bytedance.sdk.nov.api.widget;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class AbsNovBannerView extends FrameLayout {
    public AbsNovBannerView(Context context) {
        super(context);
    }
}
