/*
 * Shows a single centered label, 18sp, in place of whatever the container held, for screens that
 * have no content yet.
 */
package com.beldera.app.v.main.fragment

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.beldera.app.base.fragment.BaseFragment
import com.beldera.app.databinding.FragmentContainerBinding

class BlankFragment : BaseFragment<FragmentContainerBinding>(){

    override fun initView(view: View) {
        dataBinding.flContainer.run {
            // Clears the container first, so calling initView again leaves one label instead of
            // stacking copies.
            removeAllViews()
            val textView = TextView(requireContext()).apply {
                text = "敬请期待"
                textSize = 18f
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
            }
            addView(textView)
        }
    }

}
