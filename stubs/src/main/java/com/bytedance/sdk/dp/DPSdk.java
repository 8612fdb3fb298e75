// Stand-in for the short-video SDK's entry point: start() loads the video list shipped in stub_catalog.json;
// createDraw() builds the draw (feed) widget.
package com.bytedance.sdk.dp;

import com.bytedance.sdk.djx.DJXSdk;

import java.util.List;

public final class DPSdk {
    static List<String> videos;

    private DPSdk() {
    }

    public static void start() {
        videos = DJXSdk.catalog(Catalog.class).videos;
    }

    public static boolean isStartSuccess() {
        return videos != null;
    }

    public static IDPWidget createDraw(DPWidgetDrawParams params) {
        return new DPDrawWidget();
    }

    static class Catalog {
        List<String> videos;
    }
}
