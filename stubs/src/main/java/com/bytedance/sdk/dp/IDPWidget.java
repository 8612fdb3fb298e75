// Stand-in for the short-video SDK's widget handle: the fragment the host shows.
package com.bytedance.sdk.dp;

import androidx.fragment.app.Fragment;

public interface IDPWidget {
    Fragment getFragment();
}
