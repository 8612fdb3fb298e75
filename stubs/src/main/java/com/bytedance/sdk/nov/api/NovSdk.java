// Stand-in for the short-story SDK's entry point: init() loads the stories and the category tree shipped in
// stub_catalog.json; login() picks the user whose history and favourites service() keeps; factory() opens
// the reader.
package com.bytedance.sdk.nov.api;

import android.content.Context;

import com.bytedance.sdk.nov.api.model.NovCategory;
import com.bytedance.sdk.nov.api.model.NovStory;
import com.bytedance.sdk.nov.api.params.NovWidgetReaderParams;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NovSdk {
    static List<NovStory> stories;
    static List<NovCategory> categories;
    private static Context context;
    private static INovService service;
    private static final Map<String, INovService> services = new HashMap<>();

    private NovSdk() {
    }

    public static void init(Context context) {
        try (Reader reader = new InputStreamReader(NovSdk.class.getResourceAsStream("/stub_catalog.json"), StandardCharsets.UTF_8)) {
            Catalog catalog = new Gson().fromJson(reader, Catalog.class);
            stories = catalog.stories;
            categories = catalog.novelCategories;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        NovSdk.context = context.getApplicationContext();
        service = new INovService();
    }

    public static void login(String userId) {
        service = services.computeIfAbsent(userId, id -> new INovService());
    }

    public static boolean isStartSuccess() {
        return service != null;
    }

    public static INovService service() {
        return service;
    }

    public static Factory factory() {
        return new Factory();
    }

    public static final class Factory {
        public void openReader(NovWidgetReaderParams params) {
            NovReaderActivity.open(context, params);
        }
    }

    static class Catalog {
        List<NovStory> stories;
        List<NovCategory> novelCategories;
    }
}
