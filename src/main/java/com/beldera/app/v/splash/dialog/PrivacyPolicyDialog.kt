/*
 * Builds a consent dialog whose body text comes from string resources and contains two clickable
 * titles. One opens the user agreement and the other the privacy policy, each in WebActivity.
 * Cancel and confirm both dismiss the dialog and then report false or true to the listener passed
 * through setOnAgreeListener. The listener must be set before the buttons are tapped, or the taps
 * only close the dialog.
 */
package com.beldera.app.v.splash.dialog

import android.content.Context
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.SpanUtils
import com.beldera.app.R
import com.beldera.app.base.dialog.BaseDialog
import com.beldera.app.databinding.DialogPrivacyPolicyBinding
import com.beldera.app.utils.ClickDelayUtils
import com.beldera.app.v.common.activity.WebActivity

class PrivacyPolicyDialog(context: Context) : BaseDialog<DialogPrivacyPolicyBinding>(context) {
    interface OnAgreeListener {
        fun onAgree(isAgree: Boolean)
    }

    /**
     * This stays null until setOnAgreeListener is called, and the safe calls then skip the
     * callback.
     */
    private var onAgreeListener: OnAgreeListener? = null

    override fun initListener() {
        with(ClickDelayUtils) {
            dataBinding.tvCancel.doClickDelay {
                // The dialog is dismissed before the callback, so it is already closed if the
                // listener exits the process or starts another screen.
                dismiss()
                onAgreeListener?.onAgree(false)
            }
            dataBinding.tvConfirm.doClickDelay {
                dismiss()
                onAgreeListener?.onAgree(true)
            }
        }
    }

    override fun initData() {
        showContentPrivacyUrl()
    }

    private fun showContentPrivacyUrl() {
        // Each title is wrapped in 《》, so "X" becomes "《X》". The bare title is also passed to
        // WebActivity as its heading.
        val agreementStr = SpannableString("《" + context.getString(R.string.app_user_agreement_title) + "》")
        val agreementPolicyStr =
            SpannableString("《" + context.getString(R.string.app_privacy_agreement_title) + "》")

        val userAgreement: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebActivity.start(context, context.getString(R.string.app_user_agreement_title), "https://app.example/agreement/?key=user_agreement")
            }

            // super is not called here, so ClickableSpan's default underline and link color are
            // not applied; only the main color is set.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(context, R.color.main_color)
            }
        }
        val privacy: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebActivity.start(context, context.getString(R.string.app_privacy_agreement_title), "https://app.example/agreement/?key=privacy_agreement")
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(context, R.color.main_color)
            }
        }

        // The text is assembled as start, agreement title, middle, privacy title, end. Each
        // setClickSpan applies to the part appended just before it, and create() writes the result
        // into tvContent.
        SpanUtils.with(dataBinding.tvContent)
            .append(context.getString(R.string.app_privacy_start))
            .append(agreementStr).setClickSpan(userAgreement)
            .append(context.getString(R.string.app_privacy_middle))
            .append(agreementPolicyStr).setClickSpan(privacy)
            .append(context.getString(R.string.app_privacy_end))
            .create()
    }

    /**
     * apply returns the dialog so it can be chained with show(), and a later call replaces any
     * earlier listener.
     */
    fun setOnAgreeListener(onAgreeListener: OnAgreeListener) = apply {
        this.onAgreeListener = onAgreeListener
    }
}
