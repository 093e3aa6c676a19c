/*
 * Gives network failures their own Exception type carrying only a message.
 */
package online.norrano.android

class NetworkError(message: String) : Exception(message)
