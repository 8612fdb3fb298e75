// Stand-in for the short-drama SDK: the drama player's configuration (free episodes, the host's unlock and
// page listeners, an optional host view for the episode pages).
package com.bytedance.sdk.djx.model;

import android.view.View;

import com.bytedance.sdk.djx.IDJXCustomView;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;

public class DJXDramaDetailConfig {
    public final int freeSet;
    public final IDJXDramaUnlockListener unlockListener;
    public IDJXDramaListener dramaListener;
    public IDJXCustomView adView;

    private DJXDramaDetailConfig(int freeSet, IDJXDramaUnlockListener unlockListener) {
        this.freeSet = freeSet;
        this.unlockListener = unlockListener;
    }

    public static DJXDramaDetailConfig obtain(DJXDramaUnlockAdMode mode, int freeSet, IDJXDramaUnlockListener unlockListener) {
        return new DJXDramaDetailConfig(freeSet, unlockListener);
    }

    // The stand-in player draws no reward dialog, top info, back or more button of its own: nothing to hide.
    public void hideRewardDialog(boolean hide) {
    }

    public void hideTopInfo(boolean hide) {
    }

    public void hideBack(boolean hide, View.OnClickListener listener) {
    }

    public void hideMore(boolean hide) {
    }

    public void listener(IDJXDramaListener listener) {
        dramaListener = listener;
    }

    public void customView(IDJXCustomView view) {
        adView = view;
    }
}
