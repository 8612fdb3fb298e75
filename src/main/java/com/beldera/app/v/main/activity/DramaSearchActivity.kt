/*
 * Runs a search screen that shows either a drama or a novel search fragment, picked by the int
 * "type" extra (1 for drama, any other value for novel) and seeded with the query from the
 * "content" extra. initViews uses the values that initExtras reads from the intent. The search
 * button and the keyboard's search action both pass non-empty text to the same fragment instance
 * and then hide the keyboard.
 */
package com.beldera.app.v.main.activity

import android.content.Context
import android.content.Intent
import android.view.inputmethod.EditorInfo
import com.blankj.utilcode.util.KeyboardUtils
import com.beldera.app.base.activity.BaseActivity
import com.beldera.app.base.fragment.BaseFragment
import com.beldera.app.databinding.ActivityDramaSearchBinding
import com.beldera.app.databinding.FragmentRefreshRecyclerBinding
import com.beldera.app.v.main.fragment.csj.DramaSearchFragment
import com.beldera.app.v.main.fragment.csj.NovelSearchFragment

class DramaSearchActivity : BaseActivity<ActivityDramaSearchBinding>() {
    companion object {
        fun start(context: Context, content: String, type: Int = 1) {
            val intent = Intent(context, DramaSearchActivity::class.java)
            intent.putExtra("content", content)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }

    private var type = 1
    private var content: String = ""

    override fun initExtras() {
        // If the extra is missing, getStringExtra gives null and toString() turns it into the text
        // "null", which then fills the edit box and the first search.
        content = intent.getStringExtra("content").toString()
        type = intent.getIntExtra("type", 1)
    }

    override fun initViews() {
        dataBinding.ivBack.setOnClickListener {
            finish()
        }
        dataBinding.etContent.setText(content)
        KeyboardUtils.showSoftInput(dataBinding.etContent)

        // The casts in both listeners depend on this same type check, so the fragment's class
        // always matches the branch that casts it.
        val fragment : BaseFragment<FragmentRefreshRecyclerBinding> = if (type == 1) {
            DramaSearchFragment.newInstance(content)
        } else {
            NovelSearchFragment.newInstance(content)
        }
        supportFragmentManager.beginTransaction().apply {
            replace(dataBinding.flContent.id, fragment)
            show(fragment)
            commit()
        }
        dataBinding.tvSearch.setOnClickListener {
            // Only this button path stores the new query in content; the editor path below uses a
            // local copy.
            content = dataBinding.etContent.text.toString()
            if (content.isNotEmpty()) {
                if (type == 1) {
                    (fragment as DramaSearchFragment).search(content)
                } else {
                    (fragment as NovelSearchFragment).search(content)
                }
                KeyboardUtils.hideSoftInput(dataBinding.etContent)
            }
        }

        dataBinding.etContent.setOnEditorActionListener { _, actionId, _ ->
            val curContent = dataBinding.etContent.text.toString()
            // Empty text or any other IME action falls through to false, so the system handles it.
            if(curContent.isNotEmpty() && actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (type == 1) {
                    (fragment as DramaSearchFragment).search(curContent)
                } else {
                    (fragment as NovelSearchFragment).search(curContent)
                }
                KeyboardUtils.hideSoftInput(dataBinding.etContent)
                // 这行代码告诉系统你已经处理了这个事件 否则可能会有输入法里面的回车键的事件
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    override fun initObserve() {
    }
}
