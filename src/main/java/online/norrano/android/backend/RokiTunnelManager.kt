/*
 * Runs one VPN session at a time around the stored wireguardConfig. loadNewConfig fetches and
 * keeps a config for a location, parses its text, and then either hands it to bringUp or parks it
 * in waitingConfig until setRewarded(true). bringUp switches the tunnel up on the worker thread
 * and then starts the countdown on the main looper. extendConfig swaps in a config that expires
 * later, and disconnectVPN releases the config at the backend before the tunnel goes down. Every
 * request names the stored config through tunnelData, so the moment wireguardConfig is read or
 * cleared decides which config a request names.
 */
package online.norrano.android.backend

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.util.concurrent.Executors
import online.norrano.android.AppPreferences
import online.norrano.android.WireguardLogManager
import online.norrano.android.wireguard.MyTunnel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Single shared instance, obtained through getInstance. Gets configs from the backend and brings
 * the WireGuard tunnel up and down; the screen follows through local broadcasts.
 */
class RokiTunnelManager private constructor() {

    private var deviceId: String = ""
    private var deviceToken: String = ""
    private var appVersion: String = ""
    /**
     * Set by loadNewConfig and sent in every later request, extend and disconnect included.
     */
    private var serverLocation: Int = 0
    private lateinit var context: Context
    private lateinit var tunnel: MyTunnel
    private lateinit var backend: GoBackend

    /**
     * Written from Retrofit callbacks and disconnectVPN, and read by the countdown and the
     * getters; null means no session is held.
     */
    @Volatile
    private var wireguardConfig: WireguardConfig? = null

    // The tunnel comes up only while rewarded; a config parsed while not rewarded waits here.
    private var rewarded = true
    /**
     * A newer parsed config replaces a parked one; it is read and written only while holding this
     * instance's lock.
     */
    private var waitingConfig: Config? = null

    // GoBackend.setState blocks, so the tunnel is switched off the main thread, in call order.
    private val tunnelExecutor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        // A config can be extended once no more than this many minutes are left.
        private const val EXTENDABLE_MINUTES = 10L
        private const val MINUTE_MILLIS = 60_000L
        private var instance: RokiTunnelManager? = null

