/*
 * Lets callers write BearerAuthorization(token) like a constructor, producing an Authorization
 * whose type is always Bearer.
 */
package com.valrenia.platform.engine.client

import java.time.Instant

object BearerAuthorization {
    operator fun invoke(
        token: String,
        refreshToken: String? = null,
        expiresAt: Instant? = null,
    ) = Authorization(
        type = "Bearer",
        token = token,
        refreshToken = refreshToken,
        expiresAt = expiresAt,
    )
}
