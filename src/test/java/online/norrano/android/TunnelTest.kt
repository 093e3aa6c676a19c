/*
 * Runs the connect, extend, expiry and disconnect paths of the real RokiTunnelManager against the
 * BackendStandIn server. Robolectric's VpnService shadow decides whether the VPN permission is
 * held. Each test shapes backend.data before tapping Connect, then waits on the screen, the
 * manager, or the server's held configs and logs.
 */
package online.norrano.android

import android.content.Intent
import android.os.Looper
import java.time.Duration
import online.norrano.android.stubs.untilMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class TunnelTest : AppTestBase() {

    private fun minutesText(minutes: Long) = string(R.string.disconnectcount, minutes)

    private fun untilDisconnectedWith(error: Int) {
        untilMain { text(R.id.btnWireguard) == string(R.string.btnConnect) && text(R.id.tvError) == string(error) }
    }

    @Test
    fun connectsToPickedLocation() {
        startDisconnected()
        connect(2)
        assertEquals(string(R.string.connectionCountryText, "Netherlands"), text(R.id.tvConnection))
        assertEquals("NL", backend.configs.values.single().wireguardCountryCode)
        assertTrue(tunnelManager.vpnConnected())
    }

    @Test
    fun disconnectReleasesConfig() {
        startDisconnected()
        connect()
        activity.findViewById<android.view.View>(R.id.btnWireguard).performClick()
        assertEquals(string(R.string.btnDisconnecting), text(R.id.btnWireguard))
        untilMain { text(R.id.btnWireguard) == string(R.string.btnConnect) && backend.configs.isEmpty() }
        assertFalse(tunnelManager.vpnConnected())
        // The backend answers with an empty body; the call must not fail on it.
        repeat(20) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertFalse(backend.logs.any { it["errorMessage"].asString.startsWith("Disconnect request failed") })
    }

    @Test
    fun countdownShowsMinutesAndExtendMovesExpiration() {
        // Ten minutes left: the config can be extended.
        backend.data.configLifetimeMinutes = 10
        startDisconnected()
        connect()
        // Rounded up, a fresh ten-minute config shows 10, which is within the ten minutes that
        // allow an extension.
        assertEquals(minutesText(10), text(R.id.tvConnectionCounter))
        val extend = activity.findViewById<android.view.View>(R.id.btnExtendConnection)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(android.view.View.VISIBLE, extend.visibility)
        extend.performClick()
        untilMain {
            // Each pass moves the clock a minute so the countdown runs; the server adds the
            // lifetime again, 10 + 10 = 20.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
            text(R.id.tvConnectionCounter) == minutesText(20)
        }
        // With 20 minutes left, the extend button is hidden again.
        assertEquals(android.view.View.INVISIBLE, extend.visibility)
        assertTrue(tunnelManager.vpnConnected())
    }

    @Test
    fun expiredConfigDisconnects() {
        // The config expires as it is made, so the first countdown run finds 0 minutes and
        // disconnects.
        backend.data.configLifetimeMinutes = 0
        startDisconnected()
        tapConnect()
        untilMain { "wireguard/disconnectwireguardconfig" in backend.requests && backend.configs.isEmpty() }
        untilMain { text(R.id.btnWireguard) == string(R.string.btnConnect) }
        assertFalse(tunnelManager.vpnConnected())
    }

    @Test
    fun locationWithoutServerShowsNoServerError() {
        startDisconnected()
        // Removed after the spinner was filled, so Netherlands is still offered but the server
        // answers 404.
        backend.data.servers.removeIf { it.location == 2 }
        tapConnect(2)
        untilDisconnectedWith(R.string.error_noserveravailable)
        untilMain { backend.logs.any { it["errorMessage"].asString.startsWith("No server available") } }
    }

    @Test
    fun configThatWontParseShowsLoadConfigErrorAndIsReleased() {
        startDisconnected()
        backend.data.servers.replaceAll { it.copy(endpoint = "no-port-here") }
        tapConnect()
        untilDisconnectedWith(R.string.error_loadconfig)
        // The config was stored before parsing, so it can still be released at the server.
        untilMain { backend.configs.isEmpty() }
    }

    @Test
    fun configWaitsWhileNotRewarded() {
        startDisconnected()
        // Set before tapping, so the parsed config is parked instead of brought up.
        tunnelManager.setRewarded(false)
        tapConnect(1)
        // The country code appears once the config is stored, which comes before parking.
        untilMain { tunnelManager.getConnectedCountryCode() == "de" }
        // Leaves time for any tunnel start to show; the button must still read Connecting.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(string(R.string.btnConnecting), text(R.id.btnWireguard))
        assertFalse(tunnelManager.vpnConnected())
        tunnelManager.setRewarded(true)
        untilMain { text(R.id.btnWireguard) == string(R.string.btnDisconnect) }
    }

    @Test
    fun tunnelThatFailsShowsError100() {
        startDisconnected()
        tunnelManager.setRewarded(false)
        tapConnect()
        untilMain { tunnelManager.getConnectedCountryCode().isNotEmpty() }
        // The permission is withdrawn before the tunnel may come up.
        ShadowVpnService.setPrepareResult(Intent())
        tunnelManager.setRewarded(true)
        untilDisconnectedWith(R.string.error_100)
    }

    @Test
    fun logCallsReachBackend() {
        start()
        val log = WireguardLogManager.getInstance(activity)
        // Both records are posted asynchronously, so the check waits for the server to have them.
        log.logMessage("test message")
        log.logError("test error")
        val deviceId = AppPreferences(activity).getDeviceId()
        untilMain {
            backend.logs.any { it["logMessage"].asString == "test message" && it["deviceId"].asString == deviceId } &&
                backend.logs.any { it["errorMessage"].asString == "test error" && it["appVersion"].asString == "Android - 1.0.26" }
        }
    }
}
