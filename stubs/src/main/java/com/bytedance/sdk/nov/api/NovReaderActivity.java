// Stand-in for the short-story SDK's reader (no text renderer): a plain page of a story's chapter with
// "目录" (chapter list), "收藏" and "下一页". Each page asks the host's locker interceptor; a locked page shows
// the host's locker view, whose unlock runs the host's unlock listener. The host's banner stays under the
// pages and its middle page comes every getPageInterval() page turns. Back ends with onExit.
package com.bytedance.sdk.nov.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.sdk.nov.api.iface.INovReaderListener;
import com.bytedance.sdk.nov.api.iface.INovUnlockListener;
import com.bytedance.sdk.nov.api.model.NovPage;
import com.bytedance.sdk.nov.api.model.NovStory;
import com.bytedance.sdk.nov.api.params.NovReaderConfig;
import com.bytedance.sdk.nov.api.params.NovWidgetReaderParams;
import com.bytedance.sdk.nov.api.widget.AbsNovLockerView;

import java.util.Collections;
import java.util.Map;

import kotlin.Pair;

/**
 * open() parks the params in a static field that onCreate reads, so the activity must be started
 * through open(). Reading state is chapter, page (1 to PAGES), a turn counter and the middle and
 * locked flags. next() advances them and show() redraws from them. A locked page blocks next()
 * until unlock() gets a verified reward and calls show(), which asks the interceptor again. A
 * middle page leaves chapter and page unchanged, and the turn after it advances as usual.
 */
public class NovReaderActivity extends Activity {
    private static final int PAGES = 3; // pages per chapter
    private static NovWidgetReaderParams pending;
    private NovStory story;
    private NovReaderConfig config;
    private int chapter = 1;
    private int page = 1;
    private int turned;
    private boolean locked;
    private boolean middle;
    private TextView text;
    private FrameLayout slot;

    static void open(Context context, NovWidgetReaderParams params) {
        pending = params;
        context.startActivity(new Intent(context, NovReaderActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        story = pending.story;
        config = pending.config;
        FrameLayout frame = new FrameLayout(this);
        text = new TextView(this);
        frame.addView(text);
        slot = new FrameLayout(this);
        frame.addView(slot);
        if (config.bannerAdProvider != null) frame.addView(config.bannerAdProvider.getView());
        LinearLayout bar = new LinearLayout(this);
        bar.addView(button("目录", v -> chapters()));
        INovService service = NovSdk.service();
        Button favorite = button(service.isFavorite(story.id) ? "已收藏" : "收藏", null);
        favorite.setOnClickListener(v -> {
            boolean on = !service.isFavorite(story.id);
            service.setFavorite(story, on);
            favorite.setText(on ? "已收藏" : "收藏");
        });
        bar.addView(favorite);
        bar.addView(button("下一页", v -> next()));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(bar);
        setContentView(root);
        service.opened(story);
        config.readerListener.onEnter(info("storyInfo", story));
        show();
    }

    private Button button(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }

    private static Map<String, Object> info(String key, Object value) {
        return Collections.singletonMap(key, value);
    }

    private void show() {
        NovPage current = new NovPage(String.valueOf(chapter));
        locked = !middle && config.lockerInterceptor != null && config.lockerInterceptor.onInterceptPage(current);
        String head = "《" + story.title + "》第" + chapter + "章  " + page + "/" + PAGES;
        text.setText(middle || locked ? head : head + "\n\n" + story.desc);
        slot.removeAllViews();
        if (middle) {
            slot.addView(config.middlePageAdProvider.getView());
            return;
        }
        if (locked) {
            AbsNovLockerView locker = config.lockerViewProvider.getView();
            locker.setUnlockAction(() -> unlock(current));
            slot.addView(locker);
        }
        config.readerListener.onPageSelected(info("chapterId", current.chapterId));
    }

    private void unlock(NovPage lockedPage) {
        INovUnlockListener listener = config.unlockListener;
        listener.onUnlockStart(story, lockedPage);
        listener.onShowCustomAd(new INovUnlockListener.CustomAdCallback() {
            @Override
            public void onShow(String adId) {
            }

            @Override
            public void onRewardVerify(NovRewardAdResult result) {
                listener.onUnlockEnd(result.verified,
                        result.verified ? null : INovUnlockListener.UnlockErrorStatus.REWARD_NOT_VERIFIED, story, lockedPage);
                if (result.verified) show();
            }
        });
    }

    private void next() {
        if (locked) return;
        if (page == PAGES && chapter >= story.total) {
            config.readerListener.onBookEnd(info("storyInfo", story));
            return;
        }
        int interval = config.middlePageAdProvider == null ? 0 : config.middlePageAdProvider.getPageInterval();
        if (!middle && interval > 0 && ++turned % interval == 0) {
            middle = true;
            show();
            return;
        }
        middle = false;
        if (page < PAGES) {
            page++;
        } else {
            chapter++;
            page = 1;
        }
        show();
    }

    private void chapters() {
        String[] names = new String[story.total];
        for (int i = 0; i < names.length; i++) names[i] = "第" + (i + 1) + "章";
        new AlertDialog.Builder(this).setItems(names, (dialog, which) -> select(which + 1)).show();
    }

    private void select(int target) {
        Pair<Boolean, String> answer = config.readerListener.onChapterSelected(info("chapterId", String.valueOf(target)));
        // If the listener answers (false, "2"), the reader goes to chapter 2; a null answer or a
        // true first value keeps the chapter that was tapped.
        chapter = answer != null && !answer.getFirst() ? Integer.parseInt(answer.getSecond()) : target;
        page = 1;
        middle = false;
        show();
    }

    @Override
    public void onBackPressed() {
        INovReaderListener listener = config.readerListener;
        if (listener.isDelegateBackPressed()) {
            listener.onBackPressed(this, story, new INovReaderListener.INovBackCallback() {
            });
            return;
        }
        listener.onExit(info("storyInfo", story));
        super.onBackPressed();
    }
}
