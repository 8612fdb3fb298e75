// Stand-in for the short-drama SDK's content service: category list, recommend and by-category feeds,
// title search, watch history and favourites, computed from the catalog and paged by page (from 1) and size.
// Results reach the callback on the main thread.
package com.bytedance.sdk.djx;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.model.DJXOthers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class IDJXService {
    public interface IDJXCallback<T> {
        void onSuccess(T data, DJXOthers others);

        void onError(DJXError error);
    }

    final List<DJXDrama> dramas;
    private final List<DJXDrama> history = new ArrayList<>();
    private final List<DJXDrama> favorites = new ArrayList<>();

    IDJXService(List<DJXDrama> dramas) {
        this.dramas = dramas;
    }

    public void getDramaHistory(int page, int pageSize, IDJXCallback<List<DJXDrama>> callback) {
        deliver(callback, page(history, page, pageSize));
    }

    public void getFavorList(int page, int pageSize, IDJXCallback<List<DJXDrama>> callback) {
        deliver(callback, page(favorites, page, pageSize));
    }

    public void requestAllDramaByRecommend(int page, int pageSize, IDJXCallback<List<DJXDrama>> callback) {
        deliver(callback, page(dramas, page, pageSize));
    }

    public void requestDramaByCategory(String category, int page, int pageSize, int order, IDJXCallback<List<DJXDrama>> callback) {
        List<DJXDrama> found = new ArrayList<>();
        for (DJXDrama d : dramas) {
            if (d.category.equals(category)) found.add(d);
        }
        deliver(callback, page(found, page, pageSize));
    }

    public void requestDramaCategoryList(IDJXCallback<List<String>> callback) {
        LinkedHashSet<String> categories = new LinkedHashSet<>();
        for (DJXDrama d : dramas) categories.add(d.category);
        deliver(callback, new ArrayList<>(categories));
    }

    /** fuzzy: the title contains the query; otherwise the title equals it. */
    public void searchDrama(String query, boolean fuzzy, int page, int pageSize, IDJXCallback<List<DJXDrama>> callback) {
        List<DJXDrama> found = new ArrayList<>();
        for (DJXDrama d : dramas) {
            if (fuzzy ? d.title.contains(query) : d.title.equals(query)) found.add(d);
        }
        deliver(callback, page(found, page, pageSize));
    }

    DJXDrama find(long id) {
        for (DJXDrama d : dramas) {
            if (d.id == id) return d;
        }
        return null;
    }

    /** The player opened episode index of drama: the newest history entry resumes there. */
    void played(DJXDrama drama, int index) {
        DJXDrama entry = new DJXDrama();
        entry.id = drama.id;
        entry.title = drama.title;
        entry.coverImage = drama.coverImage;
        entry.status = drama.status;
        entry.total = drama.total;
        entry.category = drama.category;
        entry.index = index;
        history.removeIf(d -> d.id == drama.id);
        history.add(0, entry);
    }

    boolean isFavorite(long id) {
        for (DJXDrama d : favorites) {
            if (d.id == id) return true;
        }
        return false;
    }

    void setFavorite(DJXDrama drama, boolean favorite) {
        favorites.removeIf(d -> d.id == drama.id);
        if (favorite) favorites.add(0, drama);
    }

    /** Page (from 1) of pageSize items, copied so later changes don't reach the caller. */
    public static <T> List<T> page(List<T> all, int page, int pageSize) {
        int from = Math.min(all.size(), (page - 1) * pageSize);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize)));
    }

    private static <T> void deliver(IDJXCallback<T> callback, T data) {
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(data, null));
    }
}
