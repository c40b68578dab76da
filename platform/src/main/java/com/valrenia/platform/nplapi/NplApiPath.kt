/*
 * Parses the path of a request URI under /npl/ into one of four typed paths: OpenAPI document,
 * protocol, protocol instance or protocol action. After the prefix is removed, the path is split
 * into segments, and the last two segments decide the case. If the second-last segment is a UUID,
 * it is taken as the protocol id. Any segments before the name form the package path. For segments
 * [a, b, Proto, <uuid>, act], last is 4, so the result is an action path with package /a/b, name
 * Proto and action act. Each subtype gives back a canonical path and a template.
 */
package com.valrenia.platform.nplapi

import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.runtime.InvalidPathException
import com.valrenia.platform.nplapi.openapi.PathNameBuilder
import java.net.URI
import java.util.UUID

sealed class NplApiPath {
    companion object {
        fun of(uri: URI): NplApiPath {
            // !! throws NullPointerException when the URI has no path part, as with an opaque URI.
            val path = uri.path!!
            if (!path.hasApiPrefix()) throw InvalidPathException("Wrong prefix: $path")
            val pathParts = with(PathNameBuilder) { path.withoutApiPrefix().parts() }
            val last = pathParts.lastIndex
            // This check makes the index last - 1 valid below.
            if (pathParts.size < 2) throw InvalidPathException("Path too short: $path")
            // Only the final segment may be empty, and it is empty when the path ends with a
            // slash.
            if (pathParts.subList(0, last).any { it == "" }) throw InvalidPathException("Invalid path: $path")

            // A second-last segment that is not a UUID gives null instead of an error, so the path
            // can still match the other cases.
            val protocolId =
                try {
                    UUID.fromString(pathParts[last - 1])
                } catch (_: IllegalArgumentException) {
                    null
                }

            return when {
                // This case is checked first, so "-" followed by openapi.json is never read as a
                // protocol or an id.
                pathParts[last - 1] == SYSTEM_SEPARATOR && pathParts[last] == OPENAPI_JSON ->
                    OpenApiPath(pathParts.reconstructPackagePath(last - 1))
                // An id needs a protocol name before it.
                protocolId != null && last < 2 -> throw InvalidPathException("Path too short: $path")
                // A non-empty segment after the id is the action name.
                protocolId != null && pathParts[last] != "" ->
                    ProtocolActionPath(
                        pathParts.reconstructPackagePath(last - 2),
                        pathParts[last - 2],
                        ProtocolId(protocolId),
                        pathParts[last],
                    )
                // An empty segment after the id marks the instance itself.
                protocolId != null ->
                    ProtocolInstancePath(
                        pathParts.reconstructPackagePath(last - 2),
                        pathParts[last - 2],
                        ProtocolId(protocolId),
                    )
                // With no id, an empty last segment makes the second-last segment the protocol
                // name.
                pathParts[last] == "" ->
                    ProtocolPath(
                        pathParts.reconstructPackagePath(last - 1),
                        pathParts[last - 1],
                    )
                else -> throw InvalidPathException("Failed to parse path: $path")
            }
        }

        /**
         * The prefix includes the trailing slash, so a bare "/npl" is rejected.
         */
        private fun String.hasApiPrefix() = startsWith("/$NPL_API_PREFIX/")

        private fun String.withoutApiPrefix() = removePrefix("/$NPL_API_PREFIX/")

        /**
         * Keeps the segments before the index last (that index excluded), drops blank ones and
         * joins them under a leading slash. [a, b] becomes "/a/b", and an empty list becomes "/".
         */
        private fun List<String>.reconstructPackagePath(last: Int) =
            subList(
                fromIndex = 0,
                toIndex = last,
            ).filterNot { it.isEmpty() || it.isBlank() }.joinToString("/").let { "/$it" }
    }

    abstract fun canonicalPath(): String

    abstract fun pathTemplate(): String
}
