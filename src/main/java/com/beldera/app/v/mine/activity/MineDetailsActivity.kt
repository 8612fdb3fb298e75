/*
 * Shows the signed-in user's profile and lets them edit it. onResume asks loginViewModel for user
 * info, and the observer fills the avatar and two row lists from the result. Avatar, nickname,
 * phone and password edits all go through mainViewModel.updateUserInfo. A successful update
 * fetches user info again, so the rows redraw through the same observer. Both response handlers
 * dismiss the loading dialog, whether or not it was shown.
 */
package com.beldera.app.v.mine.activity

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import androidx.recyclerview.widget.ConcatAdapter
import com.blankj.utilcode.util.ToastUtils
import com.beldera.app.AppApplication
import com.beldera.app.R
import com.beldera.app.base.activity.BaseTitleActivity
import com.beldera.app.databinding.ActivityMineDetailsBinding
import com.beldera.app.m_vm.login.LoginViewModel
import com.beldera.app.m_vm.main.MainViewModel
import com.beldera.app.net.BaseResp
import com.beldera.app.net.HashMapNonNull
import com.beldera.app.net.parseData
import com.beldera.app.utils.ClickDelayUtils
import com.beldera.app.utils.chooseLocalPic
import com.beldera.app.utils.loadAvatar
import com.beldera.app.v.mine.adapter.MineInfo
import com.beldera.app.v.mine.adapter.MineInfoAdapter
import com.beldera.app.v.mine.dialog.BindPhoneDialog
import com.beldera.app.v.mine.dialog.UpdateNickDialog
import com.beldera.app.v.mine.dialog.UpdatePwdDialog
import com.beldera.app.data.user.UserData
import com.gyf.immersionbar.ImmersionBar

/**
 * 个人详情
 */
