/*
 * Translates API model error objects into the matching ClientException subtypes. The public from
 * function picks a branch by the error's runtime type and hands it to one of the overloaded
 * private convert functions. Each of those copies the message and stack trace and converts nested
 * model values through small helpers: id types, concurrency categories, origins, source error
 * details and stack trace entries. The object holds no state. An error type or origin with no
 * matching branch raises UnsupportedOperationException.
 */
package com.valrenia.platform.engine.values

import com.valrenia.npl.lang.GitSourceReference
import com.valrenia.npl.lang.Location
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
import com.valrenia.platform.api.models.ElementType
import com.valrenia.platform.api.models.IdType
import com.valrenia.platform.api.models.Origin
import com.valrenia.platform.api.models.RequireOrigin
import com.valrenia.platform.api.models.SourceErrorDetail
import com.valrenia.platform.api.models.SpecifiedOrigin
import com.valrenia.platform.api.models.StackTraceEntry
import com.valrenia.platform.api.models.UnknownOrigin
import com.valrenia.npl.lang.ElementType as LangElementType

object ClientApiExceptionConverter {
    fun from(ex: ApiModelError): ClientException {
        // Kotlin's when takes the first branch whose type check matches, so a broader type placed
        // earlier would catch errors meant for a narrower branch. Any ApiModelError matching none
        // of these branches throws.
        return when (ex) {
            // Important - order is relevant. ApiError must be at the bottom
            is ApiNoSuchItemError -> convert(ex)
            is ApiAccessError -> convert(ex)
            is ApiInvalidCallerError -> convert(ex)
            is ApiDefinitionOverwriteError -> convert(ex)
            is ApiSourceError -> convert(ex)
            is ApiServerError -> convert(ex)
            is ApiConcurrentModificationError -> convert(ex)
            is ApiAuthorizationError -> convert(ex)
            is ApiPlatformRuntimeError -> convert(ex)
            is ApiError -> convert(ex)
            else -> throw UnsupportedOperationException("Unknown exception: $ex")
        }
    }

    /**
     * Fallback conversion that keeps only the message and stack trace.
     */
    private fun convert(e: ApiError) = ClientException.RequestException(e.message, e.stackTrace)

    /**
     * The id type goes through idTypeFrom, and the id itself passes through unchanged.
     */
    private fun convert(e: ApiNoSuchItemError) = ClientException.NoSuchItemException(
        e.message,
        e.stackTrace,
        idTypeFrom(e.idType),
        e.id,
    )

    private fun convert(e: ApiAccessError) = ClientException.AccessException(e.message, e.stackTrace, e.id)

    private fun convert(e: ApiInvalidCallerError) = ClientException.InvalidCallerException(
        e.message,
        e.stackTrace,
        e.caller,
        e.parties,
    )

    private fun convert(e: ApiDefinitionOverwriteError) =
        ClientException.DefinitionOverwriteErrorException(e.message, e.stackTrace, e.prototype)

    /**
     * Each detail is converted separately, so an empty error list gives a SourceErrorException
     * with an empty list.
     */
    private fun convert(e: ApiSourceError) =
        ClientException.SourceErrorException(e.message, e.stackTrace, e.errors.map { sourceErrorDetailFrom(it) })

    private fun convert(e: ApiServerError) = ClientException.ServerException(e.message, e.stackTrace)

    private fun convert(e: ApiConcurrentModificationError) =
        ClientException.ConcurrentModificationException(e.message, e.stackTrace, convert(e.category), e.id)

    /**
     * This when is used as an expression, so it must cover every enum constant, and adding a
     * category without a branch stops compilation here.
     */
    private fun convert(e: ApiConcurrentModificationError.CategoryEnum) = when (e) {
        ApiConcurrentModificationError.CategoryEnum.PROTOCOL -> ClientException.ConcurrentModificationException.Category.PROTOCOL
        ApiConcurrentModificationError.CategoryEnum.TASK -> ClientException.ConcurrentModificationException.Category.TASK
    }

    private fun convert(e: ApiAuthorizationError) = ClientException.AuthorizationException(e.message, e.stackTrace)

    /**
     * The origin is converted by originFrom and may throw for an unknown kind. The client stack
     * trace is mapped entry by entry, and the error value is copied as is.
     */
    private fun convert(e: ApiPlatformRuntimeError) = ClientException.PlatformRuntimeException(
        e.message,
        e.stackTrace,
        originFrom(e.origin),
        e.error,
        e.clientStackTrace.map(::clientStackTraceEntryFrom),
    )

    /**
     * Public, so it can be called without an exception. It rebuilds the Location: a null sourceRef
     * stays null, and otherwise its path and commit become a GitSourceReference.
     */
    fun clientStackTraceEntryFrom(cst: StackTraceEntry) = ClientStackTraceEntry(
        cst.name,
        elementTypeFrom(cst.elementType),
        cst.protocolId,
        Location(
            cst.location.file,
            cst.location.line,
            cst.location.sourceRef?.let { GitSourceReference(it.path, it.commit) },
        ),
    )

    /**
     * Must cover every model ElementType, so a new constant without a branch fails compilation.
     */
    private fun elementTypeFrom(e: ElementType) = when (e) {
        ElementType.CONSTRUCTOR -> LangElementType.Constructor
        ElementType.BUILTIN -> LangElementType.Builtin
        ElementType.NONE -> LangElementType.None
        ElementType.FUNCTION -> LangElementType.Function
        ElementType.ACTION -> LangElementType.Action
    }

    /**
     * Only the three origin kinds below are handled, and any other Origin subtype throws
     * UnsupportedOperationException.
     */
    private fun originFrom(o: Origin): ClientOrigin {
        return when (o) {
            is RequireOrigin -> ClientRequireOrigin(o.code, o.message, o.id)
            is SpecifiedOrigin -> ClientSpecifiedOrigin(o.code)
            is UnknownOrigin -> ClientUnknownOrigin()
            else -> throw UnsupportedOperationException("Unknown Origin: $o")
        }
    }

    private fun sourceErrorDetailFrom(sd: SourceErrorDetail): ClientSourceErrorDetail {
        return ClientSourceErrorDetail(
            code = sd.code,
            description = sd.description,
        )
    }

    /**
     * Must cover every IdType constant, so a new constant without a branch fails compilation.
     */
    private fun idTypeFrom(idType: IdType): ClientIdType =
        when (idType) {
            IdType.STATEID -> ClientIdType.StateId
            IdType.PROTOTYPEID -> ClientIdType.PrototypeId
            IdType.FUNCTION -> ClientIdType.Function
            IdType.ENVIRONMENTID -> ClientIdType.EnvironmentId
            IdType.DEBUGGINGSESSIONID -> ClientIdType.DebuggingSessionId
            IdType.STEPS -> ClientIdType.Steps
        }
}
