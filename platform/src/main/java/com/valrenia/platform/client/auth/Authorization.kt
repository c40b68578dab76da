/*
 * Holds a scheme and token, formats the header value, and flags when a refresh is due.
 */
package com.valrenia.platform.client.auth

import java.time.Duration
import java.time.Instant

data class Authorization(
    val type: String,
    val token: String,
    val refreshToken: String? = null,
    val expiresAt: Instant? = null,
) {
    val header get() = "$type $token"

    /**
     * True when there is no expiry, or when the expiry falls within the next ten seconds.
     */
    fun shouldRefresh(): Boolean = expiresAt?.isBefore(Instant.now().plus(TOKEN_EXPIRY_GRACE_DURATION)) ?: true
}

val TOKEN_EXPIRY_GRACE_DURATION: Duration = Duration.ofSeconds(10)
