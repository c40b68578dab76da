/*
 * Opens streaming GET requests to the server's stream endpoints and turns each decoded API package
 * into its client-side value through ClientApiConverter. Every public stream method goes through
 * one of two private helpers. A helper builds the request, adds optional Authorization and
 * Last-Event-ID headers, decodes the body as a base type and keeps only the requested subtype. All
 * of them share one WebClient bound to the resolved base URL. ready() makes a separate blocking
 * health probe on the same client.
 */
package com.valrenia.platform.read.streams.client

import mu.KotlinLogging
import com.valrenia.platform.api.models.ApiEventPackageData
import com.valrenia.platform.api.models.ApiPackageData
import com.valrenia.platform.api.models.ApiProtocolState
import com.valrenia.platform.api.models.ApiProtocolStatePackageData
import com.valrenia.platform.api.models.ApiPrototypePackageData
import com.valrenia.platform.engine.client.AuthorizationProvider
import com.valrenia.platform.engine.values.ClientApiConverter
import com.valrenia.platform.engine.values.ClientEventBundle
import com.valrenia.platform.engine.values.ClientFluxPackage
import com.valrenia.platform.engine.values.ClientFluxProtocolState
import com.valrenia.platform.engine.values.ClientFluxPrototype
import com.valrenia.platform.engine.values.ClientProtocolState
import com.valrenia.platform.json.mapper.Marshal
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.codec.json.Jackson2JsonDecoder
import org.springframework.http.codec.json.Jackson2JsonEncoder
import org.springframework.web.reactive.function.client.ExchangeStrategies
import org.springframework.web.reactive.function.client.WebClient
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

private val logger = KotlinLogging.logger {}

class SseReaderClient(
    baseUrl: String,
) {
    /**
     * In-memory decoding is capped at 8 * 1024 * 1024 = 8,388,608 bytes, and content larger than
     * that fails with an error. JSON is read and written with the shared Marshal.mapper instead of
     * a default Jackson mapper.
     */
    val webClient =
        WebClient
            .builder()
            .exchangeStrategies(
                ExchangeStrategies
                    .builder()
                    .codecs { c ->
                        c.defaultCodecs().maxInMemorySize(8 * 1024 * 1024)
                        c.defaultCodecs().jackson2JsonDecoder(Jackson2JsonDecoder(Marshal.mapper, MediaType.APPLICATION_JSON))
                        c.defaultCodecs().jackson2JsonEncoder(Jackson2JsonEncoder(Marshal.mapper, MediaType.APPLICATION_JSON))
                    }.build(),
            ).baseUrl(ServiceUrl.resolve(baseUrl))
            .build()

    /**
     * A null lastEventId sends no Last-Event-ID header, so the server chooses where the stream
     * starts.
     */
    fun events(
        lastEventId: Long? = null,
        authorizationProvider: AuthorizationProvider,
    ): Flux<ClientEventBundle> = fluxWithOffset<ApiEventPackageData>("/api/streams/events", lastEventId, authorizationProvider).map { ClientApiConverter.fromApiEventPackage(it) }

    fun states(
        lastEventId: Long? = null,
        authorizationProvider: AuthorizationProvider,
    ): Flux<ClientFluxProtocolState> =
        fluxWithOffset<ApiProtocolStatePackageData>("/api/streams/states", lastEventId, authorizationProvider).map {
            ClientApiConverter.fromApiProtocolStatePackage(
                it,
            )
        }

    /**
     * Passes no offset, so every subscription asks for the current states from the start. S and T
     * are the same type, so the filter drops no decoded element.
     */
    fun getCurrentProtocolStates(authorizationProvider: AuthorizationProvider): Flux<ClientProtocolState> =
        fluxWithSuperclassAndOffset<ApiProtocolState, ApiProtocolState>("/api/streams/current-states", null, authorizationProvider).map {
            ClientApiConverter.fromApiState(
                it,
            )
        }

    fun prototypes(
        lastEventId: Long? = null,
        authorizationProvider: AuthorizationProvider,
    ): Flux<ClientFluxPrototype> = fluxWithOffset<ApiPrototypePackageData>("/api/streams/prototypes", lastEventId, authorizationProvider).map { ClientApiConverter.fromApiPrototypePackage(it) }

    fun all(
        lastEventId: Long? = null,
        authorizationProvider: AuthorizationProvider,
    ): Flux<ClientFluxPackage> = fluxWithOffset<ApiPackageData>("/api/streams", lastEventId, authorizationProvider).map { ClientApiConverter.fromApiPackage(it) }

    fun ready(): Boolean {
        // This blocks the calling thread until the health response arrives; exchangeToMono
        // releases its body, and a failed connection gives no status.
        val result =
            runCatching {
                webClient
                    .get()
                    .uri("/actuator/health")
                    .exchangeToMono { Mono.just(it.statusCode()) }
                    .block()
            }.getOrNull()
        // Any status other than 200 gives false, and so does a thrown exception, which runCatching
        // turns into null.
        return result == HttpStatus.OK
    }

    // Reads the stream as ApiPackageData and keeps only the elements of type T.
    private inline fun <reified T: ApiPackageData> fluxWithOffset(
        url: String,
        lastEventId: Long?,
        authorizationProvider: AuthorizationProvider,
    ): Flux<T> {
        val spec = webClient.get().uri(url)
        // The provider is called once, when the Flux is built, not on each subscription.
        // Resubscribing to the returned Flux therefore reuses this header value. The header is
        // added only when the provider returns non-null.
        authorizationProvider()?.let { spec.header("Authorization", it.header) }
        lastEventId?.let { spec.header("Last-Event-ID", it.toString()) }

        // retrieve() turns 4xx and 5xx responses into error signals. doOnError only logs them, and
        // the error still reaches the subscriber. The filter silently drops packages of other
        // subtypes, so an events stream skips any element that is not an ApiEventPackageData.
        return spec
            .accept(MediaType.TEXT_EVENT_STREAM, MediaType.APPLICATION_JSON)
            .retrieve()
            .bodyToFlux(ApiPackageData::class.java)
            .doOnError { e -> logger.error(e) { "Error while handling flux: $e" } }
            .filter { it is T }
            .map { it as T }
    }

    // Reads the stream as S and keeps only the elements of subtype T.
    private inline fun <reified S: Any, reified T: S> fluxWithSuperclassAndOffset(
        url: String,
        lastEventId: Long?,
        authorizationProvider: AuthorizationProvider,
    ): Flux<T> {
        val spec = webClient.get().uri(url)
        authorizationProvider()?.let { spec.header("Authorization", it.header) }
        lastEventId?.let { spec.header("Last-Event-ID", it.toString()) }

        // Decodes as S rather than ApiPackageData, so endpoints whose elements are not packages
        // can use the same header and filtering logic.
        return spec
            .accept(MediaType.TEXT_EVENT_STREAM, MediaType.APPLICATION_JSON)
            .retrieve()
            .bodyToFlux(S::class.java)
            .doOnError { e -> logger.error(e) { "Error while handling flux: $e" } }
            .filter { it is T }
            .map { it as T }
    }
}
