// Stand-in for the short-video SDK's entry point: start() loads the video list shipped in stub_catalog.json;
// createDraw() builds the draw (feed) widget.
package com.bytedance.sdk.dp;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class DPSdk {
    static List<String> videos;

    private DPSdk() {
    }

    public static void start() {
        try (Reader reader = new InputStreamReader(DPSdk.class.getResourceAsStream("/stub_catalog.json"), StandardCharsets.UTF_8)) {
            videos = new Gson().fromJson(reader, Catalog.class).videos;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
