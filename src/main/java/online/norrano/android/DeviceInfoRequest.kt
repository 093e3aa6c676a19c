/*
 * Bundles mutable device and app details into one data value with generated equality.
 */
package online.norrano.android

data class DeviceInfoRequest(
    var deviceId: String,
    var id: Int,
    var requestCode: String,
    var preferedLanguage: String,
    var platform: String,
    var model: String,
    var appVersion: String,
    var deviceToken: String
)
