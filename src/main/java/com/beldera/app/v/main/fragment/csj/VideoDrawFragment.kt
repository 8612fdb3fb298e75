/*
 * Hosts the video SDK's draw widget inside fl_container and keeps it in step with this fragment's
 * lifecycle and visibility. initDrawWidget builds the widget, and it is reached from lazyLoadData
 * once VideoHolder reports started or from the dpSdkInitSuccess event. The four lifecycle
 * overrides forward each callback to the widget's fragment and do nothing until a widget exists. A
 * header label switches the main screen to the shop tab.
 */
package com.beldera.app.v.main.fragment.csj

import android.view.View

import com.blankj.utilcode.util.ThreadUtils
import com.bytedance.sdk.dp.DPWidgetDrawParams
import com.bytedance.sdk.dp.IDPWidget
import com.beldera.app.AppAdConfig
import com.beldera.app.AppApplication
import com.beldera.app.R
import com.beldera.app.base.fragment.BaseFragment
import com.beldera.app.csj.VideoHolder
import com.beldera.app.databinding.FragmentShortVideoBinding
import com.beldera.app.enums.MainTab
import com.beldera.app.utils.visible
import com.beldera.app.v.main.activity.MainActivity
import com.jeremyliao.liveeventbus.LiveEventBus

class VideoDrawFragment : BaseFragment<FragmentShortVideoBinding>() {

    private var dpWidget: IDPWidget? = null

    override fun initView(view: View) {
        dataBinding.tvShop.visible()
        // Falls back to an empty label when the config or its title is null.
        dataBinding.tvShop.text = AppAdConfig.getConfig()?.short_video_nav_title ?: ""
        // The host is cast to MainActivity, so this click only works inside it; the
        // jumpShopDiscover event is posted 100 ms after the tab switch is requested.
        dataBinding.tvShop.setOnClickListener {
            (activity as MainActivity).showBottomTab(MainTab.SHOP)
            LiveEventBus.get<Any>("jumpShopDiscover").postDelay(Unit, 100)
        }
    }

    override fun initObserve() {
        LiveEventBus.get<Any>("dpSdkInitSuccess").observe(this) {
            initDrawWidget()
        }
    }

    override fun lazyLoadData() {
        if (VideoHolder.isStartSuccess())
            initDrawWidget()
        else {
            // Re-check shortly after; start SDK init if it still isn't ready
            ThreadUtils.runOnUiThreadDelayed({
                if (!VideoHolder.isStartSuccess())
                    // If the SDK is still not started after 200 ms, init is triggered, and the
                    // widget is then built only when a dpSdkInitSuccess event arrives.
                    VideoHolder.init(AppApplication.instance)
                else
                    initDrawWidget()
            }, 200)
        }
    }

    override fun onResume() {
        super.onResume()
        dpWidget?.fragment?.onResume()
    }

    override fun onPause() {
        super.onPause()
        dpWidget?.fragment?.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        dpWidget?.fragment?.setUserVisibleHint(isVisibleToUser)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        dpWidget?.fragment?.onHiddenChanged(hidden)
    }

    private fun initDrawWidget() {
        // Each call builds a new widget and replaces whatever is in fl_container, so if both paths
        // reach here only the latest widget stays.
        dpWidget = VideoHolder.buildDrawWidget(
            DPWidgetDrawParams.obtain()
                .adOffset(0)
                .drawContentType(1)
                .hideClose(true, null)
                .showGuide(false)
        )
        // Gives the new widget fragment the current visibility before it is attached.
        dpWidget?.fragment?.setUserVisibleHint(userVisibleHint)
        dpWidget?.let {
            childFragmentManager.beginTransaction()
                .replace(R.id.fl_container, it.fragment)
                .commitNowAllowingStateLoss()
        }
    }
}
