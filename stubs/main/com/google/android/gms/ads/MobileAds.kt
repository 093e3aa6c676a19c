// Stand-in for the Google Mobile Ads SDK, which is not served as a usable package here: only the
// members MainActivity calls. No ad network can be reached, so a banner stays an empty View.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

object MobileAds {
    /**
     * Does nothing here, unlike the SDK, which starts initialising its ads library.
     */
    @JvmStatic
    fun initialize(context: Context) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

class LoadAdError(val message: String)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}

/** A banner that can be added to a layout; loading finds no ad network and shows nothing. */
class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String = ""

    fun loadAd(request: AdRequest) {}
}
