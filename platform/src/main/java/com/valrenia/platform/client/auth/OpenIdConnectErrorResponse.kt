/*
 * Internal exception with no message, carrying the token endpoint's error code and optional
 * description.
 */
package com.valrenia.platform.client.auth

internal class OpenIdConnectErrorResponse(val error: String, val errorDescription: String?) : RuntimeException()
