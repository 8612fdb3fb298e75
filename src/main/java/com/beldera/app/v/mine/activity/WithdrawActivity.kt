/*
 * Runs the withdrawal screen. Each onResume shows a loading dialog and requests both user info and
 * the withdrawal options. The options response rebuilds the grid of amounts, reveals the payment
 * methods the server offers and shows its description text. An amount tap sets selectInfo and the
 * item flags, and a method tap sets type. The withdraw button needs both before it calls
 * applyWithdraw. A success response with no body opens a dialog whose confirm button finishes the
 * screen, while an error shows a toast.
 */
package com.beldera.app.v.mine.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup

import androidx.activity.viewModels

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.beldera.app.AppAdConfig
import com.beldera.app.BaseUrls
import com.beldera.app.R
import com.beldera.app.ad.MobSdk
import com.beldera.app.base.activity.BaseActivity
import com.beldera.app.data.mine.WithdrawInfo
import com.beldera.app.databinding.ActivityWithdrawBinding
import com.beldera.app.m_vm.login.LoginViewModel
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.net.BaseResp
import com.beldera.app.net.parseData
import com.beldera.app.utils.ClickDelayUtils
import com.beldera.app.utils.GridSpacingItemDecoration
import com.beldera.app.utils.toastShort
import com.beldera.app.v.common.activity.WebActivity
import com.beldera.app.v.common.dialog.InfoDialog
import com.gyf.immersionbar.ImmersionBar

