/*
 * Signals a refresh that cannot proceed; the message prefixes the given details.
 */
package com.valrenia.platform.engine.client

class ImpossibleToRefreshAuthTokenException(
    details: String,
) : AuthTokenException("Impossible to refresh token: $details")
