/*
 * Lists the connection and setup phases the user interface can show.
 */
package online.norrano.android

enum class UIConnectionState {
    INITIALISING,
    INIT_ADS,
    DISCONNECTED,
    DISCONNECTING,
    CONNECTED,
    CONNECTING,
    NO_NETWORK
}