class WithdrawActivity : BaseActivity<ActivityWithdrawBinding>() {
    companion object {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, WithdrawActivity::class.java)
            context.startActivity(intent)
        }
    }

    private val loginViewModel by viewModels<LoginViewModel>()
    private val mainViewModel by viewModels<MainViewModel>()
    lateinit var adapter: MoneyAdapter
    /**
     * Payment method key sent to applyWithdraw. It stays empty until a method button is tapped,
     * and it also picks the wording of the success dialog.
     */
    var type: String = ""

    override fun initViews() {
        ImmersionBar.setTitleBarMarginTop(this, dataBinding.toolbar)
        dataBinding.publicIvBack.setOnClickListener { finish() }
        dataBinding.publicTvTitle.text = "提现"

        adapter = MoneyAdapter()
        // Clears every flag before setting the tapped one, so at most one amount is selected.
        // notifyDataSetChanged rebinds all rows because both the old and the new choice change.
        adapter.setOnItemClickListener { adapter, view, position ->
            val moneyInfo = adapter.getItem(position)
            selectInfo = moneyInfo
            adapter.items.forEach { it.isSelect = false }
            moneyInfo?.let {
                it.isSelect = true
            }
            adapter.notifyDataSetChanged()
        }
        dataBinding.recyclerView.adapter = adapter
        // Added once here rather than on each refresh, since RecyclerView stacks every decoration
        // that is added.
        dataBinding.recyclerView.addItemDecoration(
            GridSpacingItemDecoration(
                3,
                SizeUtils.dp2px(10f), false
            )
        )

    }

    override fun initObserve() {
        mainViewModel.withdrawListLiveData.observe(this) { doGetWithdrawListData(it) }
        mainViewModel.applyWithdrawLiveData.observe(this) {
            doGetApplyWithdrawData(it)
        }
        // The user info result only closes the loading dialog; its empty parse block leaves the
        // screen unchanged.
        loginViewModel.userInfoLiveData.observe(this) {
            dismissLoadingDialog()
            it.parseData { }
        }
    }

    override fun initListener() {
        super.initListener()
        ClickDelayUtils.doClickDelay(dataBinding.tvAdd) {
            WithdrawSettingActivity.start(this@WithdrawActivity)
        }

        // Each method button selects itself and deselects the other two, so the three views always
        // match the single value held in type.
        ClickDelayUtils.doClickDelay(dataBinding.tvBank) {
            type = "bank"
            dataBinding.tvBank.isSelected = true
            dataBinding.tvZfb.isSelected = false
            dataBinding.tvWx.isSelected = false
        }
        ClickDelayUtils.doClickDelay(dataBinding.tvZfb) {
            type = "alipay"
            dataBinding.tvBank.isSelected = false
            dataBinding.tvZfb.isSelected = true
            dataBinding.tvWx.isSelected = false
        }
        ClickDelayUtils.doClickDelay(dataBinding.tvWx) {
            type = "weixin"
            dataBinding.tvBank.isSelected = false
            dataBinding.tvZfb.isSelected = false
            dataBinding.tvWx.isSelected = true
        }
        // Checks the amount before the method. The loading dialog opens only when both are set and
        // is closed in doGetApplyWithdrawData.
        ClickDelayUtils.doClickDelay(dataBinding.tvWithdraw) {
            if (null == selectInfo) {
                ToastUtils.showShort("请选择提现金额")
                return@doClickDelay
            }
            if (type.isEmpty()) {
                ToastUtils.showShort("请选择提现方式")
                return@doClickDelay
            }
            showLoadingDialog()
            //发起提现申请
            mainViewModel.applyWithdraw(selectInfo?.money, type)

        }

        ClickDelayUtils.doClickDelay(dataBinding.tvRecord) {
            WebActivity.start(
                this@WithdrawActivity,
                getString(R.string.withdraw_history),
                BaseUrls.BASE_WITHDRAW_HISTORY,
            )
        }

    }

    override fun loadData() {
        super.loadData()
        // The interstitial is only loaded here and never shown in this class.
        if (AppAdConfig.isWithDrawInterstitialAdEnable) {
            MobSdk.getInstance().loadInterstitialAd(this, AppAdConfig.interstitialAdId)
        }
    }

    /**
     * Also runs on return from WithdrawSettingActivity or the history page, so the options and
     * user info are fetched again each time.
     */
    override fun onResume() {
        super.onResume()
        showLoadingDialog()
        loginViewModel.getUserInfo()
        mainViewModel.getWithdrawList()

    }

    /**
     * money is the amount string exactly as the server sends it. isSelect is mutable so the click
     * handler can flip it in place.
     */
    data class MoneyInfo(val money: String, var isSelect: Boolean)
    class MoneyAdapter : BaseQuickAdapter<MoneyInfo, QuickViewHolder>() {
        override fun onBindViewHolder(
            holder: QuickViewHolder,
            position: Int,
            item: MoneyInfo?
        ) {
            holder.setText(R.id.tv_money, "${item?.money}元")

            // A null item is drawn unselected.
            holder.setSelected(R.id.cl_root, item?.isSelect ?: false)
        }

        override fun onCreateViewHolder(
            context: Context,
            parent: ViewGroup,
            viewType: Int
        ): QuickViewHolder {
            return QuickViewHolder(R.layout.item_money, parent)
        }

    }

    private var selectInfo: MoneyInfo? = null

    private fun doGetWithdrawListData(resp: BaseResp<WithdrawInfo>) {
        dismissLoadingDialog()
        resp.parseData {
            success {

                val withDrawMoney = it.grade_list

                // Each refresh builds new MoneyInfo entries; the chosen amount stays chosen while
                // the list still offers it.
                val list = withDrawMoney.map {
                    MoneyInfo(it, it == selectInfo?.money)
                }
                // With "10" chosen and a new list of "5", "10" and "20", the new "10" entry
                // becomes selectInfo. If "10" is gone, selectInfo becomes null and the withdraw
                // button asks again.
                selectInfo = list.find { it.isSelect }
                adapter.submitList(list)


                val withdrawType = it.withdraw_type
                // Only weixin and alipay change visibility, and neither is hidden here, so a
                // method once shown stays visible across refreshes. The bank button is left as it
                // is.
                withdrawType.forEach {

                    if (it == "weixin") {
                        dataBinding.tvWx.visibility = View.VISIBLE
                    } else if (it == "alipay") {
                        dataBinding.tvZfb.visibility = View.VISIBLE
                    }
                }

                dataBinding.tvWithdrawLabel.text = it.description
            }
        }
    }

    private fun doGetApplyWithdrawData(resp: BaseResp<*>) {
        dismissLoadingDialog()
        // The empty branch, a success with no body, counts as an accepted application.
        resp.parseData {
            empty {
                //提现申请成功
                val content = if (type == "weixin") {
                    "微信提现需平台审核通过后返回app确认收款"
                } else {
                    "提现成功,审核过后将在24小时内到账"
                }
                InfoDialog(this@WithdrawActivity).setTitle(getString(R.string.app_tips_hint))
                    .setContent(
                        content
                    )
                    .setCancel(getString(R.string.button_cancel), true)
                    .setSure(getString(R.string.button_sure))
                    .setConfirmListener {
                        // Closing the screen only on confirm lets the user read the notice first.
                        finish()
                    }
                    .show()
            }
            // Shows the server's message, and the screen stays open so the user can try again.
            error { _, errorMsg ->
                toastShort(errorMsg)
            }
        }
    }
}
