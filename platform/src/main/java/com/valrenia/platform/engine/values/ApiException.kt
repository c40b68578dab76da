/*
 * Defines the closed set of API errors the platform engine raises, each carrying structured fields
 * and a readable message built from them. Jackson polymorphic type info lets these exceptions be
 * written as JSON and read back as the right subtype. Any Throwable can be wrapped as a
 * ServerException, whose cause chain is rebuilt as nested CauseThrowable values.
 */
package com.valrenia.platform.engine.values

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Serialization writes a logical type name with each instance, and the subtype list below is what
 * lets deserialization map that name back to a class, so a new subclass must be listed there too.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes(
    JsonSubTypes.Type(value = ApiException.NoSuchItemException::class),
    JsonSubTypes.Type(value = ApiException.AccessException::class),
    JsonSubTypes.Type(value = ApiException.InvalidCallerException::class),
    JsonSubTypes.Type(value = ApiException.SourceErrorException::class),
    JsonSubTypes.Type(value = ApiException.PlatformRuntimeException::class),
    JsonSubTypes.Type(value = ApiException.ConcurrentModificationException::class),
    JsonSubTypes.Type(value = ApiException.ServerException::class),
    JsonSubTypes.Type(value = ApiException.CauseThrowable::class),
    JsonSubTypes.Type(value = ApiException.AuthorizationException::class),
    JsonSubTypes.Type(value = ApiException.DefinitionOverwriteErrorException::class),
)
sealed class ApiException(override val message: String? = null) : RuntimeException(message) {
    data class NoSuchItemException(val idType: IdType, val id: String) : ApiException("No such $idType '$id'")

    data class AccessException(val id: String) : ApiException("'$id' is internal")

    data class InvalidCallerException(val caller: String, val parties: List<String>) :
        ApiException("'$caller' is not one of $parties")

    data class DefinitionOverwriteErrorException(val protoType: String) :
        ApiException("Attempt to overwrite existing prototype '$protoType'")

    /**
     * With two errors the message is "'2' source errors encountered:" followed by each error's
     * string on its own line.
     */
    data class SourceErrorException(val errors: List<SourceErrorDetail>) :
        ApiException(
            "'${errors.size}' source errors encountered: ${System.lineSeparator()}" +
                errors.joinToString(separator = System.lineSeparator()),
        )

    data class PlatformRuntimeException(
        val origin: Origin,
        val error: String?,
        val stackTrace: List<ClientStackTraceEntry> = emptyList(),
    ) : ApiException("Runtime error: '$error'")

    data class ServerException(val details: String?, override val cause: CauseThrowable?) :
        ApiException("Unknown exception: '$details'") {
        constructor(t: Throwable) : this(t.message, CauseThrowable(t))
    }

    data class CauseThrowable(override val message: String, override val cause: CauseThrowable?) : ApiException(message) {
        /**
         * t.toString() keeps the class name along with the message, and the cause chain is
         * converted recursively until it reaches a null cause; the original stack trace is copied
         * onto the wrapper.
         */
        constructor(t: Throwable) : this(t.toString(), t.cause?.let(::CauseThrowable)) {
            this.stackTrace = t.stackTrace
        }
    }

    data class ConcurrentModificationException(val expectedVersion: Long, val currentVersion: Long) :
        ApiException(
            "Version mismatch: expected: $expectedVersion, current: $currentVersion",
        )

    data class AuthorizationException(val details: String?) : ApiException("Authorization exception: '$details'")
}
