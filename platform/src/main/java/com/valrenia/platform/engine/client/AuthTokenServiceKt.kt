package com.valrenia.platform.engine.client

import com.github.scribejava.core.model.OAuth2AccessToken
import java.time.Instant

internal fun OAuth2AccessToken.toAuthorization(): Authorization {
    val token = accessToken
    val refreshToken = refreshToken
    // Expiry counts from when the token is converted: an expiresIn of 300 gives now plus 300
    // seconds. No expiresIn leaves it null.
    val expiresAt = expiresIn?.let { Instant.now().plusSeconds(it.toLong()) }
    return BearerAuthorization(token, refreshToken, expiresAt)
}