        fun getInstance(context: Context): RokiTunnelManager {
            return instance ?: synchronized(this) {
                instance ?: RokiTunnelManager().apply {
                    this.context = context
                    val appPreferences = AppPreferences(context)
                    deviceId = appPreferences.getDeviceId()
                    deviceToken = appPreferences.getDeviceToken()
                    tunnel = MyTunnel("vpn", context)
                    backend = GoBackend(context)
                }.also { instance = it }
            }
        }
    }

    /**
     * While the tunnel is up, sends the minutes left once a minute; once the config has expired,
     * disconnects.
     */
    private val countdown = object : Runnable {
        // Stops rescheduling itself once there is no config or the tunnel is not up, so only
        // bringUp starts it again.
        override fun run() {
            val config = wireguardConfig ?: return
            if (!vpnConnected()) return
            val minutes = minutesLeft(config)
            if (minutes <= 0L) {
                disconnectVPN()
                return
            }
            broadcast(Intent("VPN_MINUTES_UNTIL_DISCONENCT").putExtra("minutes", minutes))
            // A config swapped in by extendConfig is read on the next run.
            handler.postDelayed(this, MINUTE_MILLIS)
        }
    }

    fun setAppVersion(version: String) {
        appVersion = version
    }

    fun setRewarded(rewarded: Boolean) {
        // This is the same lock loadNewConfig takes to park a config. Setting false does not bring
        // a running tunnel down.
        synchronized(this) {
            this.rewarded = rewarded
            val config = waitingConfig
            if (rewarded && config != null) {
                waitingConfig = null
                bringUp(config)
            }
        }
    }

    fun loadNewConfig(serverLocation: Int) {
        // Stored before the request so that tunnelData sends the new location.
        this.serverLocation = serverLocation
        RetrofitClient.apiService.getWireguardConfig(tunnelData()).enqueue(object : Callback<WireguardConfig> {
            override fun onResponse(call: Call<WireguardConfig>, response: Response<WireguardConfig>) {
                val config = response.body()
                // 404 is checked first and means no server for the location; any other failure or
                // an empty body counts as a load-config issue.
                if (response.code() == 404) {
                    sendError("VPN_NOSERVERAVAILABLE_ISSUE", "No server available for location $serverLocation")
                    return
                }
                if (!response.isSuccessful || config == null) {
                    sendError("VPN_LOADCONFIG_ISSUE", "Config request failed: HTTP " + response.code())
                    return
                }
                // The config is kept and announced before parsing, so one that fails to parse is
                // still held and a later disconnectVPN can release it at the backend.
                wireguardConfig = config
                broadcast(Intent("NEW_CONFIG_BROADCAST").putExtra("connectedCountry", config.wireguardCountry))
                val parsed = try {
                    Config.parse(config.config.byteInputStream())
                } catch (e: Exception) {
                    sendError("VPN_LOADCONFIG_ISSUE", "Config could not be parsed: " + e.message)
                    return
                }
                synchronized(this@RokiTunnelManager) {
                    if (rewarded) bringUp(parsed) else waitingConfig = parsed
                }
            }

            override fun onFailure(call: Call<WireguardConfig>, t: Throwable) {
                sendError("VPN_LOADCONFIG_ISSUE", "Config request failed: " + t.message)
            }
        })
    }

    /**
     * With a config held, tells the backend, brings the tunnel down and forgets the config; with
     * none held it does nothing.
     */
    fun disconnectVPN() {
        if (wireguardConfig == null) return
        // tunnelData is built here, before wireguardConfig is cleared below, so the request still
        // names the config being released.
        RetrofitClient.apiService.disconnectWireguardConfig(tunnelData()).enqueue(object : Callback<Unit> {
            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {}

            override fun onFailure(call: Call<Unit>, t: Throwable) {
                logError("Disconnect request failed: " + t.message)
            }
        })
        wireguardConfig = null
        // A parked config is dropped too, so a later setRewarded(true) cannot bring it up.
        synchronized(this) { waitingConfig = null }
        handler.removeCallbacks(countdown)
        // Runs on the same single thread as bringUp, so the tunnel goes down only after an earlier
        // queued start has finished.
        tunnelExecutor.execute {
            try {
                backend.setState(tunnel, Tunnel.State.DOWN, null)
            } catch (e: Exception) {
                logError("Tunnel could not go down: $e")
            }
        }
    }

    fun extendConfig() {
        if (wireguardConfig == null) return
        RetrofitClient.apiService.extendWireguardConfig(tunnelData()).enqueue(object : Callback<WireguardConfig> {
            override fun onResponse(call: Call<WireguardConfig>, response: Response<WireguardConfig>) {
                val config = response.body()
                // The countdown reads the new expiry on its next run; the tunnel is not touched,
                // and a failure is only logged.
                if (response.isSuccessful && config != null) {
                    wireguardConfig = config
                    broadcast(Intent("Extend_CONFIG_BROADCAST"))
                } else {
                    logError("Extend request failed: HTTP " + response.code())
                }
            }

            override fun onFailure(call: Call<WireguardConfig>, t: Throwable) {
                logError("Extend request failed: " + t.message)
            }
        })
    }

    fun vpnConnected(): Boolean {
        return backend.getState(tunnel) == Tunnel.State.UP
    }

    fun isExtendable(): Boolean {
        val config = wireguardConfig ?: return false
        // With 10 minutes left this is true and with 11 it is false; while the tunnel is down it
        // is always false.
        return vpnConnected() && minutesLeft(config) <= EXTENDABLE_MINUTES
    }

    fun getConnectedCountryCode(): String {
        return wireguardConfig?.wireguardCountryCode?.lowercase() ?: ""
    }

    private fun bringUp(config: Config) {
        tunnelExecutor.execute {
            try {
                backend.setState(tunnel, Tunnel.State.UP, config)
                // The countdown starts only once the tunnel is up; removing it first keeps a
                // second bringUp from leaving two chains of runs.
                handler.removeCallbacks(countdown)
                handler.post(countdown)
            } catch (e: Exception) {
                // A failed start is reported with state DOWN, and the stored config is kept.
                val intent = Intent("VPN_CONNECTION_ERROR").putExtra("state", "DOWN")
                broadcast(intent.putExtra("errormessage", "Tunnel could not come up: $e"))
            }
        }
    }

    // Whole minutes, rounded up, until the config expires.
    private fun minutesLeft(config: WireguardConfig): Long {
        // Adding a minute less 1 ms rounds up. For example, 90_001 ms left gives 150_000 / 60_000
        // = 2, exactly 60_000 gives 1, and 30_000 ms past expiry gives 0.
        return Math.floorDiv(config.expirationDate.time - System.currentTimeMillis() + MINUTE_MILLIS - 1, MINUTE_MILLIS)
    }

    private fun tunnelData(): RokiTunnelData {
        // configId is empty when no config is held; requestCode and requestURL are always empty.
        return RokiTunnelData(
            serverLocation = serverLocation,
            deviceId = deviceId,
            deviceToken = deviceToken,
            configId = wireguardConfig?.id ?: "",
            requestCode = "",
            requestURL = "",
            operatingSystem = "Android",
            appVersion = appVersion
        )
    }

    private fun sendError(action: String, message: String) {
        broadcast(Intent(action).putExtra("errormessage", message))
    }

    private fun broadcast(intent: Intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    private fun logError(message: String) {
        WireguardLogManager.getInstance(context).logError(message)
    }
}
