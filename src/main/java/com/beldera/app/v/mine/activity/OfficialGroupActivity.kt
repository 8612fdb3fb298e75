/*
 * Screen that sets its title from a string resource and loads a single image into ivIcon from
 * AppAdConfig's config; start opens it with an intent that carries no extras.
 */
package com.beldera.app.v.mine.activity

import android.content.Context
import android.content.Intent
import com.beldera.app.AppAdConfig
import com.beldera.app.R
import com.beldera.app.base.activity.BaseTitleActivity
import com.beldera.app.databinding.ActivityOfficialGroupBinding
import com.beldera.app.utils.loadImage

class OfficialGroupActivity : BaseTitleActivity<ActivityOfficialGroupBinding>() {
    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, OfficialGroupActivity::class.java))
        }
    }

    override fun initViews() {
        setTitleVisible(resources.getString(R.string.mime_official_group))
    }

    override fun loadData() {
        // config is nullable, so game_qq_group reaches loadImage as null whenever no config has
        // been loaded yet.
        dataBinding.ivIcon.loadImage(AppAdConfig.config?.game_qq_group)
    }

    override fun initObserve() {
    }
}
