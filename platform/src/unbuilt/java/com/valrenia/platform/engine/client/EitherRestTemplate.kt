/*
 * Makes REST calls return an Arrow Either instead of throwing for chosen error statuses. A caller
 * builds an EitherResponseExtractor with createExtractor().left<L>(...).right<R>(...), then passes
 * it to exchange. exchange records the extractor's statuses for the expanded URI and method in a
 * shared concurrent map, and only then runs the request. handleResponse reads that map and skips
 * the default error handling for those statuses, so the extractor can read error bodies and route
 * each response to Left or Right.
 */
package com.valrenia.platform.engine.client

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.valrenia.platform.engine.values.ApiException
import com.valrenia.platform.json.mapper.Marshal
import org.springframework.core.ParameterizedTypeReference
import org.springframework.http.HttpEntity
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.client.ClientHttpResponse
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter
import org.springframework.web.client.HttpMessageConverterExtractor
import org.springframework.web.client.ResponseExtractor
import org.springframework.web.client.RestClientException
import org.springframework.web.client.RestTemplate
import java.lang.reflect.Type
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

class EitherRestTemplate : RestTemplate() {
    /**
     * Keyed by expanded URI, then by method. A later exchange on the same URI and method
     * overwrites the entry, and entries are never removed.
     */
    private val statuses: MutableMap<URI, MutableMap<HttpMethod, List<HttpStatus>>> = ConcurrentHashMap()

    init {
        // Only the first Jackson converter gets the shared Marshal mapper. If no Jackson converter
        // is registered, nothing changes.
        messageConverters.filterIsInstance<MappingJackson2HttpMessageConverter>().firstOrNull()?.apply {
            objectMapper = Marshal.mapper
        }
    }

    override fun handleResponse(
        uri: URI,
        method: HttpMethod,
        response: ClientHttpResponse,
    ) {
        if (logger.isDebugEnabled) {
            logger.debug("Response for $method $uri: $response")
            logger.debug("Response headers for $method $uri: ${response.headers}")
        }

        // Override the default behavior, so actual response data can be returned in the body (like "{ details: 'ERROR_DETAILS'}")
        // for eg. 400 Bad Request
        if (statuses[uri]?.get(method)?.contains(response.statusCode) != true) {
            // RestTemplate's default error handler throws for 4xx and 5xx responses. So an error
            // status reaches the extractor only if exchange registered it first.
            super.handleResponse(uri, method, response)
        }
    }

    private fun <L, R> exchange(
        url: String,
        method: HttpMethod,
        responseType: Type,
        responseExtractor: EitherResponseExtractor<L, R>,
        request: HttpEntity<*>,
        uriVariables: Map<String, *> = emptyMap<String, Any>(),
    ): Either<L, R> {
        // The URI is expanded with the same handler and variables that execute uses, so the key
        // matches the URI that handleResponse later receives.
        val uri = uriTemplateHandler.expand(url, uriVariables)
        statuses.getOrPut(uri) { ConcurrentHashMap() }[method] = responseExtractor.statusCodes

        if (logger.isDebugEnabled) {
            logger.debug("Request for $method $url: $request")
        }

        val requestCallback = httpEntityCallback<Any>(request, responseType)
        // execute returns null only when the extractor does, and requireNotNull turns that into an
        // IllegalArgumentException.
        return requireNotNull(execute(url, method, requestCallback, responseExtractor, uriVariables))
    }

    fun <L, R> exchange(
        url: String,
        method: HttpMethod,
        responseExtractor: EitherResponseExtractor<L, R>,
        request: HttpEntity<*>,
        uriVariables: Map<String, *> = emptyMap<String, Any>(),
    ): Either<L, R> {
        // L and R aren't reified here, so the captured type keeps them as type variables. It only
        // feeds the request callback.
        val ref = object : ParameterizedTypeReference<Either<L, R>>() {}

        return exchange(url, method, ref.type, responseExtractor, request, uriVariables)
    }

    inline fun <reified T> createExtractor(clazz: Class<T>): ResponseExtractor<T> =
        if (Unit::class.java == clazz) {
            ResponseExtractor {
                @Suppress("kotlin:S6531")
                Unit as T
            }
        } else {
            // Reification lets the reference capture the concrete T, which the converters then use
            // to pick a deserializer.
            val ref = object : ParameterizedTypeReference<T>() {}

            HttpMessageConverterExtractor(ref.type, messageConverters)
        }

    fun <L, R> createExtractor(
        left: Pair<List<HttpStatus>, ResponseExtractor<L>>,
        right: Pair<List<HttpStatus>, ResponseExtractor<R>>,
    ): EitherResponseExtractor<L, R> {
        val (leftStatus, leftExtractor) = left
        val (rightStatus, rightExtractor) = right

        return object : EitherResponseExtractor<L, R> {
            override fun extractData(response: ClientHttpResponse): Either<L, R> {
                // Left statuses are checked first, so a status in both lists yields Left. For
                // example, with createDefaultExtractor().right<Foo>(HttpStatus.OK), a 404 becomes
                // Left(ApiException), a 200 becomes Right(Foo), and a 302 throws.
                return if (response.statusCode in leftStatus) {
                    leftExtractor.extractData(response)!!.left()
                } else if (response.statusCode in rightStatus) {
                    rightExtractor.extractData(response)!!.right()
                } else {
                    throw RestClientException("unexpected status code ${response.statusCode}")
                }
            }

            override val statusCodes: List<HttpStatus>
                get() = leftStatus + rightStatus
        }
    }

    fun createExtractor() = LeftBuilder()

    /**
     * Parses 400, 404 and 500 bodies as ApiException. The caller still has to call right() to
     * choose success statuses and a type.
     */
    fun createDefaultExtractor() = createExtractor().left<ApiException>(
        HttpStatus.BAD_REQUEST,
        HttpStatus.NOT_FOUND,
        HttpStatus.INTERNAL_SERVER_ERROR,
    )

    interface EitherResponseExtractor<out L, out R> : ResponseExtractor<Either<L, R>> {
        val statusCodes: List<HttpStatus>
    }

    /**
     * Inner classes keep the outer template, so createExtractor uses its messageConverters.
     */
    inner class LeftBuilder {
        inline fun <reified L : Any> left(vararg leftStatuses: HttpStatus): Builder<L> {
            val leftExtractor = Pair(leftStatuses.toList(), createExtractor<L>(L::class.java))

            return Builder(leftExtractor)
        }

        inner class Builder<L>(val left: Pair<List<HttpStatus>, ResponseExtractor<L>>) {
            inline fun <reified R : Any> right(vararg rightStatuses: HttpStatus): EitherResponseExtractor<L, R> {
                val rightExtractor = Pair(rightStatuses.toList(), createExtractor<R>(R::class.java))

                return createExtractor(left, rightExtractor)
            }
        }
    }
}
