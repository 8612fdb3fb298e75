// Stand-in for the short-drama SDK's drama player (no video renderer): a plain page showing the current
// episode with a "下一集" control. Episodes past the free ones go through the host's unlock listener
// (unlockFlowStart -> onConfirm -> showCustomAd -> onRewardVerify -> unlockFlowEnd) before they show.
package com.bytedance.sdk.djx;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds its view in onCreateView from the drama, index and config that DJXSdk.Factory sets before
 * the fragment is shown. show() is the only place the episode changes: a locked episode goes
 * through unlock(), which calls show() again once the reward is verified. The unlocked set and the
 * position count live only in this instance, so a new widget starts with every paid episode locked
 * again.
 */
public class DJXDramaDetailWidget extends IDJXWidget {
    DJXDrama drama;
    int index;
    DJXDramaDetailConfig config;
    private final Set<Integer> unlocked = new HashSet<>();
    private int position = -1;
    private float speed = 1f;
    private TextView info;
    private FrameLayout slot;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        info = new TextView(context);
        info.setTextColor(Color.WHITE);
        info.setGravity(Gravity.CENTER);
        root.addView(info, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        slot = new FrameLayout(context);
        root.addView(slot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button next = new Button(context);
        next.setText("下一集");
        next.setOnClickListener(v -> show(index + 1));
        root.addView(next);
        if (config.adView != null) config.adView.notifyListener(() -> slot.removeAllViews());
        show(index);
        return root;
    }

    private void show(int episode) {
        if (episode > drama.total) return;
        if (episode > config.freeSet && !unlocked.contains(episode)) {
            unlock(episode);
            return;
        }
        index = episode;
        position++;
        DJXSdk.service().played(drama, episode);
        render();
        if (config.dramaListener != null) {
            config.dramaListener.onDJXPageChange(position, Collections.<String, Object>singletonMap("index", episode));
        }
        IDJXCustomView adView = config.adView;
        if (adView != null) {
            adView.createHolder(position, episode);
            slot.removeAllViews();
            slot.addView(adView.bindHolder(position, episode));
            adView.selectHolder(position, episode);
        }
    }

    private void unlock(int episode) {
        IDJXDramaUnlockListener listener = config.unlockListener;
        listener.unlockFlowStart(drama, unlockInfo -> listener.showCustomAd(drama, new IDJXDramaUnlockListener.CustomAdCallback() {
            @Override
            public void onShow(String adId) {
            }

            @Override
            public void onRewardVerify(DJXRewardAdResult result) {
                if (!result.verified) {
                    listener.unlockFlowEnd(drama, IDJXDramaUnlockListener.UnlockErrorStatus.REWARD_NOT_VERIFIED, null);
                    return;
                }
                // The episode asked for is unlocked even when the host's lock set is 0.
                for (int i = episode; i < episode + Math.max(1, unlockInfo.lockSet); i++) unlocked.add(i);
                listener.unlockFlowEnd(drama, null, null);
                show(episode);
            }
        }), null);
    }

    private void render() {
        info.setText(drama.title + "\n第" + index + "集 / 共" + drama.total + "集\n" + speed + "x");
    }

    @Override
    public void setSpeedPlay(float speed, DJXPlaySpeedScope scope) {
        this.speed = speed;
        if (info != null) render();
    }

    /** The more dialog holds the favourite toggle. */
    @Override
    public void openMoreDialog() {
        boolean favorite = DJXSdk.service().isFavorite(drama.id);
        new AlertDialog.Builder(requireContext())
                .setTitle(drama.title)
                .setPositiveButton(favorite ? "取消收藏" : "收藏", (dialog, which) -> DJXSdk.service().setFavorite(drama, !favorite))
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void destroy() {
        if (config.adView != null) config.adView.onDestroy();
    }
}
