// Stand-in for the short-story SDK's entry point: init() loads the stories and the category tree shipped in
// stub_catalog.json; login() picks the user whose history and favourites service() keeps; factory() opens
// the reader.
package com.bytedance.sdk.nov.api;

import android.content.Context;

import com.bytedance.sdk.djx.DJXSdk;
import com.bytedance.sdk.nov.api.model.NovCategory;
import com.bytedance.sdk.nov.api.model.NovStory;
import com.bytedance.sdk.nov.api.params.NovWidgetReaderParams;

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
        Catalog catalog = DJXSdk.catalog(Catalog.class);
        stories = catalog.stories;
        categories = catalog.novelCategories;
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
