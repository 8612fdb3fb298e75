/*
 * A two-button confirm dialog built on BaseDialog with a data-bound layout. Callers chain the
 * setters, each of which returns the same instance, to fill in the title, content and button
 * labels and to attach callbacks. Both buttons go through ClickDelayUtils. Each tap first
 * dismisses the dialog and then calls the matching listener, if one is set, so listeners can be
 * attached at any time before a tap.
 */
package com.beldera.app.v.common.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import com.beldera.app.base.dialog.BaseDialog
import com.beldera.app.databinding.DialogInfoBinding
import com.beldera.app.utils.ClickDelayUtils

class InfoDialog(context: Context): BaseDialog<DialogInfoBinding>(context){

    private var onConfirmListener: OnConfirmListener? = null
    private var onCancelListener: OnCancelListener? = null

    override fun initListener() {
        // Dismissing before calling back means a listener that opens another dialog does so after
        // this one is gone. With no listener set, a tap only dismisses.
        ClickDelayUtils.doClickDelay(dataBinding.tvCancel) {
            dismiss()
            onCancelListener?.cancel()
        }
        ClickDelayUtils.doClickDelay(dataBinding.tvSure) {
            dismiss()
            onConfirmListener?.onClickSure()
        }
    }

    fun setTitle(title: String): InfoDialog{
        dataBinding.tvTitle.text = title
        return this
    }

    /**
     * The content gravity defaults to START, so callers only pass a Gravity value, such as CENTER,
     * to change the alignment.
     */
    fun setContent(content: String, gravity: Int = Gravity.START): InfoDialog{
        dataBinding.tvContent.text = content
        dataBinding.tvContent.gravity = gravity
        return this
    }

    fun setCancel(cancel: String, isGone: Boolean = false): InfoDialog{
        dataBinding.tvCancel.text = cancel
        // GONE rather than INVISIBLE frees the button's space, which turns the dialog into a
        // single-button prompt.
        dataBinding.tvCancel.visibility = if(isGone) View.GONE else View.VISIBLE
        return this
    }


    fun setSure(sure: String, isGone: Boolean = false): InfoDialog{
        dataBinding.tvSure.text = sure
        dataBinding.tvSure.visibility = if(isGone) View.GONE else View.VISIBLE
        return this
    }

    fun setConfirmListener(listener: OnConfirmListener): InfoDialog{
        onConfirmListener = listener
        return this
    }

    fun setCancelListener(listener: OnCancelListener): InfoDialog{
        onCancelListener = listener
        return this
    }

    fun interface OnConfirmListener{
        fun onClickSure()
    }

    fun interface OnCancelListener{
        fun cancel()
    }
}
