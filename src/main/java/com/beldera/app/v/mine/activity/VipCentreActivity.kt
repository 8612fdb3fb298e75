/*
 * Shows a membership purchase screen: it loads the purchasable levels and the user's profile
 * through MainViewModel, lists the levels in VipChargeAdapter and starts a WeChat or Alipay
 * payment for the chosen level. The chosen level id is kept in selectId and the payment channel in
 * payWay, and both must be set before the confirm button will create an order. The order comes
 * back on one of two LiveData streams, which pass it to the matching payment SDK. A reported
 * successful payment reloads the level list and the profile. For Alipay this comes through a
 * callback, and for WeChat through a "wxPay" event on LiveEventBus.
 */
package com.beldera.app.v.mine.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.viewModels
import androidx.core.view.isVisible

import com.blankj.utilcode.util.SpanUtils
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.beldera.app.AppAdConfig
import com.beldera.app.R
import com.beldera.app.base.activity.BaseActivity
import com.beldera.app.data.mine.Level
import com.beldera.app.data.user.UserData
import com.beldera.app.databinding.ActivityVipCenterBinding
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.net.BaseResp
import com.beldera.app.net.parseData
import com.beldera.app.utils.WechatUtils
import com.beldera.app.utils.loadAvatar
import com.beldera.app.utils.startAliPay
import com.beldera.app.utils.toastShort
import com.beldera.app.v.common.activity.WebActivity
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus

class VipCentreActivity : BaseActivity<ActivityVipCenterBinding>() {

    /**
     * Assigned in initViews and used by initListener and the level-list observer, so both must run
     * after initViews or the lateinit access throws.
     */
    lateinit var adapter: VipChargeAdapter
    private val mainViewModel by viewModels<MainViewModel>()
    /**
     * Empty until a payment icon is tapped; then "wxpay" or "alipay", passed unchanged to
     * createOrder.
     */
    private var payWay = ""
    /**
     * Null until the level list first arrives; the confirm handler sends no order while it is
     * null.
     */
    var selectId: Int? = null

    /**
     * Created in loadData; if it is still null when a WeChat order arrives, the safe call skips
     * the payment without any message.
     */
    var wechatUtils: WechatUtils? = null

