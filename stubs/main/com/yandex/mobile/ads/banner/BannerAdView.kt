// Stand-in for the Yandex Mobile Ads SDK's banners: only the members MainActivity calls. A banner
// is a View that can be added to a layout; loading finds no ad network and shows nothing.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.view.View
import com.yandex.mobile.ads.common.AdRequest

class BannerAdSize private constructor(val width: Int, val maxHeight: Int) {
    companion object {
        @JvmStatic
        fun inlineSize(context: Context, width: Int, maxHeight: Int) = BannerAdSize(width, maxHeight)
    }
}

class BannerAdView(context: Context) : View(context) {
    var adUnitId: String = ""
    private var adSize: BannerAdSize? = null

    fun setAdSize(size: BannerAdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {}
}
