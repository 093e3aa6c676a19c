package online.norrano.android.backend

/**
 * Модель данных для взаимодействия с бэкендом RokiTunnel
 */
data class RokiTunnelData(
    var serverLocation: Int,
    var deviceId: String,
    var deviceToken: String,
    var configId: String,
    var requestCode: String,
    var requestURL: String,
    val operatingSystem: String,
    var appVersion: String
)
