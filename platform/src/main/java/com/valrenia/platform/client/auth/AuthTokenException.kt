/*
 * Base exception for token failures; its message puts a fixed prefix before the given details.
 */
package com.valrenia.platform.client.auth

open class AuthTokenException(details: String?, cause: Throwable? = null) :
    Exception("Authorization exception: $details", cause)
