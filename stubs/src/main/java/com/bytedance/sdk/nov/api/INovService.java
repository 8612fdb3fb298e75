// Stand-in for the short-story SDK's content service: category tree, story feed, by-category list, title
// search, reading history and favourites, computed from the catalog and paged by page (from 1) and size.
// Results reach the callback on the main thread.
package com.bytedance.sdk.nov.api;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.djx.IDJXService;
import com.bytedance.sdk.nov.api.model.NovCategory;
import com.bytedance.sdk.nov.api.model.NovStory;

import java.util.ArrayList;
import java.util.List;

public class INovService {
    private final List<NovStory> history = new ArrayList<>();
    private final List<NovStory> favorites = new ArrayList<>();

    public void getStoryHistory(int page, int pageSize, INovCallback<List<NovStory>> callback) {
        deliver(callback, IDJXService.page(history, page, pageSize));
    }

    public void getStoryFavorite(int page, int pageSize, INovCallback<List<NovStory>> callback) {
        deliver(callback, IDJXService.page(favorites, page, pageSize));
    }

    /** fuzzy: the title contains the query; otherwise the title equals it. */
    public void searchStory(String query, boolean fuzzy, int page, int pageSize, INovCallback<List<NovStory>> callback) {
        List<NovStory> found = new ArrayList<>();
        for (NovStory s : NovSdk.stories) {
            if (fuzzy ? s.title.contains(query) : s.title.equals(query)) found.add(s);
        }
        deliver(callback, IDJXService.page(found, page, pageSize));
    }

    public void requestStoryFeed(int order, int pageSize, int page, INovCallback<List<NovStory>> callback) {
        deliver(callback, IDJXService.page(NovSdk.stories, page, pageSize));
    }

    public void requestCategoryList(INovCallback<List<NovCategory>> callback) {
        deliver(callback, NovSdk.categories);
    }

    public void requestStoryByCategory(Integer categoryId, int order, int page, int pageSize, INovCallback<List<NovStory>> callback) {
        List<NovStory> found = new ArrayList<>();
        for (NovStory s : NovSdk.stories) {
            if (categoryId != null && s.categoryId == categoryId) found.add(s);
        }
        deliver(callback, IDJXService.page(found, page, pageSize));
    }

    /** The reader opened story: it becomes the newest history entry. */
    void opened(NovStory story) {
        history.removeIf(s -> s.id == story.id);
        history.add(0, story);
    }

    boolean isFavorite(long id) {
        for (NovStory s : favorites) {
            if (s.id == id) return true;
        }
        return false;
    }

    void setFavorite(NovStory story, boolean favorite) {
        favorites.removeIf(s -> s.id == story.id);
        if (favorite) favorites.add(0, story);
    }

    private static <T> void deliver(INovCallback<T> callback, T data) {
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(data, null));
    }
}
