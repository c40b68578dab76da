/*
 * Exception that passes its optional details and optional cause straight to AuthTokenException.
 */
package com.valrenia.platform.client.auth

public class NetworkAuthTokenException(details: String?, cause: Throwable? = null) : AuthTokenException(details, cause)
