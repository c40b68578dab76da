package com.valrenia.platform.client.auth

import java.time.Instant

/**
 * Factory function for creating an [Authorization] with an optional refresh token.
 *
 * @param token The primary token used for authorization.
 * @param refreshToken Secondary refresh token. Defaults to null if not provided.
 * @param expiresAt Expiry time of the token. Defaults to null if not provided.
 * @return A new instance of [Authorization].
 */
object BearerAuthorization {
    /**
     * The type is always "Bearer". Omitted refreshToken and expiresAt stay null, so the result
     * carries only the bare token.
     */
    operator fun invoke(
        token: String,
        refreshToken: String? = null,
        expiresAt: Instant? = null,
    ): Authorization =
        Authorization(
            type = "Bearer",
            token = token,
            refreshToken = refreshToken,
            expiresAt = expiresAt,
        )
}
