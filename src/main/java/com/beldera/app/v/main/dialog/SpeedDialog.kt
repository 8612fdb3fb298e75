/*
 * Shows a bottom-anchored dialog listing fixed playback speeds, with the entry equal to curSpeed
 * drawn in the main color. Tapping a row passes that speed to the listener from
 * setOnSpeedListener, if any, and then dismisses.
 */
package com.beldera.app.v.main.dialog

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup

import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.beldera.app.R
import com.beldera.app.base.dialog.BaseDialog
import com.beldera.app.databinding.DialogSpeedBinding

class SpeedDialog(context: Context,private val curSpeed:Float) : BaseDialog<DialogSpeedBinding>(
    context, Gravity.BOTTOM, isCancelable = true,
){

    /**
     * Stays null unless setOnSpeedListener is called; in that case a tap only dismisses.
     */
    private var onSpeedListener: ((Float) -> Unit)? = null

    override fun initListener() {
        setWindowAnimations(R.style.BottomAnimation)
        val adapter = SpeedAdapter()
        dataBinding.recycler.setAdapter(adapter)
        // Rows appear in this order, fastest first.
        val list = listOf(2f, 1.5f, 1.25f, 1f)
        adapter.submitList(list)
        adapter.setOnItemClickListener { _, _, position ->
            adapter.getItem(position)?.let { speed ->
                onSpeedListener?.invoke(speed)
                dismiss()
            }

        }

    }

    fun setOnSpeedListener(onSpeedListener: ((Float) -> Unit)):SpeedDialog{
        this.onSpeedListener = onSpeedListener
        return this
    }

    private inner class SpeedAdapter : BaseQuickAdapter<Float, QuickViewHolder>() {
        override fun onBindViewHolder(
            holder: QuickViewHolder,
            position: Int,
            item: Float?
        ) {
            // Float toString shows 1f as 1.0 and 2f as 2.0.
            holder.setText(R.id.tv_speed, item.toString())
            // Uses exact float comparison: a curSpeed of 1.25f highlights the 1.25 row, while a
            // speed not in the list highlights none.
            holder.setTextColor(R.id.tv_speed, context.getColor(if(item == curSpeed) R.color.main_color else R.color.black))
        }

        override fun onCreateViewHolder(
            context: Context,
            parent: ViewGroup,
            viewType: Int,
        ): QuickViewHolder {
            return QuickViewHolder(R.layout.item_speed, parent)
        }
    }


}
