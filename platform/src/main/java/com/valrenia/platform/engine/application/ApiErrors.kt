/*
 * Turns every exception that escapes a controller into an HTTP status and an ApiModelError body,
 * and provides caller() for building the calling agent from the request's JWT. handle first drops
 * IOExceptions, then classifies the exception (or the cause of an EvaluationException) through
 * toApi. It logs according to the status, fills in a missing message and writes the body as JSON.
 */
package com.valrenia.platform.engine.application

import com.valrenia.npl.lang.CompilationException
import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.runtime.AccessRuntimeErrorException
import com.valrenia.npl.lang.runtime.AssertionFailedRuntimeErrorException
import com.valrenia.npl.lang.runtime.ConcurrentModificationRuntimeErrorException
import com.valrenia.npl.lang.runtime.EvaluationException
import com.valrenia.npl.lang.runtime.InvalidCallerRuntimeErrorException
import com.valrenia.npl.lang.runtime.InvalidPathException
import com.valrenia.npl.lang.runtime.NotFoundException
import com.valrenia.npl.lang.runtime.ProtoOverwriteErrorException
import com.valrenia.npl.lang.runtime.RuntimeErrorException
import com.valrenia.npl.lang.runtime.UnknownProtocolRuntimeErrorException
import com.valrenia.npl.lang.runtime.UnknownPrototypeRuntimeErrorException
import com.valrenia.platform.api.models.ApiAccessError
import com.valrenia.platform.api.models.ApiAuthorizationError
import com.valrenia.platform.api.models.ApiConcurrentModificationError
import com.valrenia.platform.api.models.ApiDefinitionOverwriteError
import com.valrenia.platform.api.models.ApiError
import com.valrenia.platform.api.models.ApiInvalidCallerError
import com.valrenia.platform.api.models.ApiModelError
import com.valrenia.platform.api.models.ApiNoSuchItemError
import com.valrenia.platform.api.models.ApiPlatformRuntimeError
import com.valrenia.platform.api.models.ApiServerError
import com.valrenia.platform.api.models.ApiSourceError
import com.valrenia.platform.api.models.IdType
import com.valrenia.platform.api.models.RequireOrigin
import com.valrenia.platform.api.models.SourceErrorDetail
import com.valrenia.platform.api.models.SpecifiedOrigin
import com.valrenia.platform.engine.services.multinode.InsufficientClaimsException
import com.valrenia.platform.json.mapper.Marshal
import mu.KotlinLogging
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.oauth2.jwt.Jwt
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.RestControllerAdvice

/**
 * Used only by handle, which logs server errors at error level and refused requests at debug
 * level.
 */
private val logger = KotlinLogging.logger {}

/** A missing item that the services report as null. */
class NoSuchItemException(val idType: IdType, val id: String) : RuntimeException("No such $idType '$id'")

/** The caller of an authenticated call: the bearer token's user (`preferred_username`, else `sub`) with its text claims. */
fun caller(): MultiAgent {
    /**
     * Callers must be inside a request authenticated with a bearer JWT. Any other principal type
     * makes this cast throw ClassCastException.
     */
    val jwt = SecurityContextHolder.getContext().authentication.principal as Jwt
    /**
     * Only string claims and collection claims are kept, and every other claim type is dropped.
     * For example, "groups": ["a", "b", "a"] becomes groups → {a, b}: each element goes through
     * toString and duplicates collapse in the set.
     */
    val claims =
        jwt.claims.mapNotNull { (name, value) ->
            when (value) {
                is String -> name to setOf(value)
                is Collection<*> -> name to value.map { it.toString() }.toSet()
                else -> null
            }
        }.toMap()
    /**
     * The subject is the fallback user id when the token has no preferred_username claim.
     */
    return MultiAgent(jwt.getClaimAsString("preferred_username") ?: jwt.subject, Claims(claims))
}

