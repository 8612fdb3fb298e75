/*
 * Collects a new nickname and passes it to a callback set through setOnClickListener, which
 * returns the dialog for chaining. Cancel dismisses through a plain click listener. Confirm goes
 * through ClickDelayUtils and rejects empty text with a toast, leaving the dialog open; otherwise
 * it calls the callback and then dismisses.
 */
package com.beldera.app.v.mine.dialog

import android.content.Context
import com.blankj.utilcode.util.ToastUtils
import com.beldera.app.R
import com.beldera.app.base.dialog.BaseDialog
import com.beldera.app.databinding.DialogUpdateNicknameBinding
import com.beldera.app.utils.ClickDelayUtils

/**
 * 修改昵称对话框。
 *
 * 通过 `onClickListener(String nickname)` 对外暴露用户确认后的昵称。
 */
class UpdateNickDialog(context: Context) : BaseDialog<DialogUpdateNicknameBinding>(context) {

    private var onClickListener: ((String) -> Unit)? = null

    override fun initListener() {
        // 取消
        dataBinding.tvCancel.setOnClickListener { dismiss() }

        // 确定：简单校验非空后回调
        ClickDelayUtils.doClickDelay(dataBinding.tvSure) {
            val nickStr = dataBinding.etNickname.text.toString()
            // Whitespace-only input such as "  " is not empty and is accepted.
            if (nickStr.isEmpty()) {
                ToastUtils.showShort(context.getString(R.string.mine_edit_username))
                return@doClickDelay
            }
            onClickListener?.invoke(nickStr)
            dismiss()
        }
    }

    /**
     * 设置确认回调，入参为用户输入的新昵称。
     */
    fun setOnClickListener(listener: (String) -> Unit): UpdateNickDialog {
        onClickListener = listener
        return this
    }
}
