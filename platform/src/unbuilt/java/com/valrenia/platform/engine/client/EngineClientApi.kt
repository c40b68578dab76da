/*
 * Wraps the engine's HTTP API in Kotlin calls that return Either, with ApiException on the left
 * and converted client values on the right. Each call builds a response extractor from the
 * template's default extractor plus one for 200 OK, builds a request entity that carries
 * authorization from the supplied provider, and sends it through the single shared template.
 * Response bodies are turned into client types by ClientApiConverter. Every call except ready runs
 * inside timedOperation. Source uploads are sent as multipart file parts built by toResource.
 */
package com.valrenia.platform.engine.client

import com.valrenia.platform.monitoring.TimedOperation
import com.valrenia.util.Source
import com.valrenia.util.UrlUtil
import org.springframework.core.io.ByteArrayResource
import java.net.URL
import java.nio.file.Path
import arrow.core.Either
import com.valrenia.platform.api.models.ApiProtocolState
import com.valrenia.platform.api.models.ApiValueResponse
import com.valrenia.platform.engine.values.ApiException
import com.valrenia.platform.engine.values.ApiProtocolInstantiation
import com.valrenia.platform.engine.values.ClientApiConverter
import com.valrenia.platform.engine.values.ClientPartyValue
import com.valrenia.platform.engine.values.ClientProtocolState
import com.valrenia.platform.engine.values.ClientValue
import com.valrenia.platform.engine.values.ClientValueResponse
import org.springframework.boot.web.client.RootUriTemplateHandler
import org.springframework.core.ParameterizedTypeReference
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.client.ClientHttpResponse
import org.springframework.util.LinkedMultiValueMap
import org.springframework.web.client.HttpMessageConverterExtractor
import org.springframework.web.client.ResponseExtractor
import org.springframework.web.util.UriComponentsBuilder

/**
 * Shared metric for all calls in this client; the label names "call" and "id" match the one or two
 * values passed at each use, such as ("createProtocol", prototypeId).
 */
internal val timedOperation =
    TimedOperation(
        "engine_client_api_seconds",
        "Measures the Engine Client Api calls in seconds",
        "call",
        "id",
    )

/**
 * Turns each Source into an in-memory resource for a multipart upload. The bytes come from
 * source.text, not from the file on disk, so unsaved text is sent as it stands.
 */
internal fun List<Source>.toResource(rootDirectory: URL): List<ByteArrayResource> =
    map { source ->
        val file = Path.of(source.location.toURI()).toFile()
        // The file is used only for this check; a location that is a directory fails with
        // IllegalArgumentException before any request is sent.
        require(!file.isDirectory) {
            "'${source.location}' is a directory"
        }
        val bytes = source.text.toByteArray()
        // Anonymous subclass so that each part reports the source's own URL and a filename
        // relative to rootDirectory; multipart encoding uses getFilename as the part's filename.
        object : ByteArrayResource(bytes) {
            override fun getURL(): URL = source.location

            override fun getFilename(): String = UrlUtil.relativize(rootDirectory, source.location)
        }
    }

/**
 * Client providing api to interact with the engine of the protocol.
 */
