/*
 * Base for dialogs whose ViewBinding is inflated and set as content in the constructor, so
 * dataBinding can be filled before show. When the dialog is first created, normally by show,
 * onCreate applies the window size, gravity and a transparent background, then runs initListener
 * and initData in that order.
 */
package com.beldera.app.base.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import androidx.annotation.StyleRes
import androidx.viewbinding.ViewBinding
import com.beldera.app.base.activity.inflateBinding

/**
 * 布局在构造时创建（show 之前即可设置内容），initListener/initData 在第一次显示时执行。
 */
abstract class BaseDialog<VB : ViewBinding>(
    context: Context,
    private val gravity: Int = Gravity.CENTER,
    isCancelable: Boolean = true,
    private val width: Int = (context.resources.displayMetrics.widthPixels * 0.85f).toInt(),
    private val height: Int = WindowManager.LayoutParams.WRAP_CONTENT
) : Dialog(context) {

    /**
     * Declared before the init block, so it is already inflated when setContentView uses it there.
     */
    val dataBinding: VB = inflateBinding(this, LayoutInflater.from(context))

    init {
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(dataBinding.root)
        setCancelable(isCancelable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            // The default width is 85% of the screen width; for example, a 1080 px wide screen
            // gives 918 px.
            setLayout(width, height)
            setGravity(gravity)
        }
        initListener()
        initData()
    }

    abstract fun initListener()

    open fun initData() {}

    fun setWindowAnimations(@StyleRes resId: Int) {
        window?.setWindowAnimations(resId)
    }
}
