/*
 * Shows the signed-in user's profile page: avatar, nickname, level, invite code, coin count,
 * wallet balance, membership name and a fixed menu of entries that open other screens. User info
 * is requested through the activity-scoped MainViewModel on every onResume. The reply arrives on
 * mineFragmentUserInfoLiveData, and updateUserInfo stores it in AppApplication.userData and fills
 * the views. Click handlers later read that stored user data, such as the avatar and invite URL,
 * so they reflect the latest successful fetch. Menu clicks are routed by comparing the clicked
 * item's text with fixed strings, not by position.
 */
package com.beldera.app.v.main.fragment

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.activityViewModels
import com.blankj.utilcode.util.SPUtils
import com.beldera.app.AppAdConfig
import com.beldera.app.AppApplication
import com.beldera.app.BaseUrls
import com.beldera.app.R
import com.beldera.app.base.fragment.BaseVMFragment
import com.beldera.app.data.user.UserData
import com.beldera.app.databinding.FragmentMineBinding
import com.beldera.app.enums.MainTab
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.net.BaseResp
import com.beldera.app.net.parseData
import com.beldera.app.utils.ClickDelayUtils.doClickDelay
import com.beldera.app.utils.WechatUtils
import com.beldera.app.utils.addShopHost
import com.beldera.app.utils.appendMultiShopToken
import com.beldera.app.utils.gone
import com.beldera.app.utils.loadAvatar
import com.beldera.app.v.common.activity.PhotoPreviewActivity
import com.beldera.app.v.common.activity.WebActivity
import com.beldera.app.v.main.activity.MainActivity
import com.beldera.app.v.main.adapter.MenuInfo
import com.beldera.app.v.main.adapter.MineMenuAdapter
import com.beldera.app.v.mine.activity.DramaHistoryActivity
import com.beldera.app.v.mine.activity.MineDetailsActivity
import com.beldera.app.v.mine.activity.OfficialGroupActivity
import com.beldera.app.v.mine.activity.SettingActivity
import com.beldera.app.v.mine.activity.VipCentreActivity
import com.beldera.app.v.mine.activity.WithdrawActivity

class MineFragment : BaseVMFragment<FragmentMineBinding, MainViewModel>() {

    /**
     * Stays null until initView creates it, so the ?. calls on it do nothing before then.
     */
    private var mineMenuAdapter: MineMenuAdapter? = null
    private var wechatUtils: WechatUtils? = null

    /**
     * Scoped to the host activity, so this fragment shares one MainViewModel instance, and its
     * user-info LiveData, with that activity.
     */
    override val viewModel: MainViewModel by activityViewModels()

    override fun initView(view: View) {
        super.initView(view)
        // Built from the hosting activity. Only the share type "2" branch uses it.
        wechatUtils = WechatUtils(requireActivity())

        mineMenuAdapter = MineMenuAdapter()
        dataBinding.recycler.adapter = mineMenuAdapter
        // Labels come from string resources. Click routing compares these labels with literal
        // strings, so a branch fires only when the resource text equals its literal.
        mineMenuAdapter?.submitList(listOf(
            MenuInfo(R.drawable.ic_mine_menu_record,getString(R.string.mine_drama_history)),
            MenuInfo(R.drawable.ic_mine_menu_collection,getString(R.string.mine_drama_favor)),
            MenuInfo(R.drawable.ic_mine_menu_team,getString(R.string.mine_team)),
            MenuInfo(R.drawable.ic_mine_menu_group_chat,getString(R.string.mine_official_group)),
            MenuInfo(R.drawable.ic_mine_menu_play_introduce,getString(R.string.mine_play_introduce)),
            MenuInfo(R.drawable.ic_mine_menu_share,getString(R.string.mine_share)),

            MenuInfo(R.drawable.ic_mine_menu_user_protocol,getString(R.string.app_user_agreement_title)),
            MenuInfo(R.drawable.ic_mine_menu_privacy_protocol,getString(R.string.app_privacy_agreement_title)),
        ))
    }

    override fun initObserve() {
        super.initObserve()

        // The fragment itself is the lifecycle owner. Every emission is passed on, and
        // updateUserInfo reacts only to a successful one.
        viewModel.mineFragmentUserInfoLiveData.observe(this) {
            updateUserInfo(it)
        }
    }

    override fun lazyLoadData() {
        // 获取广告设置 控制 vipBar 显隐
        dataBinding.clVipInfo.gone(AppAdConfig.config?.vipStatus != "1")
    }

    override fun onResume() {
        super.onResume()
        // Refetching on each resume makes values changed on screens opened from here, such as
        // withdraw or profile details, show up when the user returns.
        viewModel.getUserInfo()
    }

    override fun initListener() {

        // 预览头像
        dataBinding.ivAvatar.doClickDelay {
            // With no stored user data, the preview gets a one-item list holding an empty string,
            // shown at index 0.
            PhotoPreviewActivity.start(requireActivity(), arrayListOf(AppApplication.userData?.avatar ?: ""), 0)
        }
        // 个人中心
        dataBinding.mineTvHome.doClickDelay {
            MineDetailsActivity.start(requireActivity())
        }

        dataBinding.tvCash.doClickDelay {
            WithdrawActivity.start(requireActivity())
        }
        dataBinding.viewCoin.doClickDelay {
            // The token is read from preferences at click time, so the URL uses whatever token is
            // stored when the user taps.
            WebActivity.start(requireActivity(),"金币明细", "https://app.example/web/#/pages/detail/detail?token=${SPUtils.getInstance().getString(
                "key_token")}")
        }
        dataBinding.tvVipCharge.doClickDelay {
            startActivity(Intent(activity, VipCentreActivity::class.java))
        }

