// Stand-in for the short-drama SDK's entry point: start() loads the drama catalog shipped in
// stub_catalog.json; service() answers from it and factory() builds the player and draw widgets.
package com.bytedance.sdk.djx;

import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class DJXSdk {
    private static IDJXService service;

    private DJXSdk() {
    }

    public static void start() {
        service = new IDJXService(catalog(Catalog.class).dramas);
    }

    /** stub_catalog.json, shared by the drama, story and video stand-ins, read into type's fields. */
    public static <T> T catalog(Class<T> type) {
        try (Reader reader = new InputStreamReader(DJXSdk.class.getResourceAsStream("/stub_catalog.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean isStartSuccess() {
        return service != null;
    }

    public static IDJXService service() {
        return service;
    }

    public static Factory factory() {
        return new Factory();
    }

    public static final class Factory {
        public IDJXWidget createDramaDetail(DJXWidgetDramaDetailParams params) {
            DJXDramaDetailWidget widget = new DJXDramaDetailWidget();
            widget.drama = service.find(params.id);
            widget.index = params.index;
            widget.config = params.config;
            return widget;
        }

        public IDJXWidget createDraw(DJXWidgetDrawParams params) {
            DJXDrawWidget widget = new DJXDrawWidget();
            widget.params = params;
            return widget;
        }
    }

    static class Catalog {
        List<DJXDrama> dramas;
    }
}
