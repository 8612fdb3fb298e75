/*
 * Base fragment that inflates a ViewBinding in onCreateView, then runs initView, initObserve and
 * initListener once the view exists. It calls lazyLoadData on the first onResume of each view.
 * onDestroyView clears the loaded flag, so a recreated view loads its data again on its next
 * resume.
 */
package com.beldera.app.base.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.beldera.app.base.activity.BaseActivity
import com.beldera.app.base.activity.inflateBinding

abstract class BaseFragment<VB : ViewBinding> : Fragment() {

    private var binding: VB? = null
    /**
     * Throws if read before onCreateView has assigned the binding.
     */
    val dataBinding: VB get() = binding!!

    //lazyLoadData 是否已执行
    private var isLoaded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = inflateBinding(this, inflater, container)
        return dataBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initObserve()
        initListener()
    }

    override fun onResume() {
        super.onResume()
        // 第一次可见时加载数据
        if (!isLoaded) {
            isLoaded = true
            lazyLoadData()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this reset, a fragment whose view is rebuilt, for example when it returns from
        // the back stack, would never call lazyLoadData again.
        isLoaded = false
    }

    /** 布局是否还在（binding 保留到 onDestroy 之后，供 onDestroy 里释放 WebView 等） */
    fun isDataBinding(): Boolean = view != null

    abstract fun initView(view: View)

    open fun initObserve() {}

    open fun initListener() {}

    open fun lazyLoadData() {}

    /** 切换到本页时加载地址 */
    open fun LoadUrlData(url: String) {}

    fun dismissLoadingDialog() {
        (activity as? BaseActivity<*>)?.dismissLoadingDialog()
    }
}