        mineMenuAdapter?.setOnItemClickListener { adapter, view, position ->
            val text = mineMenuAdapter?.getItem(position)?.text
            when {
                text == "观看记录" -> {
                    //进入观看记录
                    DramaHistoryActivity.start(requireActivity(),1)
                }
                text == "我的收藏" -> {
                    //进入我的收藏
                    DramaHistoryActivity.start(requireActivity(),2)
                }
                text == "我的团队" -> {
                    //进入我的团队
                    WebActivity.start(requireActivity(),"我的团队", BaseUrls.BASE_MY_TEAM)
                }
                text == "官方群" -> {
                    OfficialGroupActivity.start(requireActivity())
                }

                text == "玩法介绍" -> {
                    WebActivity.start(requireActivity(),"玩法介绍", "https://app.example/agreement/?key=invite_friends")
                }
                // Unlike the literal branches, this one compares with the resource itself, so it
                // matches whatever the share label resolves to.
                text == getString(R.string.mine_share) -> {
                    // Only share types "1", "2" and "3" do anything; any other value, including
                    // null, makes the share item a no-op, as does an invite URL not yet loaded.
                    val inviteUrl = AppApplication.userData?.inviteUrl
                    // The labelled return leaves only this click lambda, not initListener.
                    if (inviteUrl.isNullOrEmpty()) return@setOnItemClickListener
                    when (AppAdConfig.shareType) {
                        "1" -> {
                            // Hands the invite URL to whichever app handles a view intent for it.
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(inviteUrl)
                                )
                            )
                        }
                        "2" -> {
                            // The app name and a fixed title are sent along with the invite URL.
                            wechatUtils?.toWebShare(
                                getString(R.string.app_name),
                                "分享好友",
                                inviteUrl,
                                0
                            )
                        }
                        "3" -> {
                            WebActivity.start(
                                requireActivity(),
                                "分享好友",
                                inviteUrl
                            )
                        }
                    }
                }
                // 用户协议
                text == "用户协议" -> {
                    WebActivity.start(requireActivity(), getString(R.string.app_user_agreement_title),"https://app.example/agreement/?key=user_agreement")
                }
                // 隐私政策
                text == "隐私政策" -> {
                    WebActivity.start(requireActivity(), getString(R.string.app_privacy_agreement_title),"https://app.example/agreement/?key=privacy_agreement")
                }


                // ================ 商城=====================
                text == "奖金池" -> {
                    WebActivity.start(requireActivity(),"奖金池", "https://app.example/web/#/pages/reward/reward")
                }
                text == "地址" -> {
                       // The relative shop path is first given the shop host, then the token is
                       // appended to the resulting URL.
                       WebActivity.start(requireActivity(),"地址", "/pages/users/user_address_list/index".addShopHost().appendMultiShopToken())
                }
                text == "购物车" -> {
                    WebActivity.start(requireActivity(),"购物车", "/pages/order_addcart/order_addcart".addShopHost().appendMultiShopToken())
                }
                text == "订单" -> {
                   // This path already has a query string, so "&" is passed as the joiner, while
                   // the other shop entries use the function's default.
                   WebActivity.start(requireActivity(),"订单", "/pages/goods/order_list/index?status=0".addShopHost().appendMultiShopToken("&"))
                }
                text == "优惠券" -> {
                   WebActivity.start(requireActivity(),"优惠券", "/pages/users/user_coupon/index".addShopHost().appendMultiShopToken())
                }
                text == "退款管理" -> {
                    WebActivity.start(requireActivity(),"退款管理", "/pages/users/user_return_list/index".addShopHost().appendMultiShopToken())
                }


                else -> {}
            }
        }

        // 跳转到设置
        dataBinding.ivSetting.doClickDelay {
            // Uses a plain Intent here, while most other screens are opened through their start
            // helpers.
            startActivity(Intent(context, SettingActivity::class.java))
        }

        // 跳转做任务
        dataBinding.tvGoTask.doClickDelay {
            (activity as MainActivity).showBottomTab(MainTab.MONEY)
        }
        // The VIP bar and the charge button both lead to VipCentreActivity.
        dataBinding.clVipInfo.doClickDelay {
            VipCentreActivity.start(requireActivity())
        }
    }


    /**
     * Only a success handler is given to parseData, so other outcomes leave the views and stored
     * user data unchanged.
     */
    fun updateUserInfo(resp: BaseResp<UserData>) {

        resp.parseData {

            success {
                // 更新本地用户数据
                AppApplication.userData = it
                // 用户信息
                dataBinding.ivAvatar.loadAvatar(it.avatar)
                dataBinding.mineTvNickname.text = it.nickname
                // The level is inserted into a formatted resource string, not concatenated.
                dataBinding.mineTvLv.text = getString(R.string.mine_user_level,it.level)
                // Built as the resource label, a colon, then the invite code, e.g. label "Code"
                // and code 1234 give "Code:1234".
                dataBinding.mineTvIcode.text = getString(R.string.login_input_invite_code_label) + ":" + it.inviteCode

                // 金币
                dataBinding.tvCoinNum.text = "${it.coin}"
                // 钱包余额
                dataBinding.tvMoney.text = it.personalWithdrawPrice
                // vip
                dataBinding.tvVipType.text = it.movieLevelName


            }
        }

    }
}
