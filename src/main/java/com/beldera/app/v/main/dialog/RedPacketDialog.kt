/*
 * Shows a full-screen red packet dialog that is set up through chainable setters, each returning
 * the dialog. The setters change the title, the main button image and its action, and the close
 * action; clicking the main or close button runs the caller's block and then dismisses.
 * initListener sizes the background to the screen width at the image's own aspect ratio and
 * reveals the close button two seconds later.
 */
package com.beldera.app.v.main.dialog

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.WindowManager
import com.blankj.utilcode.util.ThreadUtils
import com.beldera.app.R
import com.beldera.app.base.dialog.BaseDialog
import com.beldera.app.databinding.DialogRedPacketBinding
import com.beldera.app.utils.visible

class RedPacketDialog(private val activity: Activity) : BaseDialog<DialogRedPacketBinding>(
    activity,width = WindowManager.LayoutParams.MATCH_PARENT,
    height = WindowManager.LayoutParams.MATCH_PARENT
) {

    private var mAdId = ""

    fun setFeedAdId(adId: String):RedPacketDialog {
        mAdId = adId
        return this
    }

    fun setTitleSize(size: Float):RedPacketDialog {
        dataBinding.tvTitle.textSize = size
        return this
    }

    fun setTitle(title: String):RedPacketDialog {
        dataBinding.tvTitle.text = title
        return this
    }

    fun setMainBtn(isOpen: Boolean, block: (() -> Unit) = {}):RedPacketDialog {
        if (isOpen) {
            dataBinding.ivMainBtn.setImageResource(R.drawable.ic_group_packet_open)
        } else {
            dataBinding.ivMainBtn.setImageResource(R.drawable.ic_group_packet_close)
        }
        dataBinding.ivMainBtn.setOnClickListener {
            block()
            dismiss()
        }
        return this
    }

    fun setCloseListener(block: (() -> Unit)):RedPacketDialog{
        dataBinding.ivClose.setOnClickListener {
            block()
            dismiss()
        }
        return this
    }
    override fun initListener() {
        //获取红包背景图片比例
        val imgOptions = BitmapFactory.Options()
        // Decodes only the image bounds into outWidth and outHeight, without allocating the
        // bitmap.
        imgOptions.inJustDecodeBounds = true
        BitmapFactory.decodeResource(activity.resources, R.drawable.bg_group_packet_new, imgOptions)
        val metrics = activity.resources.displayMetrics
        val width = metrics.widthPixels
        // Multiplying before the integer division keeps precision. For example, a 750x1000 image
        // on a 1080px-wide screen gives 1080 * 1000 / 750 = 1440.
        val height = width * imgOptions.outHeight / imgOptions.outWidth
        dataBinding.ivBg.layoutParams.width = width
        dataBinding.ivBg.layoutParams.height = height

        //两秒后展示关闭按钮
        ThreadUtils.runOnUiThreadDelayed({
            dataBinding.ivClose.visible()
        }, 2000)

        // Keeps a close listener if one is already attached when this runs; otherwise close just
        // dismisses.
        if (!dataBinding.ivClose.hasOnClickListeners()) {
            dataBinding.ivClose.setOnClickListener {
                dismiss()
            }
        }
    }

    fun setTop(text: String):RedPacketDialog {
        return this
    }


}
