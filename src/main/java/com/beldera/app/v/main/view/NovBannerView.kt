package com.beldera.app.v.main.view

import android.content.Context
import com.bytedance.sdk.nov.api.widget.AbsNovBannerView

/**
 * 小说阅读器底部横幅广告的容器
 */
class NovBannerView(context: Context) : AbsNovBannerView(context)