class EngineClientApi(
    baseUrl: String,
) {
    /**
     * One template shared by every call; relative paths given to exchange are expanded against the
     * root that ServiceUrl.resolve(baseUrl) returns.
     */
    val template: EitherRestTemplate = EitherRestTemplate().apply {
        uriTemplateHandler = RootUriTemplateHandler(ServiceUrl.resolve(baseUrl))
    }

    /**
     * Uploads all sources in one POST under the metric label "uploadSource"; success carries no
     * value.
     */
    fun uploadSource(
        sources: List<Source>,
        baseDir: URL? = null,
        tag: String? = null,
        authorizationProvider: AuthorizationProvider,
    ): Either<ApiException, Unit> = timedOperation("uploadSource") {
        uploadResource(sources, baseDir, tag, authorizationProvider)
    }

    private fun uploadResource(
        sources: List<Source>,
        baseDir: URL? = null,
        tag: String? = null,
        authorizationProvider: AuthorizationProvider,
    ): Either<ApiException, Unit> {
        // Only a 200 OK body is handled by the extractor below, and it reads nothing, giving Unit;
        // other outcomes go through the left part of the default extractor.
        val responseExtractor = template.let {
            val defaultExtractor = it.createDefaultExtractor()
            it.createExtractor(
                defaultExtractor.left,
                listOf(HttpStatus.OK) to
                    object : ResponseExtractor<Unit> {
                        override fun extractData(response: ClientHttpResponse) = Unit
                    },
            )
        }
        // The provider is invoked here, once per upload, so fresh authorization is attached to
        // each request.
        val multipart = AuthorizationHttpEntity.createMultipartEntity(authorizationProvider())
        // The entity's body is this same map, so the parts added next are sent with the
        // authorization headers.
        val requestBody = multipart.body!! as LinkedMultiValueMap<String, Any>
        // With no baseDir, filenames are made relative to the common prefix of all source
        // locations.
        requestBody.addAll(
            "files",
            sources.toResource(baseDir ?: UrlUtil.getCommonPrefix(sources.map(Source::location))),
        )
        // A missing tag is still sent, as an empty "tag" field.
        requestBody.add("tag", tag ?: "")
        return template.exchange(
            "/api/engine/environment",
            HttpMethod.POST,
            responseExtractor,
            multipart,
        )
    }

    /**
     * Creates a protocol from a prototype, timed with prototypeId as the "id" label.
     */
    fun createProtocol(
        prototypeId: String,
        parties: List<ClientPartyValue>,
        arguments: List<ClientValue> = emptyList(),
        authorizationProvider: AuthorizationProvider,
    ): Either<ApiException, ClientValueResponse> = timedOperation("createProtocol", prototypeId) {
        // Builds an extractor that reads a 200 OK body as ApiValueResponse with the template's
        // message converters.
        val responseExtractor = template.let {
            val defaultExtractor = it.createDefaultExtractor()
            // The anonymous subclass keeps the generic type, which the converters need to pick the
            // target class.
            val apiRef = object : ParameterizedTypeReference<ApiValueResponse>() {}
            it.createExtractor(
                defaultExtractor.left,
                listOf(HttpStatus.OK) to HttpMessageConverterExtractor(
                    apiRef.type,
                    template.messageConverters,
                ),
            )
        }
        // Parties and arguments are converted to API models before sending; an empty arguments
        // list is sent as it is.
        val input = ApiProtocolInstantiation(
            prototypeId = prototypeId,
            parties = parties.map(ClientApiConverter::partyFromClient),
            arguments = arguments.map(ClientApiConverter::fromClient),
        )
        // Only a Right value is mapped to a ClientValueResponse; a Left ApiException passes
        // through unchanged.
        template.exchange(
            "/api/engine/protocols",
            HttpMethod.POST,
            responseExtractor,
            createEntity(input, authorizationProvider),
        ).map(ClientApiConverter::fromApiResponse)
    }

    /**
     * Overload without a version; it passes null, so no version query parameter is added.
     */
    fun selectAction(
        protocolId: String,
        action: String,
        arguments: List<ClientValue> = emptyList(),
        authorizationProvider: AuthorizationProvider,
        caller: ClientPartyValue? = null,
    ): Either<ApiException, ClientValueResponse> = doSelectAction(protocolId, null, action, arguments, authorizationProvider, caller)

    /**
     * Overload that sends the given version as a query parameter.
     */
    fun selectAction(
        protocolId: String,
        version: Long,
        action: String,
        arguments: List<ClientValue> = emptyList(),
        authorizationProvider: AuthorizationProvider,
        caller: ClientPartyValue? = null,
    ): Either<ApiException, ClientValueResponse> = doSelectAction(protocolId, version, action, arguments, authorizationProvider, caller)

    /**
     * Shared body of both selectAction overloads, timed with the action name as the "id" label.
     */
    private fun doSelectAction(
        protocolId: String,
        version: Long?,
        action: String,
        arguments: List<ClientValue> = emptyList(),
        authorizationProvider: AuthorizationProvider,
        caller: ClientPartyValue?,
    ): Either<ApiException, ClientValueResponse> = timedOperation("selectAction", action) {
        val responseExtractor = template.let {
            val defaultExtractor = it.createDefaultExtractor()
            val apiRef = object : ParameterizedTypeReference<ApiValueResponse>() {}
            it.createExtractor(
                defaultExtractor.left,
                listOf(HttpStatus.OK) to HttpMessageConverterExtractor(
                    apiRef.type,
                    template.messageConverters,
                ),
            )
        }

        // Arguments are converted in order and sent as the JSON body.
        val input = arguments.map(ClientApiConverter::fromClient)
        // protocolId and action are placed into the path. The template's URI handler
        // percent-encodes the path and the query values added below, once.
        val uriBuilder = UriComponentsBuilder
            .fromPath("/api/engine/protocols/$protocolId/actions/$action")
            .apply {
                // Each optional value adds a query parameter only when present. For example,
                // protocolId "p1", action "approve", version 3 and caller "bank" give
                // "/api/engine/protocols/p1/actions/approve?version=3&caller=bank".
                version?.let { this.queryParam("version", it) }
                // The caller is sent by its value string, not as a whole party object.
                caller?.let { this.queryParam("caller", it.value) }
            }
        template.exchange(
            uriBuilder.build().toUriString(),
            HttpMethod.POST,
            responseExtractor,
            createEntity(input, authorizationProvider),
        ).map(ClientApiConverter::fromApiResponse)
    }

    /**
     * Fetches one protocol's state by putting its id in the path and converting the body with
     * fromApiState.
     */
    fun getProtocolStateById(
        protocolId: String,
        authorizationProvider: AuthorizationProvider,
    ): Either<ApiException, ClientProtocolState> = timedOperation("getProtocolStateById") {
        val responseExtractor = template.let {
            val defaultExtractor = it.createDefaultExtractor()
            // The body is read as a single ApiProtocolState.
            val apiRef = object : ParameterizedTypeReference<ApiProtocolState>() {}
            it.createExtractor(
                defaultExtractor.left,
                listOf(HttpStatus.OK) to HttpMessageConverterExtractor(
                    apiRef.type,
                    template.messageConverters,
                ),
            )
        }
        // A GET carries no body, so only the authorization entity is sent.
        template.exchange(
            "/api/engine/protocols/states/ids/$protocolId",
            HttpMethod.GET,
            responseExtractor,
            createEntity(authorizationProvider),
        ).map(ClientApiConverter::fromApiState)
    }

    /**
     * Lists current protocol states; both filters are optional, and with neither the bare
     * "/api/engine/protocols/states" path is requested.
     */
    fun getCurrentProtocolStates(
        authorizationProvider: AuthorizationProvider,
        prototypeId: String? = null,
        currentState: String? = null,
    ): Either<ApiException, List<ClientProtocolState>> = timedOperation("getCurrentProtocolStates") {
        val responseExtractor = template.let {
            val defaultExtractor = it.createDefaultExtractor()
            // The generic list type is kept through the type reference so that each element is
            // read as ApiProtocolState.
            val apiRef = object : ParameterizedTypeReference<List<ApiProtocolState>>() {}
            it.createExtractor(
                defaultExtractor.left,
                listOf(HttpStatus.OK) to HttpMessageConverterExtractor(
                    apiRef.type,
                    template.messageConverters,
                ),
            )
        }
        val uriBuilder = UriComponentsBuilder
            .fromPath("/api/engine/protocols/states")
            .apply {
                // Each filter adds its query parameter only when it is non-null; the two can be
                // combined.
                prototypeId?.let { this.queryParam("prototypeId", it) }
                currentState?.let { this.queryParam("currentState", it) }
            }
        template.exchange(
            uriBuilder.build().toUriString(),
            HttpMethod.GET,
            responseExtractor,
            createEntity(authorizationProvider),
        ).map { list -> list.map(ClientApiConverter::fromApiState) }
    }

    /**
     * Same filters as getCurrentProtocolStates, but the ids come back as plain strings with no
     * conversion.
     */
    fun getCurrentProtocolIds(
        authorizationProvider: AuthorizationProvider,
        prototypeId: String? = null,
        currentState: String? = null,
    ): Either<ApiException, List<String>> = timedOperation("getCurrentProtocolIds") {
        val responseExtractor = template.let {
            val defaultExtractor = it.createDefaultExtractor()
            val apiRef = object : ParameterizedTypeReference<List<String>>() {}
            it.createExtractor(
                defaultExtractor.left,
                listOf(HttpStatus.OK) to HttpMessageConverterExtractor(
                    apiRef.type,
                    template.messageConverters,
                ),
            )
        }
        val uriBuilder = UriComponentsBuilder
            .fromPath("/api/engine/protocols/states/ids")
            .apply {
                prototypeId?.let { this.queryParam("prototypeId", it) }
                currentState?.let { this.queryParam("currentState", it) }
            }
        template.exchange(
            uriBuilder.build().toUriString(),
            HttpMethod.GET,
            responseExtractor,
            createEntity(authorizationProvider),
        )
    }

    /**
     * This is true only when the health endpoint answers 200; an error status or no answer gives
     * false. A null request entity means no authorization is attached.
     */
    fun ready() = runCatching {
        template.exchange(
            "/actuator/health",
            HttpMethod.GET,
            null,
            object : ParameterizedTypeReference<String>() {},
        ).statusCode == HttpStatus.OK
    }.getOrDefault(false)

    /**
     * Invokes the provider on every call, so each request gets the authorization that is current
     * at that moment.
     */
    private fun createEntity(authorizationProvider: AuthorizationProvider) =
        AuthorizationHttpEntity.createEntity(authorizationProvider())

    /**
     * Body-carrying variant; the body is passed on unchanged with the authorization from the
     * provider.
     */
    private fun <B> createEntity(body: B, authorizationProvider: AuthorizationProvider) =
        AuthorizationHttpEntity.createEntity(body, authorizationProvider())
}
