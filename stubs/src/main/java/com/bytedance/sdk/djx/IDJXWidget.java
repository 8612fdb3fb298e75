// Stand-in for the short-drama SDK's widget handle. Here each widget is itself the fragment the host shows;
// the player widget overrides the player controls.
package com.bytedance.sdk.djx;

import androidx.fragment.app.Fragment;

public abstract class IDJXWidget extends Fragment {
    public Fragment getFragment() {
        return this;
    }

    public void destroy() {
    }

    public void openMoreDialog() {
    }

    public void setSpeedPlay(float speed, DJXPlaySpeedScope scope) {
    }
}
