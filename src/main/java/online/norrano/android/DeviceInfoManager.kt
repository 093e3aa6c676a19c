/*
 * Process-wide holder of device identity that sends it to the backend and caches the reply for ad
 * and reward decisions. getInstance creates a single instance, keeps the first context and loads
 * the id, token and model through AppPreferences. setAppVersion and setPlatform must run before
 * requestDeviceInfo, because the request copies those fields when it is built. The asynchronous
 * callback stores the reply and sends DEVICE_INFO_RECEIVED as a local broadcast, or NO_NETWORK on
 * an HTTP error or a failure. Until a reply arrives, every doShow and show query returns false.
 */
package online.norrano.android

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import online.norrano.android.backend.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceInfoManager private constructor() {

    private var deviceId: String = ""
    private var deviceToken: String = ""
    private var appVersion: String = ""
    private var platform: String = ""
    private var model: String = ""
    private lateinit var context: Context

    private var deviceInfoResponse: DeviceInfoResponse? = null

    companion object {
        /**
         * Once the instance exists, the context argument of later getInstance calls is ignored.
         */
        private var instance: DeviceInfoManager? = null

        fun getInstance(context: Context): DeviceInfoManager {
            return instance ?: synchronized(this) {
                instance ?: DeviceInfoManager().apply {
                    this.context = context  // Присваиваем контекст
                    // Context is assigned before this call, because initDeviceInfo reads the
                    // lateinit property and would throw if it were still unset.
                    initDeviceInfo()  // Инициализация данных
                }.also { instance = it }
            }
        }
    }

    fun getDeviceInfo(): DeviceInfoResponse? {
        return deviceInfoResponse
    }

    fun setAppVersion(version: String) {
        appVersion = version
    }

    fun setPlatform(platform: String) {
        this.platform = platform
    }

    fun initDeviceInfo() {

        val appPreferences = AppPreferences(context)
        deviceId = appPreferences.getDeviceId()
        deviceToken = appPreferences.getDeviceToken()
        model = Build.MODEL
    }

    fun requestDeviceInfo() {
        // The value falls in 0..999998; it is sent as id and also mixed into requestCode.
        val id = Random().nextInt(999999)
        val requestBody = DeviceInfoRequest(
            deviceId = deviceId,
            id = id,
            requestCode = "",
            preferedLanguage = Locale.getDefault().language,
            platform = platform,
            model = model,
            appVersion = appVersion,
            deviceToken = deviceToken
        )

        // Генерируем requestCode
        requestBody.requestCode = getRequestCode(deviceId, id)

        // Выполняем запрос через Retrofit
        RetrofitClient.apiService.requestDeviceInfo(requestBody).enqueue(object :
            Callback<DeviceInfoResponse> {
            override fun onResponse(call: Call<DeviceInfoResponse>, response: Response<DeviceInfoResponse>) {
                if (response.isSuccessful) {
                    // A successful response may still have a null body, which leaves the getters
                    // returning false while the success broadcast is still sent.
                    deviceInfoResponse = response.body()

                    // Оповещаем об успешном получении данных
                    val intent = Intent("DEVICE_INFO_RECEIVED")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                } else {
                    // An HTTP error keeps any earlier cached response unchanged.
                    val intent = Intent("NO_NETWORK")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }
            }

            override fun onFailure(call: Call<DeviceInfoResponse>, t: Throwable) {
                val intent = Intent("NO_NETWORK")
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
        })
    }

    fun deviceRewarded() {
        val id = Random().nextInt(999999)
        val requestBody = DeviceInfoRequest(
            deviceId = deviceId,
            id = id,
            requestCode = "",
            preferedLanguage = Locale.getDefault().language,
            platform = platform,
            model = model,
            appVersion = appVersion,
            deviceToken = deviceToken
        )

        // Генерируем requestCode
        requestBody.requestCode = getRequestCode(deviceId, id)
    }

    // Функция для генерации requestCode
    private fun getRequestCode(deviceId: String, id: Int): String{

        // The day is formatted in UTC, so requests on the same UTC day hash the same date whatever
        // the device time zone is.
        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"))
        val currentDate = Date()
        val utcDateString = dateFormat.format(currentDate)

        // The parts are joined without separators or padding: deviceId "abc" and id 42 give
        // "abc42" followed by the yyyyMMdd day.
        val requestString = "${deviceId}${id}${utcDateString}"
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(requestString.toByteArray())
        // Each of the 32 SHA-256 bytes becomes two uppercase hex digits, giving 64 characters; a
        // negative byte such as -1 prints as FF.
        val hexString = hash.joinToString("") { "%02X".format(it) }
        return hexString
    }

    fun doShowReward(): Boolean {
        return deviceInfoResponse?.showReward ?: false
    }

    fun doShowAds(): Boolean {
        return deviceInfoResponse?.showAds ?: false
    }

    fun showAdMob(): Boolean {
        // Only an adsProvider value of 1 returns true, and value 2 selects the other provider
        // below, so the two checks never both return true.
        if (this.deviceInfoResponse?.adsProvider == 1) {
            return true
        }
        return false
    }

    fun showYandex(): Boolean {
        if (this.deviceInfoResponse?.adsProvider == 2) {
            return true
        }
        return false
    }

    /**
     * Функция для получения URL API wireguard
     */
    private fun getApiUrl(): String {
        return "https://api.service.example/wireguard/"
    }
}
