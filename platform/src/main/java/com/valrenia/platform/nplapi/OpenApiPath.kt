/*
 * Points to the OpenAPI document of one package, at its package path followed by "-" and
 * openapi.json.
 */
package com.valrenia.platform.nplapi

import com.valrenia.platform.nplapi.openapi.PathNameBuilder

data class OpenApiPath(val packagePath: String) : NplApiPath() {
    /**
     * The path has no variable parts, so the canonical path and the template are the same.
     */
    override fun canonicalPath() = pathTemplate()

    override fun pathTemplate() =
        PathNameBuilder.buildPath(
            packagePath,
            SYSTEM_SEPARATOR,
            OPENAPI_JSON,
        )

    /**
     * After the outer delimiters are trimmed, the slashes become dots to give the package name.
     */
    fun packageName() = with(PathNameBuilder) { packagePath.trimDelimiters() }.replace("/", ".")
}
