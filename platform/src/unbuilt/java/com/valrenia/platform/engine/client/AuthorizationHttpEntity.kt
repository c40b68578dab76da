/*
 * Builds Spring `HttpEntity` objects for outgoing HTTP calls. Every variant asks for a JSON
 * response and copies the authorization's header into the Authorization header when one is given.
 * The three factories differ only in the request body: an empty multipart form map, no body, or a
 * caller-supplied body declared as JSON.
 */
package com.valrenia.platform.engine.client

import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.util.LinkedMultiValueMap

object AuthorizationHttpEntity {
    fun createMultipartEntity(
        authorization: Authorization?,
    ): HttpEntity<LinkedMultiValueMap<String, Any?>> {
        // The multipart body starts empty, so the entity carries no form parts until some are
        // added to this map.
        val map = LinkedMultiValueMap<String, Any?>()
        val headers =
            HttpHeaders().apply {
                contentType = MediaType.MULTIPART_FORM_DATA
                accept = listOf(MediaType.APPLICATION_JSON)
                // With a null authorization the header is left out entirely rather than set to an
                // empty value.
                if (authorization != null) {
                    set(HttpHeaders.AUTHORIZATION, authorization.header)
                }
            }
        return HttpEntity(map, headers)
    }

    fun createEntity(authorization: Authorization?): HttpEntity<*> {
        val headers =
            HttpHeaders().apply {
                contentType = MediaType.APPLICATION_JSON
                accept = listOf(MediaType.APPLICATION_JSON)
                if (authorization != null) {
                    set(HttpHeaders.AUTHORIZATION, authorization.header)
                }
            }
        // Headers only and no body, which suits requests such as GET.
        return HttpEntity<Any>(headers)
    }

    fun <B> createEntity(
        body: B,
        authorization: Authorization?,
    ): HttpEntity<*> {
        val headers =
            HttpHeaders().apply {
                contentType = MediaType.APPLICATION_JSON
                accept = listOf(MediaType.APPLICATION_JSON)
                if (authorization != null) {
                    set(HttpHeaders.AUTHORIZATION, authorization.header)
                }
            }
        // The body goes in as given, with no conversion here.
        return HttpEntity<Any>(body, headers)
    }
}
