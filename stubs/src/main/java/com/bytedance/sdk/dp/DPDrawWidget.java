// Stand-in for the short-video SDK's draw widget (no video renderer): a plain feed of the catalog's videos.
package com.bytedance.sdk.dp;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Shows each title DPSdk.start() loaded as plain white text in a scrolling list, with no click
 * handling.
 */
public class DPDrawWidget extends Fragment implements IDPWidget {
    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (String title : DPSdk.videos) {
            TextView item = new TextView(context);
            item.setText(title);
            item.setTextColor(Color.WHITE);
            item.setPadding(32, 32, 32, 32);
            list.addView(item);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        return scroll;
    }
}
