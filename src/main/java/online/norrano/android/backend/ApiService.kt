package online.norrano.android.backend

import online.norrano.android.DeviceInfoRequest
import online.norrano.android.DeviceInfoResponse
import online.norrano.android.WireguardLog
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Интерфейс для взаимодействия с API бэкенда
 */
interface ApiService {
    
    /**
     * Получить конфигурацию WireGuard
     */
    @POST("wireguard/getwireguardconfig")
    fun getWireguardConfig(@Body rokiTunnelData: RokiTunnelData): Call<WireguardConfig>
    
    /**
     * Продлить конфигурацию WireGuard
     */
    @POST("wireguard/extendwireguardconfig")
    fun extendWireguardConfig(@Body rokiTunnelData: RokiTunnelData): Call<WireguardConfig>
    
    /**
     * Отключить конфигурацию WireGuard
     */
    @POST("wireguard/disconnectwireguardconfig")
    fun disconnectWireguardConfig(@Body rokiTunnelData: RokiTunnelData): Call<Unit>
    
    /**
     * Добавить лог операции WireGuard
     */
    @POST("wireguard/addwireguardlog")
    fun addWireguardLog(@Body wireguardLog: WireguardLog): Call<Unit>
    
    /**
     * Получить информацию о соединении (IP и геолокация)
     */
    @GET("devices/whatismyip")
    fun getDeviceInfo(): Call<ConnectionInfo>
    
    /**
     * Запросить информацию об устройстве VPN
     */
    @POST("wireguard/getvpndeviceinfo")
    fun requestDeviceInfo(@Body deviceInfoRequest: DeviceInfoRequest): Call<DeviceInfoResponse>
}
