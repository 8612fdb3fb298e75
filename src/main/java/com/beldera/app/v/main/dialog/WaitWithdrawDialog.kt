/*
 * Lists pending withdrawals and lets the user claim each one; the list must be given with setList
 * before initData binds it. Tapping an enabled confirm button stores that row's id in the shared
 * withdrawId and hands the row to the OnClickMatchListener. A later updateWithdrawStatus call sets
 * that row's status to 1 and redraws it, which turns its button off.
 */
package com.beldera.app.v.main.dialog

import android.content.Context
import android.view.ViewGroup

import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.beldera.app.R
import com.beldera.app.base.dialog.BaseDialog
import com.beldera.app.data.mine.WithdrawData
import com.beldera.app.databinding.DialogWaitWithdrawBinding
import com.beldera.app.utils.ClickDelayUtils.doClickDelay

class WaitWithdrawDialog(context: Context) : BaseDialog<DialogWaitWithdrawBinding>(context) {

    /**
     * Read once by initData; a list set after initData has run is not submitted to the adapter.
     */
    private var withdrawList: List<WithdrawData>? = null
    private var adapter: WaitWithdrawAdapter? = null
    private var onClickMatchListener: OnClickMatchListener? = null

    override fun initListener() {
        dataBinding.ivClose.doClickDelay {
            dismiss()
        }
    }

    override fun initData() {
        adapter = WaitWithdrawAdapter()
        adapter?.addOnItemChildClickListener(R.id.tv_confirm) { _, _, position ->
            withdrawId = withdrawList?.get(position)?.id
            onClickMatchListener?.onClickMatch(withdrawList?.get(position))
        }
        dataBinding.recyclerView.setAdapter(adapter)
        adapter?.submitList(withdrawList)
    }

    fun updateWithdrawStatus() {
        adapter?.items?.forEach { item ->
            if (withdrawId != null && item.id == withdrawId) {
                item.status = 1
            }
        }

        // Items were changed in place, so the adapter is told to rebind every row.
        adapter?.notifyDataSetChanged()
    }

    fun setList(list: List<WithdrawData>?): WaitWithdrawDialog {
        this.withdrawList = list
        return this
    }


    fun setOnClickMatchListener(clickMatchListener: OnClickMatchListener): WaitWithdrawDialog {
        onClickMatchListener = clickMatchListener
        return this
    }

    fun interface OnClickMatchListener {
        fun onClickMatch(data: WithdrawData?)
    }

    class WaitWithdrawAdapter : BaseQuickAdapter<WithdrawData, QuickViewHolder>() {
        override fun onBindViewHolder(
            holder: QuickViewHolder,
            position: Int,
            item: WithdrawData?
        ) {
            holder.setText(
                R.id.tv_content,
                context.getString(R.string.withdraw_coin_num, item?.coin)
            )
            // Only status 2 enables the button; a null item or any other status shows the received
            // text and disables it.
            val enabled = item != null && item.status == 2
            holder.setSelected(R.id.tv_confirm, enabled)
            holder.setEnabled(R.id.tv_confirm, enabled)
            holder.setText(
                R.id.tv_confirm,
                context.getString(if (enabled) R.string.withdraw_receive else R.string.withdraw_received)
            )
        }

        override fun onCreateViewHolder(
            context: Context,
            parent: ViewGroup,
            viewType: Int
        ): QuickViewHolder {
            return QuickViewHolder(R.layout.item_wx_withdraw, parent)
        }
    }

    companion object {
        /**
         * Holds one value shared by all instances; it outlives each dialog, and nothing here
         * clears it.
         */
        var withdrawId: Int? = null
    }
}
