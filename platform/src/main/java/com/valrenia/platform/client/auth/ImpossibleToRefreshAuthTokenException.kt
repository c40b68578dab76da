/*
 * Exception whose message prefixes the given details with a fixed refresh-failure phrase.
 */
package com.valrenia.platform.client.auth

public class ImpossibleToRefreshAuthTokenException(details: String) :
    AuthTokenException("Impossible to refresh token: $details")
