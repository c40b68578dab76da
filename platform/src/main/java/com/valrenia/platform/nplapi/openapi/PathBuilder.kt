/*
 * Builds the OpenAPI path items for an NPL package: one spec-download path, list/create/get-by-ID
 * paths for each protocol type, and one POST path for each exposed action. PathNameBuilder
 * supplies the URL keys, SchemaNameBuilder the component names, and SchemaBuilder turns those
 * names into reference schemas or the action return types into inline schemas. Shared parameters
 * and error responses are emitted as `$ref` pointers into `#/components/parameters` and
 * `#/components/responses`, so they resolve only if the merged spec defines those components. The
 * top-level functions build the parameters of the list operation.
 */
package com.valrenia.platform.nplapi.openapi

import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.Type
import com.valrenia.platform.nplapi.NplApiService
import com.valrenia.platform.nplapi.PROTOCOL_LIST_SORT_TYPE_PARAMETER_DESCRIPTION
import com.valrenia.platform.nplapi.isExposedAction
import com.valrenia.platform.nplapi.isExposedProtocol

import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.media.ArraySchema
import io.swagger.v3.oas.models.media.BooleanSchema
import io.swagger.v3.oas.models.media.Content
import io.swagger.v3.oas.models.media.DateTimeSchema
import io.swagger.v3.oas.models.media.IntegerSchema
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.ObjectSchema
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.media.StringSchema
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.oas.models.parameters.QueryParameter
import io.swagger.v3.oas.models.parameters.RequestBody
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.oas.models.responses.ApiResponses

import java.math.BigDecimal

