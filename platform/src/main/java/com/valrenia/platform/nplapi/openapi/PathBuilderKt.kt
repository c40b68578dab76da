@file:JvmName("PathBuilderKt")

package com.valrenia.platform.nplapi.openapi

import com.valrenia.platform.nplapi.PROTOCOL_LIST_SORT_TYPE_PARAMETER_DESCRIPTION

import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.media.ArraySchema
import io.swagger.v3.oas.models.media.BooleanSchema
import io.swagger.v3.oas.models.media.DateTimeSchema
import io.swagger.v3.oas.models.media.IntegerSchema
import io.swagger.v3.oas.models.media.StringSchema
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.oas.models.parameters.QueryParameter
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.oas.models.responses.ApiResponses

import java.math.BigDecimal

/**
 * Appends the API version and NPL tag references after the parameters already added to the
 * operation.
 */
internal fun Operation.addDefaultParameters(): Operation =
    addParametersItem(apiVersionParameter())
        .addParametersItem(nplTagParameter())

/**
 * Adds each code as a reference to components/responses/<code>; for example, 404 becomes
 * "#/components/responses/404". Every code passed must be defined there.
 */
internal fun ApiResponses.addErrorResponses(vararg codes: Int): ApiResponses =
    apply {
        codes.forEach { code ->
            addApiResponse(code.toString(), ApiResponse().`$ref`("#/components/responses/$code"))
        }
    }

private fun nplTagParameter() = Parameter().`$ref`("#/components/parameters/NPL_Tag")

private fun apiVersionParameter() = Parameter().`$ref`("#/components/parameters/API_Version")

internal fun idParameter() = Parameter().`$ref`("#/components/parameters/ProtocolID")

// Pagination parameters

internal fun pageParameter(): Parameter =
    QueryParameter()
        .name("page")
        .required(false)
        .schema(IntegerSchema().minimum(BigDecimal.ONE).format(null))

/**
 * pageSize defaults to 25 and accepts 1 to 100. format(null) drops the int32 format that
 * IntegerSchema sets, leaving a plain integer. page is built the same way with a minimum of 1.
 */
internal fun pageSizeParameter(): Parameter =
    QueryParameter()
        .name("pageSize")
        .required(false)
        .schema(IntegerSchema()._default(25).minimum(BigDecimal.ONE).maximum(BigDecimal(100)).format(null))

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
 * The schema accepts any string. The asc/desc limit and the dependency on sort exist only in the
 * description.
 */
internal fun includeSortOrderParameter(): Parameter =
    QueryParameter()
        .name("order")
        .description("Return search results in the given order. Possible values are 'asc' and 'desc'. Requires `sort` parameter to be set.")
        .required(false)
        .schema(StringSchema())

/**
 * explode(true) sends each value as its own pair, so two states arrive as
 * state=active&state=paused rather than as one comma-joined value.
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
