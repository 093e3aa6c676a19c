/*
 * Keeps two per-install identifiers, a device id and a device token, in the private "AppPrefs"
 * preferences. Each getter reads its key first and creates and stores a value only when the stored
 * one is missing or empty, so later calls return the same string.
 */
package online.norrano.android

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID

class AppPreferences(private val context: Context) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    /**
     * The stored value is either the system ANDROID_ID or a random UUID, and nothing records which
     * one it is.
     */
    private val KEY_GUID: String = "DEVICEID"
    private val KEY_DEVICETOKEN: String = "DEVIECTOKEN"

    fun getDeviceId(): String {
        var deviceId = sharedPreferences.getString(KEY_GUID, "")

        if (deviceId.isNullOrEmpty()) {
            // Получаем системный ANDROID_ID
            deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

            // Если системный ID пустой, генерируем новый GUID
            if (deviceId.isNullOrEmpty()) {
                // This fallback runs only when the system returns null or empty, and the UUID is
                // then saved just like ANDROID_ID.
                deviceId = generateNewGuid()
            }

            // Сохраняем ID в SharedPreferences
            sharedPreferences.edit().putString(KEY_GUID, deviceId).apply()
        }

        return deviceId
    }

    fun getDeviceToken(): String {
        var deviceToken = sharedPreferences.getString(KEY_DEVICETOKEN, "")

        // Unlike the device id, the token is always a random UUID, created once and then reused.
        if (deviceToken.isNullOrEmpty()) {
            // Генерируем новый GUID
            deviceToken = generateNewGuid()

            // Сохраняем токен в SharedPreferences
            sharedPreferences.edit().putString(KEY_DEVICETOKEN, deviceToken).apply()
        }

        return deviceToken
    }

    private fun generateNewGuid(): String {
        return UUID.randomUUID().toString()
    }
}
