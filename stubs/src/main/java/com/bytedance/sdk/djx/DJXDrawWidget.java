// Stand-in for the short-drama SDK's draw (feed) widget: a plain list of the recommend feed whose items
// enter a drama through the host's enter delegate.
package com.bytedance.sdk.djx;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams;

/**
 * Lists each drama DJXSdk.service() holds, so DJXSdk.start() must run first; a tap hands the drama
 * and its index to params.enterDelegate.
 */
public class DJXDrawWidget extends IDJXWidget {
    DJXWidgetDrawParams params;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (DJXDrama drama : DJXSdk.service().dramas) {
            TextView item = new TextView(context);
            item.setText(drama.title + "  共" + drama.total + "集  看全集 >");
            item.setPadding(32, 32, 32, 32);
            item.setOnClickListener(v -> params.enterDelegate.onEnter(v.getContext(), drama, drama.index));
            list.addView(item);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        return scroll;
    }
}
