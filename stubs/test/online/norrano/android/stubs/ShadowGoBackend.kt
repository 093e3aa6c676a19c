// Stand-in for the WireGuard tunnel device: a Robolectric shadow of GoBackend, whose native part
// cannot run on the JVM (registered in robolectric.properties). It keeps each tunnel's state,
// refuses UP as the device does, and reports each change through Tunnel.onStateChange. The rest of
// the library (Tunnel, Config, VpnService.prepare) stays real.
package online.norrano.android.stubs

import android.content.Context
import android.net.VpnService
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    private lateinit var context: Context
    private val states = HashMap<String, Tunnel.State>()

    @Implementation
    protected fun __constructor__(context: Context) {
        this.context = context
    }

    @Implementation
    protected fun getState(tunnel: Tunnel): Tunnel.State {
        return synchronized(states) { states[tunnel.name] ?: Tunnel.State.DOWN }
    }

    @Implementation
    protected fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) {
            if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            // The device cannot start a VPN while Android's permission is not granted.
            if (VpnService.prepare(context) != null) throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
        }
        // State.TOGGLE is stored and reported as given here, whereas GoBackend first turns TOGGLE
        // into UP or DOWN from the tunnel's current state.
        val changed = synchronized(states) { states.put(tunnel.name, state) ?: Tunnel.State.DOWN } != state
        if (changed) tunnel.onStateChange(state)
        return state
    }
}
