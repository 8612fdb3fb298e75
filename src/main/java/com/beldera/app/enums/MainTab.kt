/*
 * Names the home screen's tabs; each entry's position doubles as its page index, so reordering the
 * entries moves the pages.
 */
package com.beldera.app.enums

/**
 * 首页底部 tab；ordinal 即 ViewPager2 的页码。
 */
enum class MainTab {
    DRAMA, VIDEO, VIDEO_KS, NOVEL, MONEY, MY, SHOP, GAME, TASK
}