internal class PathBuilder(
    private val pathNameBuilder: PathNameBuilder,
    private val schemaNameBuilder: SchemaNameBuilder,
    private val schemaBuilder: SchemaBuilder,
) {
    /**
     * Returns a single GET entry for the spec itself; the empty security list overrides any global
     * security requirement in OpenAPI, so this operation declares no authentication, and its
     * response schema is a bare object.
     */
    fun packagePaths(): Map<String, PathItem> {
        val openApiPath = pathNameBuilder.openApiPath()
        val items =
            PathItem().get(
                Operation()
                    .operationId("_getOpenAPI")
                    .security(emptyList())
                    .responses(
                        ApiResponses()
                            .addApiResponse("200", jsonResponse("The OpenAPI spec", ObjectSchema())),
                    ),
            )

        return mapOf(openApiPath to items)
    }

    /**
     * Collects the type path (GET list, plus POST create when exposed), the instance path (GET by
     * ID) and one entry per exposed action into one map; putAll overwrites on equal keys, but the
     * type path ends in "/", the instance path in "{id}/" and action paths in the action name, so
     * they do not collide.
     */
    fun protocolPaths(p: ProtocolType): Map<String, PathItem> {
        val protocolSchema = schemaBuilder.referenceSchema(schemaNameBuilder.name(p))
        val protocolListSchema = schemaBuilder.referenceSchema(schemaNameBuilder.protocolListName(p))

        val protocolTypePath = pathNameBuilder.protocolTypePath(p)
        val items =
            PathItem().get(
                Operation()
                    .operationId("_get${p.simpleName()}List")
                    .addParametersItem(pageParameter())
                    .addParametersItem(pageSizeParameter())
                    .addParametersItem(includeCountParameter())
                    .addParametersItem(includeSortParameter())
                    .addParametersItem(includeSortOrderParameter())
                    .addParametersItem(stateParameter())
                    .addParametersItem(modifiedAfterParameter())
                    .addParametersItem(modifiedBeforeParameter())
                    .addParametersItem(createdAfterParameter())
                    .addParametersItem(createdBeforeParameter())
                    .addDefaultParameters()
                    .responses(
                        ApiResponses().addApiResponse(
                            "200",
                            jsonResponse("All accessible protocol instances of this type", protocolListSchema),
                        ).addErrorResponses(
                            400,
                            401,
                            500,
                        ),
                    ),
            )

        // Protocols that are not exposed get a type path with only the list GET.
        if (p.isExposedProtocol()) {
            val protocolCreateSchema = schemaBuilder.referenceSchema(schemaNameBuilder.protocolCreateName(p))
            items.post(
                Operation()
                    .operationId("_create${p.simpleName()}")
                    .addDefaultParameters()
                    .requestBody(RequestBody().required(true).content(jsonContent(protocolCreateSchema)))
                    .responses(
                        ApiResponses()
                            .addApiResponse(
                                "200",
                                jsonResponse("The new protocol instance", protocolSchema),
                            )
                            .addApiResponse(
                                "204",
                                ApiResponse()
                                    .description("No Content"),
                            ).addErrorResponses(
                                400,
                                401,
                                500,
                            ),
                    ),
            )
        }

        // Mutable so the instance path and the action paths can be added to the same result.
        val paths = mutableMapOf(protocolTypePath to items)

        val protocolInstancePath = pathNameBuilder.protocolInstancePath(p)
        val instanceItems =
            PathItem().get(
                Operation()
                    .operationId("_get${p.simpleName()}ByID")
                    .addParametersItem(idParameter())
                    .addDefaultParameters()
                    .responses(
                        ApiResponses()
                            .addApiResponse(
                                "200",
                                jsonResponse("The protocol instance with this ID", protocolSchema),
                            ).addErrorResponses(
                                400,
                                401,
                                404,
                                500,
                            ),
                    ),
            )

        paths[protocolInstancePath] = instanceItems

        // The cast assumes every exposed action's actualType is an ActionType; any other type
        // throws ClassCastException and aborts the whole protocol.
        p.actions
            .filter {
                it
                    .isExposedAction()
            }.forEach { action ->
                paths.putAll(actionPaths(p, action.type.actualType as ActionType))
            }

        return paths
    }

    /**
     * Produces one POST operation whose operationId joins the protocol and action simple names,
     * e.g. protocol `Iou` and action `pay` give `Iou_pay`. The request body is declared only for
     * actions with parameters, and both 200 (with the return value) and 204 are listed because a
     * Unit result carries only the status code.
     */
    fun actionPaths(
        p: ProtocolType,
        a: ActionType,
    ): Map<String, PathItem> {
        // The resolved return type is the one passed to SchemaBuilder for the 200 response body.
        val returnType = a.returnType.resolved
        val responseSchema = actionResponseType(returnType)

        val protocolPath = pathNameBuilder.actionPath(p, a)
        val items =
            PathItem().post(
                Operation()
                    .operationId("${p.simpleName()}_${a.simpleName()}")
                    .addParametersItem(idParameter())
                    .addDefaultParameters()
                    .also { operation ->
                        if (a.parameters.isNotEmpty()) {
                            // Actions without parameters get no request body at all, not even an
                            // empty optional one.
                            val commandRef = schemaBuilder.referenceSchema(schemaNameBuilder.protocolActionName(p, a))
                            operation.requestBody =
                                RequestBody().required(true)
                                    .content(jsonContent(commandRef))
                        }
                    }.responses(
                        ApiResponses()
                            .addApiResponse("200", jsonResponse("", responseSchema))
                            // "Unit" return values only have the status code
                            .addApiResponse("204", ApiResponse().description("No Content"))
                            .addErrorResponses(
                                400,
                                401,
                                403,
                                404,
                                500,
                            ),
                    ),
            )
        return mapOf(protocolPath to items)
    }

    /**
     * Return types are inlined rather than referenced, so no named component is needed for each
     * action result.
     */
    private fun actionResponseType(returnType: Type) = schemaBuilder.inlineSchema(returnType)

    private fun jsonResponse(
        description: String,
        schema: Schema<*>,
    ) = ApiResponse()
        .description(description)
        .content(jsonContent(schema))

    /**
     * Every JSON body uses the single media type application/json.
     */
    private fun jsonContent(schema: Schema<*>) = Content().addMediaType("application/json", MediaType().schema(schema))
}

/**
 * Appends API_Version then NPL_Tag after any parameters already added, so in the list operation
 * they follow the filter parameters.
 */
internal fun Operation.addDefaultParameters(): Operation =
    addParametersItem(apiVersionParameter())
        .addParametersItem(nplTagParameter())

