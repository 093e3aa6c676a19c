/*
 * Drives MainActivity through Robolectric against the BackendStandIn server and judges each flow
 * by the views, the stored settings and what the server recorded in its requests and logs. Tests
 * that need several starts destroy the activity in between. Where a new process is meant they call
 * freshProcess, which leaves the app's stored files and preferences in place.
 */
package online.norrano.android

import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.util.concurrent.TimeUnit
import online.norrano.android.backend.RetrofitClient
import online.norrano.android.stubs.untilMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

class MainActivityTest : AppTestBase() {

    @Test
    fun startShowsInitializingVersionAndAsksForDeviceInfo() {
        start()
        val button = activity.findViewById<TextView>(R.id.btnWireguard)
        assertEquals(string(R.string.btnInitializing), button.text.toString())
        assertFalse(button.isEnabled)
        // Until device info arrives, the extend button and both panels stay invisible.
        for (id in listOf(R.id.btnExtendConnection, R.id.connectionSelection, R.id.connectionDetails)) {
            assertEquals(View.INVISIBLE, activity.findViewById<View>(id).visibility)
        }
        assertEquals("1.0.26", text(R.id.tvVersion))
        // Both the device-info request and the start-up log must reach the server.
        untilMain { "wireguard/getvpndeviceinfo" in backend.requests && backend.logs.any { it["logMessage"].asString == "App is starting up" } }
    }

    @Test
    fun deviceInfoFillsLocationsThenDisconnected() {
        startDisconnected()
        // Location 4 (XK) has no country string and is left out.
        val entries = (0 until spinner().count).map { spinner().getItemAtPosition(it).toString() }
        // Each entry has a prefix before its first space, which is dropped here; the two servers
        // of location 1 give one entry.
        assertEquals(listOf("All countries", "Germany", "Netherlands", "United States"), entries.map { it.substringAfter(' ') })
        assertEquals(string(R.string.btnConnect), text(R.id.btnWireguard))
        assertTrue(activity.findViewById<View>(R.id.btnWireguard).isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.connectionSelection).visibility)
        assertEquals(string(R.string.connectionFromText, "\uD83C\uDDE9\uD83C\uDDEA Germany"), text(R.id.tvFromLocation))
    }

    @Test
    fun noNetworkThenTapAsksAgain() {
        // finally starts it again on the same port for the rest of the test.
        backend.stop()
        try {
            start()
            untilMain { text(R.id.btnWireguard) == string(R.string.btnNoNetwork) }
            assertEquals(string(R.string.error_nonetwork), text(R.id.tvError))
        } finally {
            backend.start()
        }
        activity.findViewById<View>(R.id.btnWireguard).performClick()
        awaitDeviceInfo()
        assertEquals(string(R.string.btnConnect), text(R.id.btnWireguard))
        assertEquals("", text(R.id.tvError))
    }

    @Test
    fun connectAsksForVpnPermissionAndGoesOnWhenGranted() {
        startDisconnected()
        activity.findViewById<View>(R.id.btnWireguard).performClick()
        // No prepare result has been set yet, and the click is expected to start the permission
        // request instead of connecting.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(request)
        assertEquals(string(R.string.btnConnect), text(R.id.btnWireguard))
        ShadowVpnService.setPrepareResult(null)
        // With the permission now held, RESULT_OK lets the connection go on.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        untilMain { text(R.id.btnWireguard) == string(R.string.btnDisconnect) }
    }

    @Test
    fun promotionIsScheduledOnFirstStartAndShowsOnceDue() {
        start()
        assertNull(ShadowDialog.getLatestDialog())
        val settingsFile = File(activity.filesDir, "app_settings.json")
        fun daysAhead() = (PreferencesManager(activity).loadSettings().nextShownTime - System.currentTimeMillis()) / TimeUnit.DAYS.toMillis(1).toDouble()
        assertTrue(settingsFile.exists())
        // The first start schedules the promotion seven days ahead without showing it.
        assertEquals(7.0, daysAhead(), 0.01)
        controller.pause().stop().destroy()

        // A nextShownTime of 1 ms lies in the past, so the next start finds the promotion due.
        PreferencesManager(activity).saveSettings(AppSettings(nextShownTime = 1L))
        start()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text as Spanned
        assertEquals(string(R.string.promotionMessage), message.toString())
        val link = message.getSpans(0, message.length, ClickableSpan::class.java).single()
        assertEquals("https://www.vpnservice.example", message.substring(message.getSpanStart(link)))
        // Showing it moves the next time to between 20 and 45 days ahead, with 0.01 day of slack
        // below.
        assertTrue(daysAhead() in 19.99..45.0)
    }

    @Test
    fun deviceIdIsKeptAcrossStarts() {
        start()
        val deviceId = AppPreferences(activity).getDeviceId()
        val startLogged = { backend.logs.any { it["deviceId"].asString == deviceId && it["logMessage"].asString == "App is starting up" } }
        untilMain(startLogged)
        controller.pause().stop().destroy()
        // Only the singletons and server records are cleared; the stored device id survives, as
        // after a real restart.
        freshProcess()
        start()
        assertEquals(deviceId, AppPreferences(activity).getDeviceId())
        untilMain(startLogged)
    }

    @Test
    fun bannersFollowProviderAndShowAds() {
        val cases = listOf(
            Triple(1, false, null),
            Triple(1, true, com.google.android.gms.ads.AdView::class.java),
            Triple(2, true, com.yandex.mobile.ads.banner.BannerAdView::class.java)
        )
        // Provider 1 without ads gives empty slots, provider 1 with ads a Google AdView, and
        // provider 2 a Yandex BannerAdView.
        for ((provider, showAds, bannerType) in cases) {
            // Reset each time, since one test runs three starts.
            freshProcess()
            backend.data.ads = backend.data.ads.copy(adsProvider = provider, showAds = showAds)
            startDisconnected()
            controller.pause().resume()
            for (slot in listOf(R.id.adViewTop, R.id.adViewBottom)) {
                val banners = activity.findViewById<ViewGroup>(slot)
                // listOfNotNull(null) is an empty list, so the no-ads case demands empty slots;
                // otherwise each slot holds exactly one banner.
                assertEquals(listOfNotNull(bannerType), (0 until banners.childCount).map { banners.getChildAt(it).javaClass })
            }
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun whatIsMyIpAnswersWithCallersConnection() {
        start()
        // execute runs synchronously on the test thread. The loopback caller falls in the server's
        // first range, so its country is DE.
        val info = RetrofitClient.apiService.getDeviceInfo().execute().body()!!
        assertEquals("127.0.0.1", info.publicIPv4)
        assertEquals("DE", info.countryCode)
    }
}
