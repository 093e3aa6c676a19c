// Stand-in for the backend at the API base URL, which cannot be had here: a small working server
// on 127.0.0.1 (a free port) that serves the six ApiService endpoints from its own data. It runs
// inside the Robolectric run; `shared` starts it and points the app at it through the
// norrano.api.base.url system property. A run or a test can set its data before the app asks.
package online.norrano.android.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import online.norrano.android.DeviceAddressInfo
import online.norrano.android.DeviceInfoLocation
import online.norrano.android.DeviceInfoRequest
import online.norrano.android.DeviceInfoResponse
import online.norrano.android.backend.ConnectionInfo
import online.norrano.android.backend.RokiTunnelData
import online.norrano.android.backend.WireguardConfig

class BackendStandIn {

    data class VpnServer(
        val id: String, val location: Int, val countryCode: String, val country: String,
        val city: String, val isp: String, val endpoint: String, val keys: KeyPair = KeyPair()
    )

    class AddressRange(
        val network: String, val prefixLength: Int, val country: String, val countryCode: String,
        val region: String, val city: String, val isp: String, val timezone: String, val location: String
    ) {
        fun contains(address: InetAddress): Boolean {
            val a = address.address
            val n = InetAddress.getByName(network).address
            if (a.size != n.size) return false
            return a.indices.all { i ->
                val bits = (prefixLength - i * 8).coerceIn(0, 8)
                ((a[i].toInt() xor n[i].toInt()) and (0xff00 shr bits) and 0xff) == 0
            }
        }
    }

    /** What the server knows: its VPN servers, address ranges, the ads settings it hands out. */
    class Data {
        val servers = CopyOnWriteArrayList(listOf(
            VpnServer("de-1", 1, "DE", "Germany", "Frankfurt", "Main Hosting", "127.0.0.1:51821"),
            VpnServer("de-2", 1, "DE", "Germany", "Frankfurt", "Main Hosting", "127.0.0.1:51822"),
            VpnServer("nl-1", 2, "NL", "Netherlands", "Amsterdam", "Canal Net", "127.0.0.1:51823"),
            VpnServer("us-1", 3, "US", "United States", "New York", "Hudson Cloud", "127.0.0.1:51824"),
            VpnServer("xk-1", 4, "XK", "Kosovo", "Pristina", "Dardania Net", "127.0.0.1:51825")
        ))
        val addressRanges = CopyOnWriteArrayList(listOf(
            AddressRange("127.0.0.0", 8, "Germany", "DE", "Hesse", "Frankfurt", "Loopback", "Europe/Berlin", "50.11,8.68"),
            AddressRange("::1", 128, "Germany", "DE", "Hesse", "Frankfurt", "Loopback", "Europe/Berlin", "50.11,8.68"),
            AddressRange("192.168.0.0", 16, "Netherlands", "NL", "North Holland", "Amsterdam", "Home LAN", "Europe/Amsterdam", "52.37,4.90")
        ))
        // Only the ad fields are handed out from here; locations and ipDetails are made per request.
        var ads = DeviceInfoResponse(0, false, false, "banner-small", "banner-large", "interstitial", "interstitial-2",
            emptyList(), DeviceAddressInfo("", "", "", "", "", "", "", "", ""))
        var configLifetimeMinutes = CONFIG_LIFETIME_MINUTES
    }

    @Volatile var data = Data()
    val configs = ConcurrentHashMap<String, WireguardConfig>()
    val logs = CopyOnWriteArrayList<JsonObject>()
    val requests = CopyOnWriteArrayList<String>()
    var port = 0
        private set
    private var server: HttpServer? = null
    private val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").create()

    companion object {
        const val CONFIG_LIFETIME_MINUTES = 60L
        private const val VPN_NETWORK = "10.66.0"

        /** The one server of this run, started, with the app pointed at it. */
        val shared: BackendStandIn by lazy {
            BackendStandIn().apply {
                start()
                System.setProperty("norrano.api.base.url", "http://127.0.0.1:$port/")
            }
        }
    }