/**
 * Each code becomes its string key with a reference to the component of the same number, e.g. 404
 * gives key "404" pointing at `#/components/responses/404`; no codes adds nothing.
 */
internal fun ApiResponses.addErrorResponses(vararg codes: Int): ApiResponses =
    apply {
        codes.forEach { code ->
            addApiResponse(code.toString(), ApiResponse().`$ref`("#/components/responses/$code"))
        }
    }

private fun nplTagParameter() = Parameter().`$ref`("#/components/parameters/NPL_Tag")

private fun apiVersionParameter() = Parameter().`$ref`("#/components/parameters/API_Version")

/**
 * Shared by the instance GET and every action POST, whose paths contain the `{id}` segment.
 */
internal fun idParameter() = Parameter().`$ref`("#/components/parameters/ProtocolID")

// Pagination parameters

internal fun pageParameter(): Parameter =
    QueryParameter()
        .name("page")
        .required(false)
        .schema(IntegerSchema().minimum(BigDecimal.ONE).format(null))

/**
 * The page size defaults to DEFAULT_LIST_PAGE_SIZE and is bounded to 1..MAX_LIST_PAGE_SIZE;
 * format(null) clears the int32 format IntegerSchema sets by default, as the page parameter above
 * also does.
 */
internal fun pageSizeParameter(): Parameter =
    QueryParameter()
        .name("pageSize")
        .required(false)
        .schema(IntegerSchema()._default(NplApiService.DEFAULT_LIST_PAGE_SIZE).minimum(BigDecimal.ONE).maximum(BigDecimal(NplApiService.MAX_LIST_PAGE_SIZE)).format(null))

/**
 * Defaults to false, so counts are computed only on request.
 */
internal fun includeCountParameter(): Parameter =
    QueryParameter()
        .name("includeCount")
        .description("Include `totalItems` and `totalPages` in the response if set. This option is very expensive, so should be avoided when possible.")
        .required(false)
        .schema(BooleanSchema()._default(false))

// Sort parameters

internal fun includeSortParameter(): Parameter =
    QueryParameter()
        .name("sort")
        .description(PROTOCOL_LIST_SORT_TYPE_PARAMETER_DESCRIPTION)
        .required(false)
        .schema(StringSchema())

/**
 * Typed as a free string; the allowed values exist only in the description text.
 */
internal fun includeSortOrderParameter(): Parameter =
    QueryParameter()
        .name("order")
        .description("Return search results in the given order. Possible values are 'asc' and 'desc'. Requires `sort` parameter to be set.")
        .required(false)
        .schema(StringSchema())

/**
 * explode(true) on an array in a query parameter means repeated keys, as in the example, rather
 * than one comma-separated value.
 */
internal fun stateParameter(): Parameter =
    QueryParameter()
        .name("state")
        .description("Filter protocols whose current state is one of the provided values. May be repeated: e.g. ?state=active&state=paused")
        .required(false)
        .schema(ArraySchema().items(StringSchema()))
        .explode(true)

// Filter parameters

internal fun modifiedAfterParameter(): Parameter =
    QueryParameter()
        .name("modifiedAfter")
        .description("Filter protocols modified after the given timestamp (inclusive). The timestamp must be in ISO-8601 format.")
        .required(false)
        .schema(DateTimeSchema())

/**
 * DateTimeSchema makes each timestamp filter a string with date-time format in the generated spec.
 */
internal fun modifiedBeforeParameter(): Parameter =
    QueryParameter()
        .name("modifiedBefore")
        .description("Filter protocols modified before the given timestamp (inclusive). The timestamp must be in ISO-8601 format.")
        .required(false)
        .schema(DateTimeSchema())

internal fun createdAfterParameter(): Parameter =
    QueryParameter()
        .name("createdAfter")
        .description("Filter protocols created after the given timestamp (inclusive). The timestamp must be in ISO-8601 format.")
        .required(false)
        .schema(DateTimeSchema())

internal fun createdBeforeParameter(): Parameter =
    QueryParameter()
        .name("createdBefore")
        .description("Filter protocols created before the given timestamp (inclusive). The timestamp must be in ISO-8601 format.")
        .required(false)
        .schema(DateTimeSchema())
