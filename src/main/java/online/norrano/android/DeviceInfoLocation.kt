/*
 * Mutable record of two integer fields and a country code.
 */
package online.norrano.android

data class DeviceInfoLocation(
    var serverCount: Int,
    var serverLocation: Int,
    var countryCode: String,
)
