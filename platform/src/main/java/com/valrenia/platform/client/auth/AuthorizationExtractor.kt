/*
 * Splits a header at its first space into scheme and token, and returns null when there is no
 * space.
 */
package com.valrenia.platform.client.auth

object AuthorizationExtractor {
    operator fun invoke(header: String): Authorization? {
        return try {
            val (type, _) = header.split(" ")
            val token = header.substring(type.length + 1)
            Authorization(type, token)
        } catch (e: IndexOutOfBoundsException) {
            null
        }
    }
}