class MineDetailsActivity : BaseTitleActivity<ActivityMineDetailsBinding>(2) {
    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, MineDetailsActivity::class.java))
        }
    }

    /**
     * Holds the ID and nickname rows, in that order; the nickname click branch depends on this.
     */
    private lateinit var mineInfoAdapter: MineInfoAdapter
    /**
     * Holds the phone, Alipay and password rows, in that order; the settings click positions
     * depend on this.
     */
    private lateinit var mineSettingAdapter: MineInfoAdapter
    private val loginViewModel: LoginViewModel by viewModels()
    private val mainViewModel: MainViewModel by viewModels()

    override fun initTitle() {
        super.initTitle()
        ImmersionBar.setTitleBarMarginTop(this, dataBinding.includeToolbar.toolbar)
        setBackDrawable(R.drawable.ic_public_btn_black_back)
        setTitleVisible(resources.getString(R.string.mime_edit_info))
    }

    override fun initObserve() {
        loginViewModel.userInfoLiveData.observe(this) {
            doGetPersonalDetailsInfoData(it)
        }
        mainViewModel.updateUserInfoLiveData.observe(this) {
            onUpdateUserDataResponse(it)
        }
    }

    override fun initViews() {
        mineInfoAdapter = MineInfoAdapter(true)
        mineSettingAdapter = MineInfoAdapter(false)

        // The concat adapter stacks the info rows above the settings rows, and each click listener
        // gets positions within its own adapter.
        val concatAdapter = ConcatAdapter()
        concatAdapter.addAdapter(mineInfoAdapter)
        concatAdapter.addAdapter(mineSettingAdapter)

        dataBinding.recycler.adapter = concatAdapter
    }

    override fun initListener() {
        super.initListener()

        with(ClickDelayUtils) {
            dataBinding.ivAvatar.doClickDelay {
                doClickAvatar()
            }
        }
        // Only position 1, the nickname row, reacts to a click; the ID row does nothing. No
        // loading dialog is shown before this update.
        mineInfoAdapter.setOnItemClickListener { _, _, position ->
            when(position) {
                1 -> {
                    UpdateNickDialog(this).setOnClickListener {
                        mainViewModel.updateUserInfo(it)
                    }.show()
                }
            }
        }
        // Positions follow the order submitted in doGetPersonalDetailsInfoData: 0 is phone, 1 is
        // Alipay and 2 is password.
        mineSettingAdapter.setOnItemClickListener { _, _, position ->
            when(position) {
                0 -> {
                    BindPhoneDialog(this).setOnClickListener {
                        showLoadingDialog()
                        mainViewModel.updateUserInfo(newPhoneCode = it)
                    }.show()
                }
                1 -> {
                    WithdrawSettingActivity.start(this)
                }
                2 -> {
                    // Only the old and new passwords are sent; the third dialog value is ignored.
                    UpdatePwdDialog(this).setOnClickListener { old, new, _ ->
                        showLoadingDialog()
                        mainViewModel.updateUserInfo(oldPwd = old, newPwd = new)
                    }.show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Fetching again on every resume refreshes the rows after returning from
        // WithdrawSettingActivity.
        loginViewModel.getUserInfo()
    }

    private fun doClickAvatar() {
        chooseLocalPic(true, 1, true) {
            // Only the first picked path is used; an empty pick shows no loading dialog and sends
            // nothing.
            if(it.isNotEmpty()) {
                showLoadingDialog()
                mainViewModel.updateUserInfo(avatarPath = it[0])
            }
        }
    }

    private fun doGetPersonalDetailsInfoData(resp: BaseResp<UserData>) {
        // Runs before parsing, so the loading dialog closes even when the response fails.
        dismissLoadingDialog()
        parseData(resp) { success { userData ->
            AppApplication.setUserData(userData)
            dataBinding.ivAvatar.loadAvatar(userData.avatar)
            mineInfoAdapter.submitList(listOf(
                MineInfo(userData.uid.toString(), "ID"),
                MineInfo(userData.nickname, getString(R.string.mine_edit_nick))
            ))

            val phone = getString(R.string.mine_edit_bind_phone)
            val phoneNumber = desensitizePhoneNumber(userData.username)
            val bindAlipay = getString(R.string.mine_edit_bind_alipay)
            // A name of "Alice" and an account of "13812345678" give "A***e(138****5678)"; if both
            // are null, the row reads "()".
            val name = "${desensitizeUsername(userData.alipayAccountName ?: "")}(${desensitizePhoneNumber(userData.alipayAccount ?: "")})"
            val updPwd = getString(R.string.mine_edit_update_pwd)
            mineSettingAdapter.submitList(
                listOf(
                    MineInfo(phone, desc = phoneNumber, icon = R.drawable.ic_mine_bind_phone),
                    MineInfo(bindAlipay, desc = name, icon = R.drawable.ic_mine_bind_ali_pay),
                    MineInfo(updPwd, icon = R.drawable.ic_login_password)
            )
            )
        } }
    }

    private fun onUpdateUserDataResponse(resp: BaseResp<HashMapNonNull>) {
        dismissLoadingDialog()
        parseData(resp) { success {
            // Triggers the userInfoLiveData observer, which redraws all rows with the saved
            // values.
            loginViewModel.getUserInfo()
            ToastUtils.showShort(getString(R.string.toast_update_success))
        } }
    }

    /**
     * Keeps the first and last characters and masks the rest: "Alice" becomes "A***e" and "Li"
     * becomes "L*". A one-character "A" becomes "A*", because replaceRange(1, 1, "*") inserts a
     * star.
     */
    private fun desensitizeUsername(username: String): String {
        if (username.isEmpty()) {
            return ""
        }
        val length = username.length
        if (length <= 2) {
            return username.replaceRange(1, length, "*")
        }
        return username.substring(0, 1) + "*".repeat(length - 2) + username.substring(length - 1)
    }

    private fun desensitizePhoneNumber(phoneNumber: String): String {
        // The pattern is not anchored, so it masks the first run of 11 digits wherever it appears.
        // "138123456789" becomes "138****56789", while a string with fewer than 11 digits in a row
        // is returned unchanged.
        val phoneRegex = Regex("(\\d{3})\\d{4}(\\d{4})")
        return phoneNumber.replace(phoneRegex, "$1****$2")
    }

}