    companion object {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, VipCentreActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun loadData() {
        super.loadData()
        mainViewModel.getVipLevelList()
        mainViewModel.getUserInfo()
        wechatUtils = WechatUtils(this)
    }

    override fun initObserve() {
        mainViewModel.vipLevelInfoLiveData.observe(this) { res ->
            res.parseData {
                success {
                    // A null or empty list leaves the previous selection, button text and list
                    // untouched.
                    if (it.level.isNullOrEmpty()) return@success
                    val firstLevel = it.level!![0]
                    // Discounted price applies only when first_status is 1. For example,
                    // first_price 9.9 and price 30 put 9.9 into the button text.
                    val price = if (firstLevel.first_status == 1) {
                        firstLevel.first_price
                    } else {
                        firstLevel.price
                    }
                    // Preselects the first level. The flag is set before submitList so the first
                    // card binds as selected. Every reload, including the one after a payment,
                    // moves the selection back to the first level.
                    selectId = firstLevel.id
                    firstLevel.isSelect = true
                    dataBinding.tvConfirm.text =
                        getString(R.string.mine_vip_buy, price)
                    adapter.submitList(it.level)
                }
            }
        }
        mainViewModel.userInfoLiveData.observe(this) { res ->
            updateUserInfo(res)
        }
        mainViewModel.createWxPayOrder.observe(this) { res ->
            dismissLoadingDialog()
            res.parseData {
                success {
                    wechatUtils?.toPay(
                        it.partnerid, it.prepayid, it.packageX, it.noncestr,
                        it.timestamp, it.sign
                    )
                }
            }
        }
        mainViewModel.createAliPayOrder.observe(this) { res ->
            dismissLoadingDialog()
            res.parseData {
                success {
                    // Only a "success" status triggers the refresh; any other status leaves the
                    // screen as it is.
                    startAliPay(it) { status ->
                        if (status == "success") {
                            mainViewModel.getVipLevelList()
                            mainViewModel.getUserInfo()
                        }
                    }
                }
            }
        }

        // WeChat reports its result through this bus event instead of a callback. The payload is
        // ignored, and every post refreshes both requests.
        LiveEventBus.get<Any>("wxPay").observe(this) {
            mainViewModel.getVipLevelList()
            mainViewModel.getUserInfo()
        }
    }

    override fun initViews() {
        ImmersionBar.setTitleBarMarginTop(this, dataBinding.toolbar)
        // Only channels named in the config are made visible here. Without a config, the icons
        // keep whatever visibility the layout gives them.
        AppAdConfig.config?.payType?.let {
            for (payType in it) {
                if (payType == "alipay") {
                    dataBinding.tvZfbLabel.isVisible = true
                    dataBinding.ivZfb.isVisible = true
                } else if (payType == "weixin") {
                    dataBinding.tvWechatLabel.isVisible = true
                    dataBinding.ivWechat.isVisible = true
                }
            }
        }
        // Neither icon starts selected, which matches the empty payWay.
        dataBinding.ivWechat.isSelected = false
        dataBinding.ivZfb.isSelected = false

        // 充值信息
        adapter =
            VipChargeAdapter()
        dataBinding.recycler.adapter = adapter
        showPrivacyContent(dataBinding.tvAgreement)
        val vipRewardAdapter = VipRewardAdapter()
        dataBinding.recyclerVipReward.adapter = vipRewardAdapter
        vipRewardAdapter.submitList(
            listOf(
                R.drawable.ic_vip_reward_1 to R.string.mime_vip_1,
                R.drawable.ic_vip_reward_2 to R.string.mime_vip_2,
                R.drawable.ic_vip_reward_3 to R.string.mime_vip_3,
                R.drawable.ic_vip_reward_4 to R.string.mime_vip_4,
                R.drawable.ic_vip_reward_5 to R.string.mime_vip_5,
                R.drawable.ic_vip_reward_6 to R.string.mime_vip_6
            )
        )
    }

    override fun initListener() {
        dataBinding.ivBack.setOnClickListener {
            finish()
        }
        dataBinding.ivWechat.setOnClickListener {
            // The two icons' selected states are kept mutually exclusive, mirroring the single
            // payWay value.
            dataBinding.ivWechat.isSelected = true
            dataBinding.ivZfb.isSelected = false
            payWay = "wxpay"
        }
        dataBinding.ivZfb.setOnClickListener {
            dataBinding.ivWechat.isSelected = false
            dataBinding.ivZfb.isSelected = true
            payWay = "alipay"
        }
        dataBinding.tvConfirm.setOnClickListener {
            if (payWay.isEmpty()) {
                toastShort(this, getString(R.string.toast_select_pay_type))
                return@setOnClickListener
            }
            // No order until the level list has loaded and a level is selected.
            val levelId = selectId ?: return@setOnClickListener
            showLoadingDialog()
            mainViewModel.createOrder(payWay, levelId.toString())
        }
        adapter.setOnItemClickListener { _, _, position ->
            adapter.items.withIndex().forEach {
                val index = it.index
                val level = it.value
                if (index == position) {
                    val price = if (level.first_status == 1) {
                        level.first_price
                    } else {
                        level.price
                    }
                    dataBinding.tvConfirm.text =
                        getString(R.string.mine_vip_buy, price)
                    selectId = level.id
                    level.isSelect = true
                } else {
                    level.isSelect = false
                }
            }
            // A full rebind is needed because every card's itemView.isSelected is recomputed from
            // isSelect in onBindViewHolder.
            adapter.notifyDataSetChanged()
        }
    }

    private fun updateUserInfo(resp: BaseResp<UserData>) {
        resp.parseData {
            success { userData ->
                dataBinding.ivAvatar.loadAvatar(userData.avatar)
                dataBinding.tvNickname.text = userData.nickname
                // A null or empty levelEndTime is treated as no membership. tvVipLevel is only
                // ever made visible here, never hidden again.
                if (userData.levelEndTime.isNullOrEmpty()) {
                    dataBinding.tvExpiredTime.text = getString(R.string.mine_no_vip)
                } else {
                    dataBinding.tvExpiredTime.text =
                        getString(R.string.mine_vip_expiration_date, userData.levelEndTime)
                    dataBinding.tvVipLevel.isVisible = true
                    dataBinding.tvVipLevel.text = userData.movieLevelName
                }
            }
        }
    }

    private fun showPrivacyContent(tvPrivacy: TextView) {
        // Builds the agreement sentence; only the bracketed title segment is colored and
        // clickable, and a tap opens the agreement in WebActivity.
        SpanUtils.with(tvPrivacy)
            .append("\u5f00\u901a\u4f1a\u5458\u5373\u8868\u793a\u60a8\u5df2\u9605\u8bfb\u5e76\u540c\u610f")
            .append("\u300A")
            .append("\u4F1A\u5458\u534F\u8BAE")
            .setForegroundColor(getColor(R.color.main_color))
            .setClickSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebActivity.start(
                        this@VipCentreActivity,
                        "会员协议",
                        "https://app.example/agreement/?key=vip_agreement"
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    // Does not call super, so the span's default link color and underline are not
                    // applied; the text keeps the color from setForegroundColor on a transparent
                    // background.
                    ds.bgColor = Color.TRANSPARENT
                }
            })
            .append("\u300B")
            .create()
    }

    /**
     * Binds each Level to a price card that shows either the discounted or the regular price, with
     * the regular price struck through.
     */
    class VipChargeAdapter :
        BaseQuickAdapter<Level, QuickViewHolder>() {

        override fun onBindViewHolder(
            holder: QuickViewHolder,
            position: Int,
            item: Level?
        ) {
            item?.let {
                val hasDiscount = item.first_status == 1
                holder.setText(R.id.tv_title, item.name)
                SpanUtils.with(holder.getView(R.id.tv_price))
                    .append("¥ ")
                    .setFontSize(14, true)
                    .append(
                        if (hasDiscount) item.first_price else item.price
                    )
                    .create()
                // The strike-through original price is set on every card, even when no discount
                // applies.
                holder.getView<TextView>(R.id.tv_price_original).text = "¥" + item.price
                // setFlags replaces all of the paint's flags, so only strike-through and
                // anti-aliasing remain after each bind.
                holder.getView<TextView>(R.id.tv_price_original).paint.setFlags(
                    Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
                )
                holder.itemView.isSelected = item.isSelect
                // The discount badge shows only when first_status is 1, the same condition that
                // picks first_price above.
                holder.setVisible(R.id.tv_price_discount, hasDiscount)
            }
        }

        override fun onCreateViewHolder(
            context: Context,
            parent: ViewGroup,
            viewType: Int
        ): QuickViewHolder {
            return QuickViewHolder(
                R.layout.item_vip_card_price,
                parent
            )
        }
    }

    /**
     * Each item pairs a drawable resource id (first) with a string resource id (second).
     */
    class VipRewardAdapter :
        BaseQuickAdapter<Pair<Int, Int>, QuickViewHolder>() {

        override fun onBindViewHolder(
            holder: QuickViewHolder, position: Int, item: Pair<Int, Int>?
        ) {
            // A null item leaves the recycled view with whatever it last showed.
            item ?: return
            holder.setImageResource(R.id.iv_icon, item.first)
            holder.setText(R.id.tv_hint, item.second)
        }

        override fun onCreateViewHolder(
            context: Context, parent: ViewGroup, viewType: Int
        ): QuickViewHolder {
            return QuickViewHolder(
                R.layout.item_vip_reward,
                parent
            )
        }
    }
}
