/*
 * AuthTokenException subtype for errors that the auth server reports in its response.
 */
package com.valrenia.platform.client.auth

class AuthorizationFailedAuthTokenException(details: String?, cause: Throwable? = null) :
    AuthTokenException(details, cause)
