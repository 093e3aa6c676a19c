/*
 * Mutable holder for two timing values, both defaulting to zero.
 */
package online.norrano.android

data class AppSettings(
    var lastNewyearTime:Int = 0,
    var nextShownTime: Long = 0L
)
