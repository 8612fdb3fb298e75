// Stand-in for the short-drama SDK: a host view the player shows in a slot of each episode page.
package com.bytedance.sdk.djx;

import android.view.View;

public interface IDJXCustomView {
    void notifyListener(IDJXNotifyListener listener);

    void createHolder(int position, int dramaIndex);

    View bindHolder(int position, int dramaIndex);

    void selectHolder(int position, int dramaIndex);

    void onDestroy();

    interface IDJXNotifyListener {
        /** The host asks the player to drop the slot's view. */
        void notifyDelete();
    }
}
