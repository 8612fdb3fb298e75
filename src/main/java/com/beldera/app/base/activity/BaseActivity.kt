/*
 * Builds each activity's layout by reflection from its ViewBinding type argument, then runs fixed
 * setup hooks in order. inflateBinding finds the binding class and calls its static inflate, and
 * onCreate stores the result before any hook runs, so hooks may use dataBinding. A lazily created
 * loading dialog is reused across calls and dismissed in onDestroy.
 */
package com.beldera.app.base.activity

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.beldera.app.R
import com.gyf.immersionbar.ImmersionBar
import java.lang.reflect.ParameterizedType

/**
 * 从 owner 的泛型参数里找到 ViewBinding 类，调用它的 inflate 创建布局。
 */
@Suppress("UNCHECKED_CAST")
internal fun <VB : ViewBinding> inflateBinding(owner: Any, inflater: LayoutInflater, parent: ViewGroup? = null): VB {
    // Climbs from the concrete class upwards. In class X : BaseTitleActivity<FooBinding>, the
    // first step finds FooBinding. A superclass that passes VB along as a type variable yields a
    // TypeVariable, not a Class, so the search moves up one more level.
    var c: Class<*>? = owner.javaClass
    while (c != null) {
        val type = (c.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.firstOrNull()
        if (type is Class<*> && ViewBinding::class.java.isAssignableFrom(type)) {
            // Relies on the static inflate(LayoutInflater, ViewGroup, boolean) of the binding;
            // Boolean::class.java is primitive boolean, the receiver is null because the method is
            // static, and attach is always false.
            return type.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
                .invoke(null, inflater, parent, false) as VB
        }
        c = c.superclass
    }
    // error throws IllegalStateException when no class in the hierarchy supplies a ViewBinding
    // argument.
    error("No ViewBinding type argument on ${owner.javaClass}")
}

/**
 * @param immersionBarFlag 状态栏样式，见 setBar
 */
abstract class BaseActivity<VB : ViewBinding>(private val immersionBarFlag: Int = 2) : AppCompatActivity() {

    lateinit var dataBinding: VB
        private set

    private var loadingDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before setContentView and before any hook reads dataBinding.
        dataBinding = inflateBinding(this, layoutInflater)
        setContentView(dataBinding.root)
        setBar(immersionBarFlag)
        // Extras are read before the title and views are set up, and loadData runs last, after
        // observers and listeners are in place.
        initExtras()
        initTitle()
        initViews()
        initObserve()
        initListener()
        loadData()
    }

    open fun initExtras() {}

    open fun initTitle() {}

    abstract fun initViews()

    abstract fun initObserve()

    open fun initListener() {}

    open fun loadData() {}

    /**
     * 状态栏样式：0 浅色（小说），1 黑色（视频），2 默认，3 全屏透明
     */
    fun setBar(flag: Int) {
        // reset drops any earlier ImmersionBar style on this activity first. Any flag other than
        // 0, 1 or 3, including the default 2, gives dark status-bar text with a white navigation
        // bar.
        ImmersionBar.with(this).reset().apply {
            when (flag) {
                0 -> statusBarDarkFont(true)
                1 -> statusBarDarkFont(false).navigationBarColor(R.color.black)
                3 -> transparentBar()
                else -> statusBarDarkFont(true).navigationBarColor(R.color.white)
            }
        }.init()
    }

    fun showLoadingDialog() {
        // The dialog is built once and cached; later calls reuse it and call show only when it is
        // not already showing.
        val dialog = loadingDialog ?: Dialog(this).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(ProgressBar(context))
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            loadingDialog = this
        }
        if (!dialog.isShowing) dialog.show()
    }

    fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
    }

    override fun onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog window from outliving its activity.
        dismissLoadingDialog()
        super.onDestroy()
    }
}
