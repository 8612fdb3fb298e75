/*
 * Shows a 250dp-high dialog where the user types an invite code. The caller attaches its handler
 * through the chainable setOnConfirmClickListener, which passes on only non-empty input.
 */
package com.beldera.app.v.main.dialog

import android.content.Context

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.beldera.app.R
import com.beldera.app.base.dialog.BaseDialog
import com.beldera.app.databinding.DialogBindInviteBinding
import com.beldera.app.utils.gone

class BindInviteDialog(context: Context, private val isCancelable: Boolean = true) : BaseDialog<DialogBindInviteBinding>(
    context,isCancelable = isCancelable,
    height = SizeUtils.dp2px(250f)
) {

    override fun initListener() {
        // A non-cancelable dialog hides the close icon, so the dialog offers no close control of
        // its own.
        if (!isCancelable) {
            dataBinding.ivClose.gone()
        }
        dataBinding.ivClose.setOnClickListener {
            dismiss()
        }
    }



    fun setOnConfirmClickListener(listener: (String) -> Unit): BindInviteDialog {
        dataBinding.tvPrivacyOk.setOnClickListener {
            val inviteCode = dataBinding.etInviteCode.text.toString()
            // Empty text shows the hint toast and skips the listener. The dialog stays open either
            // way, because nothing here dismisses it on confirm.
            if (inviteCode.isEmpty()) {
                ToastUtils.showShort(context.getString(R.string.app_bind_superior_code_input_hint))
                return@setOnClickListener
            }
            listener(inviteCode)
        }
        return this
    }


}
