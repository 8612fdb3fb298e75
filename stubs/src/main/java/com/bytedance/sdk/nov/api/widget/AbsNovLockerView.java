// Stand-in for the short-story SDK: base of the host's locker view (a FrameLayout). The reader sets the
// unlock action; the host's view runs it through unlock(), e.g. from its unlock button.
package com.bytedance.sdk.nov.api.widget;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class AbsNovLockerView extends FrameLayout {
    private Runnable unlockAction;

    public AbsNovLockerView(Context context) {
        super(context);
    }

    public void setUnlockAction(Runnable action) {
        unlockAction = action;
    }

    protected void unlock() {
        if (unlockAction != null) unlockAction.run();
    }
}
