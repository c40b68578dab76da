package com.valrenia.platform.engine.client

/**
 * Exception thrown when an authorization-related problem occurs.
 *
 * @property message The exception message.
 * @property cause The cause of the exception, null if it is not caused by another exception.
 */
public open class AuthTokenException(
    details: String?,
    cause: Throwable? = null,
) : Exception("Authorization exception: $details", cause)
