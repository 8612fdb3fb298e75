/*
 * Collects a phone number and passes it to a callback set through setOnClickListener, which
 * returns the dialog for chaining. Cancel only dismisses. Confirm rejects input shorter than 11
 * characters with a toast and stays open; otherwise it calls the callback and then dismisses.
 */
package com.beldera.app.v.mine.dialog

import android.content.Context
import com.blankj.utilcode.util.ToastUtils
import com.beldera.app.R
import com.beldera.app.base.dialog.BaseDialog
import com.beldera.app.databinding.DialogBindPhoneBinding
import com.beldera.app.utils.ClickDelayUtils

/**
 * 绑定手机号对话框。
 *
 * 统一通过 `onClickListener(String phone)` 对外暴露手机号输入结果。
 * 仅做最基础的“长度≥11”格式校验；
 */
class BindPhoneDialog(context: Context) : BaseDialog<DialogBindPhoneBinding>(context) {

    /**
     * Null means confirm just dismisses.
     */
    private var onClickListener: ((String) -> Unit)? = null

    override fun initListener() {
        // 取消
        ClickDelayUtils.doClickDelay(dataBinding.tvCancel) {
            dismiss()
        }

        // 确定
        ClickDelayUtils.doClickDelay(dataBinding.tvSure) {
            val phoneStr = dataBinding.etPhone.text.toString()
            // Only length counts: "abcdefghijk" passes, while 10 digits keep the dialog open.
            if (phoneStr.length < 11) {
                ToastUtils.showShort(context.getString(R.string.toast_phone_number_format_error))
                return@doClickDelay
            }
            onClickListener?.invoke(phoneStr)
            dismiss()
        }
    }

    /**
     * 设置确认回调，入参为用户输入的手机号（未做长度判断之外的进一步校验）。
     */
    fun setOnClickListener(listener: (String) -> Unit): BindPhoneDialog {
        onClickListener = listener
        return this
    }
}
