/*
 * Posts one record to the backend per log call. logMessage and logError both go through postLog,
 * which fills a WireguardLog with a fresh id, the device id, the app version and the current time,
 * leaves the other fields empty and enqueues it without waiting for the answer.
 */
package online.norrano.android

import android.content.Context
import java.util.Date
import java.util.UUID
import online.norrano.android.backend.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Single shared instance, obtained through getInstance. Each log call posts a WireguardLog to the
 * backend; a failed post is not retried.
 */
class WireguardLogManager private constructor() {

    /**
     * Read once, when getInstance first makes the instance.
     */
    private var deviceId: String = ""
    /**
     * Empty until setAppVersion is called.
     */
    private var appVersion: String = ""

    companion object {
        private var instance: WireguardLogManager? = null

        fun getInstance(context: Context): WireguardLogManager {
            return instance ?: synchronized(this) {
                instance ?: WireguardLogManager().apply {
                    deviceId = AppPreferences(context).getDeviceId()
                }.also { instance = it }
            }
        }
    }

    fun setAppVersion(version: String) {
        appVersion = version
    }

    fun logMessage(message: String) {
        // Exactly one of the two message fields is filled; the other stays empty.
        postLog(message, "")
    }

    fun logError(message: String) {
        postLog("", message)
    }

    private fun postLog(logMessage: String, errorMessage: String) {
        val now = Date()
        val log = WireguardLog(
            id = UUID.randomUUID().toString(),
            publicKey = "",
            deviceId = deviceId,
            appVersion = appVersion,
            creationDate = now,
            clientCreationDate = now,
            expirationDate = now,
            wireguardConfig = "",
            iPv4 = "",
            country = "",
            city = "",
            isp = "",
            vpnipv4 = "",
            logMessage = logMessage,
            errorMessage = errorMessage,
            configId = ""
        )
        // Both callbacks are empty, so an error status or a network failure goes unnoticed.
        RetrofitClient.apiService.addWireguardLog(log).enqueue(object : Callback<Unit> {
            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {}

            override fun onFailure(call: Call<Unit>, t: Throwable) {}
        })
    }
}
