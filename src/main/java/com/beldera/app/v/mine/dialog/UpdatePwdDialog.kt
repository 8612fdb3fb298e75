/*
 * Change-password dialog. Cancel just closes it. Sure runs the checks in order and stops at the
 * first failure with a toast. Only when every check passes does it call the listener and close.
 */
package com.beldera.app.v.mine.dialog

import android.content.Context
import com.blankj.utilcode.util.ToastUtils
import com.beldera.app.R
import com.beldera.app.base.dialog.BaseDialog
import com.beldera.app.databinding.DialogUpdatePwdBinding
import com.beldera.app.utils.ClickDelayUtils

/**
 * 修改密码对话框。
 *
 * 通过 `onClickListener(old, new, confirm)` 对外暴露原密码、新密码和确认密码。
 */
class UpdatePwdDialog(context: Context) : BaseDialog<DialogUpdatePwdBinding>(context) {

    private var onClickListener: ((String, String, String) -> Unit)? = null

    override fun initListener() {
        // 取消
        dataBinding.tvCancel.setOnClickListener { dismiss() }

        // 确定：原密码必填，新密码 6~20 位，两次新密码一致
        ClickDelayUtils.doClickDelay(dataBinding.tvSure) {
            // The texts are taken exactly as typed, without trimming, so spaces count toward the
            // length and the match.
            val oldPwd = dataBinding.etOldPwd.text.toString()
            val newPwd = dataBinding.etNewPwd.text.toString()
            val confirmPwd = dataBinding.etConfirmPwd.text.toString()
            if (oldPwd.isEmpty()) {
                ToastUtils.showShort("请输入原密码")
                return@doClickDelay
            }
            // Length counts characters: 6 and 20 pass, while 5 and 21 fail.
            if (newPwd.length < 6 || newPwd.length > 20) {
                ToastUtils.showShort(context.getString(R.string.login_input_psw))
                return@doClickDelay
            }
            if (confirmPwd != newPwd) {
                ToastUtils.showShort(context.getString(R.string.toast_pwd_input_no_match))
                return@doClickDelay
            }
            // With no listener set, the dialog still closes and the input is dropped. confirmPwd
            // always equals newPwd at this point.
            onClickListener?.invoke(oldPwd, newPwd, confirmPwd)
            dismiss()
        }
    }

    /**
     * Returns the dialog so the call can be chained.
     */
    fun setOnClickListener(listener: (String, String, String) -> Unit): UpdatePwdDialog {
        onClickListener = listener
        return this
    }
}
