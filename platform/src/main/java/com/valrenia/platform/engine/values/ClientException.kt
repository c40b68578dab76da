/*
 * Defines a sealed set of runtime exceptions, each a data class with a message, an optional
 * original stack trace string and fields for its own case, such as ids, a category or an error
 * list. Because the base class is sealed, a `when` over ClientException can list every subclass
 * and needs no else branch. Each subclass passes its message to the base constructor, whose init
 * block runs on every construction.
 */
package com.valrenia.platform.engine.values

import java.util.UUID

sealed class ClientException(override val message: String? = null) : RuntimeException(message) {
    /**
     * Each subclass overrides this as a constructor property that defaults to null, so a null
     * value means no trace was given.
     */
    abstract val originalStackTrace: String?

    init {
        // The local stack trace is cleared; the original one is carried in originalStackTrace.
        stackTrace = emptyArray()
    }

    /**
     * As data classes, two instances with equal constructor properties compare equal and share a
     * hash code.
     */
    data class AccessException(
        override val message: String? = null,
        override val originalStackTrace: String? = null,
        val id: String,
    ) : ClientException(message)

    data class AuthorizationException(
        override val message: String? = null,
        override val originalStackTrace: String? = null,
    ) : ClientException(message)

    data class ConcurrentModificationException(
        override val message: String? = null,
        override val originalStackTrace: String? = null,
        val category: Category,
        val id: UUID,
    ) : ClientException(message) {

        enum class Category { TASK, PROTOCOL }
    }

    data class DefinitionOverwriteErrorException(
        override val message: String? = null,
        override val originalStackTrace: String? = null,
        val prototypeId: String,
    ) : ClientException(message)

    data class InvalidCallerException(
        override val message: String? = null,
        override val originalStackTrace: String? = null,
        val caller: String,
        val parties: List<String>,
    ) : ClientException(message)

    data class NoSuchItemException(
        override val message: String? = null,
        override val originalStackTrace: String? = null,
        val idType: ClientIdType,
        val id: String,
    ) : ClientException(message)

    /**
     * Both `error` and `clientStackTrace` can be left out: `error` may be null and
     * `clientStackTrace` defaults to an empty list. This trace list is separate from
     * `originalStackTrace`.
     */
    data class PlatformRuntimeException(
        override val message: String? = null,
        override val originalStackTrace: String? = null,
        val origin: ClientOrigin,
        val error: String?,
        val clientStackTrace: List<ClientStackTraceEntry> = emptyList(),
    ) : ClientException(message)

    data class RequestException(
        override val message: String? = null,
        override val originalStackTrace: String? = null,
    ) : ClientException(message)

    data class ServerException(
        override val message: String? = null,
        override val originalStackTrace: String? = null,
    ) : ClientException(message)

    data class SourceErrorException(
        override val message: String? = null,
        override val originalStackTrace: String? = null,
        val errors: List<ClientSourceErrorDetail>,
    ) : ClientException(message)
}
