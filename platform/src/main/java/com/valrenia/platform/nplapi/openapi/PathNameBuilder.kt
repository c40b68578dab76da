/*
 * Builds URL path strings of the form "/npl" + packagePath + "/"-joined segments, used as OpenAPI
 * path keys and for concrete request URLs.
 */
package com.valrenia.platform.nplapi.openapi

import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolType

class PathNameBuilder(
    private val packagePath: String,
) {
    private fun path(vararg parts: String): String = buildPath(packagePath, *parts)

    companion object {
        const val PATH_DELIMITER = "/"

        // "/npl" is prepended with no delimiter, so packagePath needs its own leading "/": "/demo"
        // with parts "Iou" and "{id}" gives "/npl/demo/Iou/{id}".
        fun buildPath(
            packagePath: String,
            vararg parts: String,
        ): String = "/npl" + listOf(packagePath, *parts).joinToString(PATH_DELIMITER)

        // A leading delimiter yields an empty first element: "/npl/x" splits to "", "npl", "x".
        fun String.parts(): List<String> =
            split(PATH_DELIMITER)

        fun String.trimDelimiters(): String =
            trim('/')
    }

    fun openApiPath(): String = path("-", "openapi.json")

    /**
     * Type and instance paths end in "/", unlike action paths.
     */
    fun protocolTypePath(p: ProtocolType) = "${path(p.simpleName())}$PATH_DELIMITER"

    fun protocolInstancePath(p: ProtocolType) = "${path(p.simpleName(), "{id}")}$PATH_DELIMITER"

    fun actionPath(
        p: ProtocolType,
        a: ActionType,
    ) = path(p.simpleName(), "{id}", a.simpleName())

    fun specificActionPath(
        p: ProtocolType,
        a: ActionType,
        protocolId: ProtocolId,
    ): String =
        path(p.simpleName(), protocolId.toString(), a.simpleName())

    /**
     * Page 2 with size 25 gives ".../Iou/?page=2&pageSize=25".
     */
    fun paginationPath(
        p: ProtocolType,
        page: Int,
        pageSize: Int,
        includeCount: Boolean = false,
    ): String =
        "${path(
            p.simpleName(),
        )}$PATH_DELIMITER?page=$page&pageSize=$pageSize${if (includeCount) "&includeCount=true" else ""}"
}