/** Every error reaches the client as an ApiModelError body, which the client's ClientApiExceptionConverter reads. */
@RestControllerAdvice
class ApiErrors {
    /**
     * The handler is registered for Exception, so any exception a controller throws reaches it,
     * including those from routes that produce streams or plain text.
     */
    @ExceptionHandler(Exception::class)
    fun handle(e: Exception): ResponseEntity<String>? {
        // The client went away (a stream it closed): nothing to answer.
        if (e is java.io.IOException) return null
        // An EvaluationException is classified by its cause, or by itself when it has no cause.
        // Logging and the fallback message still use the outer exception e.
        val (status, error) = toApi((e as? EvaluationException)?.cause ?: e)
        // Only 5xx answers are logged at error level with the stack trace. Every 4xx refusal is
        // logged at debug level.
        if (status.is5xxServerError) logger.error(e) { "Request failed" } else logger.debug(e) { "Request refused" }
        // A message already set by toApi is kept. Otherwise the outer exception's message is used,
        // and it may be null.
        error.message = error.message ?: e.message
        // Written here, as JSON, whatever the route produces (text/plain, text/event-stream).
        return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON).body(Marshal.asString(error, ApiModelErrorType))
    }

    /**
     * The when takes the first matching branch, so a branch placed above RuntimeErrorException
     * wins for any exception that matches both. Exceptions that match no branch get 500 with an
     * ApiServerError.
     */
    private fun toApi(e: Throwable): Pair<HttpStatus, ApiModelError> =
        when (e) {
            is NoSuchItemException -> HttpStatus.NOT_FOUND to ApiNoSuchItemError().apply { idType = e.idType; id = e.id }
            is UnknownProtocolRuntimeErrorException -> HttpStatus.NOT_FOUND to ApiNoSuchItemError().apply { idType = IdType.STATEID; id = e.protocolId.toString() }
            is NotFoundException, is InvalidPathException -> HttpStatus.NOT_FOUND to ApiError()
            is UnknownPrototypeRuntimeErrorException -> HttpStatus.NOT_FOUND to ApiNoSuchItemError().apply { idType = IdType.PROTOTYPEID; id = e.protoId.toString() }
            is AccessRuntimeErrorException -> HttpStatus.FORBIDDEN to ApiAccessError().apply { id = e.protoId.toString() }
            is InsufficientClaimsException -> HttpStatus.FORBIDDEN to ApiAuthorizationError()
            is InvalidCallerRuntimeErrorException -> HttpStatus.BAD_REQUEST to ApiInvalidCallerError().apply { caller = e.caller; parties = e.parties }
            is ProtoOverwriteErrorException -> HttpStatus.CONFLICT to ApiDefinitionOverwriteError().apply { prototype = e.protoId.toString() }
            is ConcurrentModificationRuntimeErrorException ->
                HttpStatus.CONFLICT to ApiConcurrentModificationError().apply {
                    id = e.id
                    // Only the Task subtype is reported as TASK. Every other
                    // concurrent-modification error is reported as PROTOCOL.
                    category = if (e is ConcurrentModificationRuntimeErrorException.Task) ApiConcurrentModificationError.CategoryEnum.TASK else ApiConcurrentModificationError.CategoryEnum.PROTOCOL
                }
            is CompilationException ->
                HttpStatus.BAD_REQUEST to ApiSourceError().apply { errors = e.errors.map { SourceErrorDetail().apply { code = "${it.sourceInfo.location.path}:${it.sourceInfo.line}"; description = it.description } } }
            is RuntimeErrorException ->
                HttpStatus.BAD_REQUEST to ApiPlatformRuntimeError().apply {
                    // A failed assertion reports its code, the assertion text and the require id.
                    // Any other runtime error reports only its code.
                    origin = if (e is AssertionFailedRuntimeErrorException) RequireOrigin().apply { code = e.code; message = e.assertion; id = e.requireId } else SpecifiedOrigin().apply { code = e.code }
                    error = e.description
                    // The client stack trace is always sent as an empty list.
                    clientStackTrace = emptyList()
                }
            is IllegalArgumentException, is IllegalStateException, is org.springframework.web.bind.ServletRequestBindingException,
            is org.springframework.http.converter.HttpMessageNotReadableException, is org.springframework.beans.TypeMismatchException,
            -> HttpStatus.BAD_REQUEST to ApiError()
            else -> HttpStatus.INTERNAL_SERVER_ERROR to ApiServerError()
        }

    /**
     * Passing this reference to Marshal.asString serializes the error with ApiModelError as the
     * declared type, rather than the concrete subclass chosen in toApi.
     */
    private object ApiModelErrorType : com.fasterxml.jackson.core.type.TypeReference<ApiModelError>()
}
