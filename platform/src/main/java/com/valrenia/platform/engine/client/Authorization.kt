/*
 * Pairs a token with its scheme type, plus an optional refresh token and expiry time.
 */
package com.valrenia.platform.engine.client

import java.time.Instant

public data class Authorization(
    val type: String,
    val token: String,
    val refreshToken: String? = null,
    /** The exact time the token expires */
    val expiresAt: Instant? = null,
) {
    val header: String
        get() = "$type $token"

    /**
     * Null when no expiry is known; true once expiresAt has passed.
     */
    public fun isExpired(): Boolean? = expiresAt?.isBefore(Instant.now())
}
