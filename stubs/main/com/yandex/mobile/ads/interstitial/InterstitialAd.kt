// Stand-in for the Yandex Mobile Ads SDK's interstitial ad: MainActivity only names the type.
package com.yandex.mobile.ads.interstitial

class InterstitialAd private constructor()
