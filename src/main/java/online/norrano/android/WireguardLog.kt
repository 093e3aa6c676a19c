/*
 * Holds one log record as plain data: identifiers, dates, a config string, network location fields
 * and log and error messages.
 */
package online.norrano.android

import java.util.Date

/**
 * Equality, hashCode, toString and copy come from all sixteen constructor properties; only id is
 * read-only, and every field is non-null.
 */
data class WireguardLog (
    val id: String,
    var publicKey: String,
    var deviceId: String,
    var appVersion: String,
    var creationDate: Date,
    var clientCreationDate: Date,
    var expirationDate: Date,
    var wireguardConfig: String,
    var iPv4: String,
    var country: String,
    var city: String,
    var isp: String,
    var vpnipv4: String,
    var logMessage: String,
    var errorMessage: String,
    var configId: String,

)
