// Stand-in for the short-story SDK: the reader's configuration (the host's providers and listeners).
package com.bytedance.sdk.nov.api.params;

import com.bytedance.sdk.nov.api.iface.INovBannerAdProvider;
import com.bytedance.sdk.nov.api.iface.INovLockerInterceptor;
import com.bytedance.sdk.nov.api.iface.INovLockerViewProvider;
import com.bytedance.sdk.nov.api.iface.INovMiddlePageAdProvider;
import com.bytedance.sdk.nov.api.iface.INovReaderListener;
import com.bytedance.sdk.nov.api.iface.INovUnlockListener;

public class NovReaderConfig {
    public enum NovRewardAdMode {
        MODE_CUSTOM
    }

    public INovLockerViewProvider lockerViewProvider;
    public INovUnlockListener unlockListener;
    public INovLockerInterceptor lockerInterceptor;
    public INovReaderListener readerListener;
    public INovBannerAdProvider bannerAdProvider;
    public INovMiddlePageAdProvider middlePageAdProvider;

    // The stand-in reader always unlocks through the host's locker view and ad (custom mode).
    public void setRewardAdMode(NovRewardAdMode mode) {
    }

    public void setCustomLockerViewProvider(INovLockerViewProvider provider) {
        lockerViewProvider = provider;
    }

    public void setUnlockListener(INovUnlockListener listener) {
        unlockListener = listener;
    }

    public void setLockerInterceptor(INovLockerInterceptor interceptor) {
        lockerInterceptor = interceptor;
    }

    public void setReaderListener(INovReaderListener listener) {
        readerListener = listener;
    }

    public void setBannerAdProvider(INovBannerAdProvider provider) {
        bannerAdProvider = provider;
    }

    public void setMiddlePageAdProvider(INovMiddlePageAdProvider provider) {
        middlePageAdProvider = provider;
    }
}
