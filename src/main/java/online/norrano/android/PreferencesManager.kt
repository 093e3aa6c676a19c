/*
 * Saves AppSettings as JSON in a private app file and loads it back, using defaults when the file
 * is absent or cannot be read.
 */
package online.norrano.android

import android.content.Context
import com.google.gson.Gson
import java.io.File

class PreferencesManager(private val context: Context) {
    private val preferencesFile: String = "app_settings.json"
    fun saveSettings(settings: AppSettings) {
        val jsonString = Gson().toJson(settings)
        // MODE_PRIVATE overwrites any earlier file, so each save replaces all stored settings.
        context.openFileOutput(preferencesFile, Context.MODE_PRIVATE).use {
            it.write(jsonString.toByteArray())
        }
    }

    fun loadSettings(): AppSettings {
        return try {
            // Resolved under filesDir, the same directory openFileOutput writes to.
            val file = File(context.filesDir, preferencesFile)
            if (file.exists()) {
                val jsonString = file.readText()
                Gson().fromJson(jsonString, AppSettings::class.java)
            } else {
                AppSettings()
            }
        } catch (e: Exception) {
            // Unreadable or malformed settings fall back to defaults
            AppSettings()
        }
    }
}
