/*
 * Requires subclasses to supply a viewModel and makes initView optional by giving it an empty
 * body.
 */
package com.beldera.app.base.fragment

import android.view.View
import androidx.lifecycle.ViewModel
import androidx.viewbinding.ViewBinding

abstract class BaseVMFragment<VB : ViewBinding, VM : ViewModel> : BaseFragment<VB>() {

    abstract val viewModel: VM

    override fun initView(view: View) {}
}
