/*
 * Wraps Apache HttpClient calls so that request failures surface as ClientException subtypes.
 * handle runs a request, reads the whole body and passes it to a callback on success statuses.
 * stream keeps a 200 response open and turns its server-sent events into a lazy Java Stream. The
 * header helpers add JSON content negotiation, the event-stream Accept header with an optional
 * Last-Event-ID, and an Authorization header from the provider.
 */
package com.valrenia.platform.client

import com.fasterxml.jackson.core.type.TypeReference
import com.valrenia.platform.api.models.ApiModelError
import com.valrenia.platform.client.auth.AuthorizationProvider
import com.valrenia.platform.client.sse.SseSpliterator
import com.valrenia.platform.client.sse.SseStreamReader
import com.valrenia.platform.engine.values.ClientApiExceptionConverter
import com.valrenia.platform.engine.values.ClientException
import com.valrenia.platform.json.mapper.Marshal
import org.apache.http.HttpRequest
import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpUriRequest
import org.apache.http.entity.ContentType
import org.apache.http.impl.client.CloseableHttpClient
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.stream.Stream
import java.util.stream.StreamSupport

internal fun <T> CloseableHttpClient.handle(
    req: HttpUriRequest,
    onSuccess: (body: String) -> T,
): T {
    try {
        this.execute(req).use { res ->
            return handleResponse(res, onSuccess)
        }
    } catch (e: ClientException) {
        throw e
    } catch (e: Exception) {
        throw ClientException.ServerException(
            e.message,
            e.stackTraceToString(),
        )
    }
}

private fun <T> handleResponse(
    res: HttpResponse,
    onSuccess: (body: String) -> T,
): T {
    // The body is read in full before the status check, and a missing entity yields "".
    val body = res.entity?.content?.bufferedReader()?.use { it.readText() } ?: ""
    val statusCode = res.statusLine.statusCode

    // Only these statuses count as success, so a 201, for example, falls through to the error
    // path.
    val validResponseResults = setOf(200, 202, 204)
    if (validResponseResults.contains(statusCode)) return onSuccess(body)

    // A 401 is reported from the reason phrase alone, and its body is ignored.
    if (statusCode == 401) throw ClientException.AuthorizationException(res.statusLine.reasonPhrase)
    if (body.isNotBlank()) {
        // If the body does not parse as ApiModelError, that exception reaches handle's catch and
        // becomes a ServerException.
        throw ClientApiExceptionConverter.from(Marshal.unmarshal(body, object : TypeReference<ApiModelError>() {}))
    }
    throw ClientException.ServerException()
}

internal fun <T> CloseableHttpClient.stream(
    req: HttpGet,
    unmarshal: (String) -> T,
): Stream<T> {
    val res =
        try {
            this.execute(req)
        } catch (e: ClientException) {
            throw e
        } catch (e: Exception) {
            throw ClientException.ServerException(
                e.message,
                e.stackTraceToString(),
            )
        }
    // Unlike handle, a 202 or 204 here is an error.
    return when (res.statusLine.statusCode) {
        200 -> {
            // On 200 the response stays open. The caller must close the returned Stream, whose
            // onClose releases the response and the reader.
            val reader = SseStreamReader(BufferedReader(InputStreamReader(res.entity.content, Charsets.UTF_8)))
            // A sequential stream, so each element is pulled from the reader only as it is
            // consumed.
            StreamSupport.stream(SseSpliterator(reader) { unmarshal(it) }, false).onClose {
                res.close()
                reader.close()
            }
        }

        401 -> {
            res.close()
            throw ClientException.AuthorizationException(res.statusLine.reasonPhrase)
        }

        else -> {
            res.close()
            throw ClientException.ServerException(res.statusLine.reasonPhrase)
        }
    }
}

internal fun HttpRequest.addHeaders(
    authorizationProvider: AuthorizationProvider,
    accept: String = ContentType.APPLICATION_JSON.toString(),
) {
    addContentNegotiationHeaders(accept)
    addAuthHeader(authorizationProvider)
}

internal fun HttpRequest.addContentNegotiationHeaders(accept: String = ContentType.APPLICATION_JSON.toString()) {
    this.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString())
    this.addHeader("Accept", accept)
}

internal fun HttpGet.addStreamingHeaders(
    authorizationProvider: AuthorizationProvider,
    lastEventId: Long? = null,
) {
    addNonAuthStreamingHeaders(lastEventId)

    addAuthHeader(authorizationProvider)
}

/**
 * Adds no Authorization header, unlike addStreamingHeaders.
 */
internal fun HttpGet.addNonAuthStreamingHeaders(lastEventId: Long? = null) {
    this.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString())
    this.addHeader("Accept", "text/event-stream, ${ContentType.APPLICATION_JSON}")
    // A null lastEventId omits the header. For example, 42 sends "Last-Event-ID: 42".
    lastEventId?.let {
        this.addHeader("Last-Event-ID", it.toString())
    }
}

internal fun HttpRequest.addAuthHeader(authorizationProvider: AuthorizationProvider) {
    // The provider is invoked on every call, and a null result means no Authorization header is
    // added.
    authorizationProvider().let { authorization ->
        authorization?.let { this.addHeader("Authorization", it.header) }
    }
}
