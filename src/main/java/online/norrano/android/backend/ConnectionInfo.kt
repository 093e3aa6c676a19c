package online.norrano.android.backend

/**
 * Класс для хранения информации о соединении и геолокации
 */
data class ConnectionInfo(
    val publicIPv4: String,
    val publicIPv6: String,
    val country: String,
    val countryCode: String,
    val region: String,
    val city: String,
    val isp: String,
    val timezone: String,
    val location: String
)