    /** Listens on 127.0.0.1, on a free port the first time and on the same port after a stop. */
    fun start() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> handle(exchange) }
            start()
        }
        port = server!!.address.port
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            val path = exchange.requestURI.path.trimStart('/')
            requests.add(path)
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val caller = exchange.remoteAddress.address
            when (path) {
                "wireguard/getvpndeviceinfo" -> deviceInfo(gson.fromJson(body, DeviceInfoRequest::class.java), caller)
                "wireguard/getwireguardconfig" -> newConfig(gson.fromJson(body, RokiTunnelData::class.java), caller)
                "wireguard/extendwireguardconfig" -> extend(gson.fromJson(body, RokiTunnelData::class.java))
                "wireguard/disconnectwireguardconfig" -> release(gson.fromJson(body, RokiTunnelData::class.java))
                "wireguard/addwireguardlog" -> {
                    logs.add(JsonParser.parseString(body).asJsonObject)
                    200 to null
                }
                "devices/whatismyip" -> 200 to whereIs(caller)
                else -> 404 to null
            }
        } catch (e: Exception) {
            500 to null
        }
        if (answer == null) {
            exchange.sendResponseHeaders(status, -1)
        } else {
            val bytes = gson.toJson(answer).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
        exchange.close()
    }

    private fun deviceInfo(request: DeviceInfoRequest, caller: InetAddress): Pair<Int, Any?> {
        // The app signs each request with SHA-256 of deviceId + id + the UTC date (yyyyMMdd).
        val date = SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val digest = MessageDigest.getInstance("SHA-256").digest("${request.deviceId}${request.id}$date".toByteArray())
        if (request.requestCode != digest.joinToString("") { "%02X".format(it) }) return 401 to null
        val data = data
        val locations = data.servers.groupBy { it.location }
            .map { (location, servers) -> DeviceInfoLocation(servers.size, location, servers[0].countryCode) }
        val info = whereIs(caller)
        val ipDetails = with(info) { DeviceAddressInfo(publicIPv4, publicIPv6, country, countryCode, region, city, isp, timezone, location) }
        return 200 to data.ads.copy(locations = locations, ipDetails = ipDetails)
    }

    private fun whereIs(address: InetAddress): ConnectionInfo {
        val range = data.addressRanges.firstOrNull { it.contains(address) }
        val ip = address.hostAddress
        return ConnectionInfo(
            if (address is Inet4Address) ip else "", if (address is Inet4Address) "" else ip,
            range?.country ?: "", range?.countryCode ?: "", range?.region ?: "", range?.city ?: "",
            range?.isp ?: "", range?.timezone ?: "", range?.location ?: ""
        )
    }

    @Synchronized
    private fun newConfig(request: RokiTunnelData, caller: InetAddress): Pair<Int, Any?> {
        val data = data
        // Location 0 takes any server.
        val server = data.servers.filter { request.serverLocation == 0 || it.location == request.serverLocation }
            .randomOrNull() ?: return 404 to null
        val used = configs.values.map { it.vpN_IPv4 }
        val vpnAddress = (2..254).map { "$VPN_NETWORK.$it" }.firstOrNull { it !in used } ?: return 503 to null
        val keys = KeyPair()
        val text = """
            [Interface]
            PrivateKey = ${keys.privateKey.toBase64()}
            Address = $vpnAddress/32
            DNS = $VPN_NETWORK.1

            [Peer]
            PublicKey = ${server.keys.publicKey.toBase64()}
            Endpoint = ${server.endpoint}
            AllowedIPs = 0.0.0.0/0
        """.trimIndent()
        val now = Date()
        val config = WireguardConfig(
            UUID.randomUUID().toString(), request.deviceId, request.deviceToken, server.id, 1,
            caller.hostAddress, vpnAddress, server.endpoint.substringBeforeLast(':'),
            keys.privateKey.toBase64(), keys.publicKey.toBase64(), server.country, server.city, server.isp,
            text, server.country, server.countryCode, now, now,
            Date(now.time + data.configLifetimeMinutes * 60_000), 0, 0, false, false, false, server.endpoint
        )
        configs[config.id] = config
        return 200 to config
    }

    @Synchronized
    private fun extend(request: RokiTunnelData): Pair<Int, Any?> {
        val config = configs[request.configId]?.takeIf { it.clientId == request.deviceId } ?: return 404 to null
        val extended = config.copy(
            lastRequestDate = Date(),
            expirationDate = Date(config.expirationDate.time + data.configLifetimeMinutes * 60_000)
        )
        configs[config.id] = extended
        return 200 to extended
    }

    /** Releases the config; its VPN address goes back to the pool. */
    @Synchronized
    private fun release(request: RokiTunnelData): Pair<Int, Any?> {
        configs.remove(request.configId)
        return 200 to null
    }
}
