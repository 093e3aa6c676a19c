/*
 * Carries ad settings, ad unit identifiers, a list of locations and address details as one mutable
 * data value.
 */
package online.norrano.android

data class DeviceInfoResponse(
        var adsProvider: Int,
        var showAds: Boolean,
        var showReward: Boolean,
        var adUnitId_BannerSmall: String,
        var adUnitId_BannerLarge: String,
        var adUnitId_Interstitial: String,
        var adUnitId_Interstitial2: String,
        var locations: List<DeviceInfoLocation>,
        var ipDetails: DeviceAddressInfo
)
