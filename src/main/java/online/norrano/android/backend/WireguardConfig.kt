/*
 * Holds one WireGuard connection record as a single immutable value: identifiers, addresses, key
 * pair, location, config text, timestamps, traffic counters and message flags.
 */
package online.norrano.android.backend

import java.util.Date

/**
 * As a data class, equality, hashing and copy() use every constructor property, and copy() reuses
 * the same mutable Date instances.
 */
data class WireguardConfig(
    val id: String,
    val clientId: String,
    val deviceToken: String,
    val serverId: String,
    val status: Int,
    val iPv4: String,
    val vpN_IPv4: String,
    val server_IPv4: String,
    val privateKey: String,
    val publicKey: String,
    val country: String,
    val city: String,
    val isp: String,
    val config: String,
    val wireguardCountry: String,
    val wireguardCountryCode: String,
    val creationDate: Date,
    val lastRequestDate: Date,
    val expirationDate: Date,
    val sentByte: Int,
    val receivedByte: Int,
    val extendMessageSent: Boolean,
    val terminationMessageSent: Boolean,
    val userDisconnected: Boolean,
    val serverUrl: String
)
