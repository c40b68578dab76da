/*
 * Routes every GET and POST under /npl/ to NplApiService: it parses the request URI into a path
 * type and branches on that type. Reads run in tm.read, while creations and actions run in tm.run.
 * Results are written with nplApiObjectMapper, except the OpenAPI document, which uses swagger's
 * Json mapper. The service is taken from an ObjectProvider, which suits its lazy bean, so the
 * first /npl request is what builds it.
 */
package com.valrenia.platform.engine.application

import com.fasterxml.jackson.core.JsonProcessingException
import com.valrenia.npl.lang.runtime.InvalidPathException
import com.valrenia.platform.nplapi.NplApiPath
import com.valrenia.platform.nplapi.NplApiService
import com.valrenia.platform.nplapi.NplApiService.ApiFilterParams
import com.valrenia.platform.nplapi.NplApiService.ApiPaginationParams
import com.valrenia.platform.nplapi.OpenApiPath
import com.valrenia.platform.nplapi.ProtocolActionPath
import com.valrenia.platform.nplapi.ProtocolInstancePath
import com.valrenia.platform.nplapi.ProtocolPath
import com.valrenia.platform.nplapi.nplApiObjectMapper
import com.valrenia.platform.storage.SortOptions
import com.valrenia.platform.storage.SortPreference
import com.valrenia.platform.storage.TransactionManager
import io.swagger.v3.core.util.Json
import java.net.URI
import java.time.Instant
import javax.servlet.http.HttpServletRequest
import org.springframework.beans.factory.ObjectProvider
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestHeader
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/**
 * The `/npl/...` routes (NplApiService), as the caller of the bearer token: per deployed package `/npl/<package>/-/openapi.json`;
 * per `@api` protocol list (GET) and create (POST) at `/npl/<package>/<Protocol>/`, read at `.../<id>/`, act (POST) at `.../<id>/<action>`.
 * The header `X-NPL-TAG` names the tag the caller expects.
 */
@RestController
class NplApiController(private val tm: TransactionManager, private val apis: ObjectProvider<NplApiService>) {
    /**
     * The query parameters apply only to protocol lists; the OpenAPI and instance reads ignore
     * them.
     */
    @GetMapping("/npl/**", produces = [MediaType.APPLICATION_JSON_VALUE])
    fun get(
        request: HttpServletRequest,
        @RequestHeader("X-NPL-TAG", required = false) tag: String?,
        @RequestParam(required = false) page: Int?,
        @RequestParam(required = false) pageSize: Int?,
        @RequestParam(required = false) includeCount: Boolean?,
        @RequestParam(required = false) sort: String?,
        @RequestParam(required = false) order: String?,
        @RequestParam(required = false) state: Set<String>?,
        @RequestParam(required = false) modifiedAfter: Instant?,
        @RequestParam(required = false) modifiedBefore: Instant?,
        @RequestParam(required = false) createdAfter: Instant?,
        @RequestParam(required = false) createdBefore: Instant?,
    ): String {
        // The first call builds the lazy service, and later calls return the same singleton.
        val api = apis.getObject()
        return when (val path = path(request)) {
            is OpenApiPath -> Json.mapper().writeValueAsString(tm.read { api.getOpenApi(it, path) })
            is ProtocolPath -> {
                // An unknown sort name fails requireNotNull with an IllegalArgumentException. The
                // order is ascending unless it is exactly "desc", so "DESC" or a missing order
                // gives ascending.
                val sorting = sort?.let { SortPreference(requireNotNull(SortOptions.fromValueOrNull(it)) { "Unknown sort '$it'" }, order != "desc") }
                // A null state set or null time bounds are passed on as they are.
                val filter = ApiFilterParams(state, modifiedAfter, modifiedBefore, createdAfter, createdBefore)
                // page defaults to 1, pageSize stays null when absent, and a count is requested
                // only when includeCount is true.
                write(tm.read { api.getProtocolList(it, caller(), path, sorting, tag, filter, ApiPaginationParams(page ?: 1, pageSize, includeCount == true)) })
            }
            is ProtocolInstancePath -> write(tm.read { api.getProtocolInstance(it, caller(), path, tag) })
            else -> throw InvalidPathException("No GET route: ${request.requestURI}")
        }
    }

    @PostMapping("/npl/**", produces = [MediaType.APPLICATION_JSON_VALUE])
    fun post(request: HttpServletRequest, @RequestHeader("X-NPL-TAG", required = false) tag: String?, @RequestBody(required = false) body: String?): String {
        // The service and the caller are resolved before the body is parsed.
        val (api, agent) = apis.getObject() to caller()
        // An unreadable body is the caller's error (a JsonProcessingException is an IOException, which ApiErrors leaves unanswered).
        val input = try { nplApiObjectMapper.readTree(body ?: "{}") } catch (e: JsonProcessingException) { throw IllegalArgumentException(e.originalMessage, e) }
        // Only a protocol path (create) and an action path (act) accept POST. A missing body is
        // parsed as the empty object {}.
        return when (val path = path(request)) {
            is ProtocolPath -> write(tm.run { api.createProtocolInstance(it, agent, path, input, tag) })
            is ProtocolActionPath -> write(tm.run { api.callAction(it, agent, path, input, tag) })
            else -> throw InvalidPathException("No POST route: ${request.requestURI}")
        }
    }

    /**
     * requestURI holds no query string, so only the path is parsed.
     */
    private fun path(request: HttpServletRequest) = NplApiPath.of(URI.create(request.requestURI))

    /**
     * Every result except the OpenAPI document is serialized with the same NPL API mapper.
     */
    private fun write(value: Any) = nplApiObjectMapper.writeValueAsString(value)
}
