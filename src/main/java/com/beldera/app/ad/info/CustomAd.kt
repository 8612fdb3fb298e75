package com.beldera.app.ad.info

/**
 * Description:自定义广告
 */
abstract class CustomAd<AD>(val adInfo: AD)
