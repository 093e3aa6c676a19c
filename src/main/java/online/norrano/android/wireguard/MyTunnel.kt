/*
 * Wraps a named WireGuard backend tunnel and relays each state change as a local broadcast
 * carrying the state's text, so other components in the same app can react.
 */
package online.norrano.android.wireguard

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.wireguard.android.backend.Tunnel

class MyTunnel(private val name: String, context: Context) : Tunnel {
    private companion object {
        const val TAG = "MyTunnel"
    }

    override fun getName(): String {
        return name
    }

    override fun onStateChange(newState: Tunnel.State) {
        System.out.print("New tunnel state: $newState")

        // Receivers must register for this exact action string and read the new state from the
        // "state" extra.
        val intent = Intent("TUNNEL_STATE_CHANGE")
        intent.putExtra("state", newState.toString())
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    val state: Tunnel.State = Tunnel.State.DOWN

    private val context: Context = context
}
