/*
 * Builds a settings screen with four rows, whose clicks are handled by list position, plus a
 * logout button. loadData submits the rows in a fixed order, and the click listener in initViews
 * relies on that order. Row 0 requests the app config from MainViewModel, row 1 clears caches
 * after a confirmation dialog, and rows 2 and 3 open web pages. The config response comes back
 * through appConfigLiveData, which initObserve observes. checkAppVersion then closes the loading
 * dialog that the row 0 click opened and shows either an update dialog or an up-to-date toast.
 */
package com.beldera.app.v.mine.activity

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import com.blankj.utilcode.util.AppUtils
import com.beldera.app.AppApplication
import com.beldera.app.R
import com.beldera.app.base.activity.BaseTitleActivity
import com.beldera.app.data.mine.ConfigurationInfo
import com.beldera.app.databinding.ActivitySettingBinding
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.net.BaseResp
import com.beldera.app.net.parseData
import com.beldera.app.utils.ClickDelayUtils.doClickDelay
import com.beldera.app.utils.DataCleanManager
import com.beldera.app.utils.toastShort
import com.beldera.app.v.common.activity.WebActivity
import com.beldera.app.v.common.dialog.InfoDialog
import com.beldera.app.v.common.dialog.UpdateVersionDialog
import com.beldera.app.v.mine.adapter.SettingItem
import com.beldera.app.v.mine.adapter.SettingItemAdapter

class SettingActivity : BaseTitleActivity<ActivitySettingBinding>() {
    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingActivity::class.java))
        }
    }

    /**
     * Scoped to this activity; the config request from row 0 and the observation in initObserve
     * share this one instance.
     */
    private val mainViewModel by viewModels<MainViewModel>()

    private val mSettingItemAdapter = SettingItemAdapter()

    override fun initTitle() {
        super.initTitle()
        setTitleVisible(getString(R.string.setting_title_label))
        dataBinding.includeToolbar.toolbar.setBackgroundResource(R.color.white)
    }

    override fun initViews() {
        dataBinding.recycler.adapter = mSettingItemAdapter
        // Positions 0 to 3 must match the order of the items built in loadData, so reordering that
        // list changes which action each row runs.
        mSettingItemAdapter.setOnItemClickListener { adapter, view, position ->
            when (position) {
                0 -> {
                    //检查APP版本
                    showLoadingDialog()
                    // The loading dialog shown above stays open until appConfigLiveData emits and
                    // checkAppVersion dismisses it.
                    mainViewModel.getAppConfig()
                }

                1 -> {
                    InfoDialog(this@SettingActivity)
                        .setTitle(getString(R.string.app_tips_hint))
                        .setContent(getString(R.string.setting_clear_cache_label))
                        .setCancel(getString(R.string.button_cancel))
                        .setSure(getString(R.string.button_sure))
                        .setConfirmListener {
                            showLoadingDialog()
                            DataCleanManager.clearAllCache(this)
                            // The size is read again after clearing and written into this row's
                            // info, so the row shows the new total without resubmitting the whole
                            // list.
                            val totalCacheSize = DataCleanManager.getTotalCacheSize(this)
                            mSettingItemAdapter.getItem(position)?.info = totalCacheSize
                            mSettingItemAdapter.notifyItemChanged(position)
                            dismissLoadingDialog()
                        }
                        .show()
                }

                2 -> {
                    //用户协议
                    val title =
                        resources.getString(R.string.app_user_agreement_title)
                    WebActivity.start(this, title, "https://app.example/agreement/?key=user_agreement")
                }

                3 -> {
                    //隐私协议
                    val title =
                        resources.getString(R.string.app_privacy_agreement_title)
                    WebActivity.start(this, title, "https://app.example/agreement/?key=privacy_agreement")
                }
            }
        }
        dataBinding.tvLogout.doClickDelay {
            AppApplication.instance.logout()
        }
    }

    override fun loadData() {
        // Row 0 shows the installed version name prefixed with V, and row 1 shows the current
        // cache size; rows 2 and 3 carry empty info.
        val model = listOf(
            SettingItem(R.string.setting_check_updates, "V${AppUtils.getAppVersionName()}"),
            SettingItem(R.string.setting_clear_label, DataCleanManager.getTotalCacheSize(this)),
            SettingItem(R.string.app_user_agreement_title, ""),
            SettingItem(R.string.app_privacy_agreement_title, ""),
        )
        mSettingItemAdapter.submitList(model)
    }

    override fun initObserve() {
        // The observer is tied to this activity's lifecycle, so a response that arrives while the
        // activity is inactive is delivered once it becomes active again.
        mainViewModel.appConfigLiveData.observe(this) { resp ->
            checkAppVersion(resp)
        }
    }

    private fun checkAppVersion(resp: BaseResp<ConfigurationInfo>) {
        // The dialog is dismissed before parsing, so both the success path and the error path
        // leave no loading dialog open.
        dismissLoadingDialog()
        resp.parseData {
            success {
                // An update is offered only when both fields are non-empty; for example, a
                // versionName with an empty apkUrl falls through to the up-to-date toast.
                if (it.versionName.isNotEmpty() && it.apkUrl.isNotEmpty()) {
                    //发现新版本
                    toastShort(getString(R.string.toast_app_new_version))
                    //更新版本弹框
                    UpdateVersionDialog(this@SettingActivity, it.apkUrl, it.versionName).show()
                } else {
                    //已经是最新版本了
                    toastShort(resources.getString(R.string.setting_version_new))
                }
            }
            // Only the message is shown to the user; code is ignored.
            error { code, msg -> toastShort(msg) }
        }
    }
}
