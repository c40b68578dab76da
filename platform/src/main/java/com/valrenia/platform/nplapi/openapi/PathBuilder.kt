package com.valrenia.platform.nplapi.openapi

import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.Type
import com.valrenia.platform.nplapi.isExposedAction
import com.valrenia.platform.nplapi.isExposedProtocol

import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.media.Content
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.ObjectSchema
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.parameters.RequestBody
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.oas.models.responses.ApiResponses

internal class PathBuilder(
    private val pathNameBuilder: PathNameBuilder,
    private val schemaNameBuilder: SchemaNameBuilder,
    private val schemaBuilder: SchemaBuilder,
) {
    /**
     * Exposes a single path, the package's OpenAPI spec, returned as an arbitrary JSON object.
     */
    fun packagePaths(): Map<String, PathItem> {
        val openApiPath = pathNameBuilder.openApiPath()
        // An empty security list on this operation overrides any document-level security
        // requirement, so the spec can be fetched without credentials.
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
     * Builds the list, create, get-by-ID and action paths for one protocol type. List and instance
     * keys carry a trailing slash, while action keys do not.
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

        // Listing and fetching by ID are always published. The create (POST) operation appears
        // only for exposed protocols.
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

        // Mutable because the instance path and each exposed action's path are added below.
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
     * Creates one POST per action under the instance path. The 200 response has an empty
     * description, and 204 covers actions that return nothing.
     */
    fun actionPaths(
        p: ProtocolType,
        a: ActionType,
    ): Map<String, PathItem> {
        // The response schema is inlined from the resolved return type rather than referenced by
        // name.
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
                            // Only actions with parameters get a request body, and that body is
                            // required. A parameterless action is posted with no body at all.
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

    private fun actionResponseType(returnType: Type) = schemaBuilder.inlineSchema(returnType)

    private fun jsonResponse(
        description: String,
        schema: Schema<*>,
    ) = ApiResponse()
        .description(description)
        .content(jsonContent(schema))

    /**
     * Request bodies and responses are declared as application/json only.
     */
    private fun jsonContent(schema: Schema<*>) = Content().addMediaType("application/json", MediaType().schema(schema))
}
