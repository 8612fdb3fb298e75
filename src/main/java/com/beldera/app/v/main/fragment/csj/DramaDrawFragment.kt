/*
 * Hosts a DJX SDK draw feed widget inside this fragment. The widget is built once, either when the
 * "djxSdkInitSuccess" event arrives or on lazy load if DramaHolder.isStartSuccess() is true. Its
 * fragment is placed into fl_container. This fragment's resume, pause, hidden and visibility-hint
 * changes are passed on to it, and the widget is destroyed with this fragment. Tapping a drama in
 * the feed opens DramaDetailActivity.
 */
package com.beldera.app.v.main.fragment.csj

import android.view.View
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams
import com.beldera.app.R
import com.beldera.app.base.fragment.BaseFragment
import com.beldera.app.csj.DramaHolder
import com.beldera.app.databinding.FragmentDramaDrawBinding
import com.beldera.app.v.main.activity.DramaDetailActivity
import com.jeremyliao.liveeventbus.LiveEventBus

class DramaDrawFragment : BaseFragment<FragmentDramaDrawBinding>() {

    /**
     * Stays null until init succeeds, so every forwarding call below does nothing before then.
     */
    private var djxWidget: IDJXWidget? = null

    override fun initView(view: View) {

    }

    override fun initObserve() {
        // Covers the case where the SDK finishes starting after this fragment is already shown.
        LiveEventBus.get<Any>("djxSdkInitSuccess").observe(this) {
            init()
        }
    }

    override fun lazyLoadData() {
        // Covers the case where the SDK had already started before this fragment loaded, so no
        // event would arrive.
        if (DramaHolder.isStartSuccess()) {
            init()
        }
    }

    override fun onResume() {
        super.onResume()
        djxWidget?.fragment?.onResume()
    }

    override fun onPause() {
        super.onPause()
        djxWidget?.fragment?.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        djxWidget?.fragment?.onHiddenChanged(hidden)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        djxWidget?.fragment?.setUserVisibleHint(isVisibleToUser)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the widget only after this fragment's own teardown has run.
        djxWidget?.destroy()
    }

    private fun init() {
        // The event and lazy load can both run init; only the first creates the widget.
        if (djxWidget != null) return
        // If factory() or createDraw returns null, djxWidget stays null and nothing is attached,
        // so a later event or lazy load can try again.
        djxWidget = DJXSdk.factory()?.createDraw(
            DJXWidgetDrawParams.obtain()
                .adOffset(0)
                .drawContentType(1)
                .drawChannelType(1)
                .hideClose(true, null)
                .hideChannelName(true)
                .setEnterDelegate { context, drama, _ ->
                    DramaDetailActivity.start(
                        context!!,
                        drama!!,
                        DJXWidgetDramaDetailParams.DJXDramaEnterFrom.SKIT_MIXED
                    )
                })?.also {
            // Visibility hints that arrived before the widget existed were dropped by the null
            // check, so the current hint is copied onto the new fragment.
            it.fragment.setUserVisibleHint(userVisibleHint)
            val beginTransaction = childFragmentManager.beginTransaction()
            beginTransaction.replace(R.id.fl_container, it.fragment)
            // Commits at once so the widget fragment exists before the next lifecycle call is
            // forwarded; allowing state loss lets this run even when the event arrives after state
            // was saved.
            beginTransaction.commitNowAllowingStateLoss()
        }
    }
}
