/*
 * Gives each Robolectric test a clean start. Before each test, the shared BackendStandIn server
 * gets fresh data and empty records and the three singletons lose their instances; afterwards, a
 * still running activity is destroyed. Tests call start or startDisconnected before touching
 * activity or tunnelManager, which need the controller.
 */
package online.norrano.android

import android.os.Looper
import android.widget.Spinner
import android.widget.TextView
import java.time.Duration
import online.norrano.android.backend.RokiTunnelManager
import online.norrano.android.stubs.BackendStandIn
import online.norrano.android.stubs.untilMain
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService

/** Starts MainActivity against the backend stand-in, as a fresh process would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * First use starts the server and points the app's base URL at it.
     */
    protected val backend = BackendStandIn.shared
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()
    /**
     * Makes the manager with the activity as its context if none exists yet.
     */
    protected val tunnelManager get() = RokiTunnelManager.getInstance(activity)

    @Before
    fun freshProcess() {
        backend.data = BackendStandIn.Data()
        backend.configs.clear()
        backend.logs.clear()
        backend.requests.clear()
        // The singletons outlive a test in Robolectric's sandbox; a new process starts without them.
        for (type in listOf(DeviceInfoManager::class.java, WireguardLogManager::class.java, RokiTunnelManager::class.java)) {
            // Each class listed must hold a static field named instance, which is set to null
            // here. For WireguardLogManager and RokiTunnelManager, the next getInstance then
            // builds a new instance and reads the preferences again.
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    @After
    fun destroy() {
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
    }

    protected fun start(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** Starts and waits for the device info and the 6 s after it. */
    protected fun startDisconnected() {
        start()
        awaitDeviceInfo()
    }

    protected fun awaitDeviceInfo() {
        // More than one spinner entry means the locations have arrived.
        untilMain { spinner().count > 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
    }

    protected fun spinner(): Spinner = activity.findViewById(R.id.spnCountry)

    protected fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    protected fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)

    /** Picks the spinner entry, grants the VPN permission and taps Connect. */
    protected fun tapConnect(position: Int = 0) {
        spinner().setSelection(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // A null prepare result means the VPN permission is already held, so the click goes on
        // without asking.
        ShadowVpnService.setPrepareResult(null)
        activity.findViewById<TextView>(R.id.btnWireguard).performClick()
    }

    protected fun connect(position: Int = 0) {
        tapConnect(position)
        untilMain { text(R.id.btnWireguard) == string(R.string.btnDisconnect) }
    }
}
