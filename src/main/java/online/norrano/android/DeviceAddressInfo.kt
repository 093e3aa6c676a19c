/*
 * Mutable record of nine string fields describing an address and its location.
 */
package online.norrano.android

data class DeviceAddressInfo (
    var publicIPv4: String,
    var publicIPv6: String,
    var country: String,
    var countryCode: String,
    var region: String,
    var city: String,
    var isp: String,
    var timezone: String,
    var location: String
)
