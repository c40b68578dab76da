/*
 * Marks token failures caused by refused connections or unknown hosts.
 */
package com.valrenia.platform.engine.client

class NetworkAuthTokenException(details: String?, cause: Throwable? = null) : AuthTokenException(details, cause)
