/*
 * Builds an OpenAPI specification for one NPL package from its protocol prototypes and party
 * assignment rules. The constructor gives one SchemaNameBuilder and one PathNameBuilder to both
 * SchemaBuilder and PathBuilder, so schema references and paths are named the same way. generate
 * first builds a preamble holding the server, security schemes, shared parameters, built-in
 * schemas, error responses and package paths. It then adds the named type schemas and, for each
 * protocol, that protocol's schemas and paths. Because these are added with putAll, an entry with
 * an existing key replaces the earlier one.
 */
package com.valrenia.platform.nplapi.openapi

import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.naming.TaggerUtils
import com.valrenia.npl.naming.packagePathToNamespace
import com.valrenia.npl.party.assignment.models.PartyAssignments
import com.valrenia.platform.nplapi.ApiConfiguration

import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Paths
import io.swagger.v3.oas.models.info.Info
import io.swagger.v3.oas.models.media.Content
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.StringSchema
import io.swagger.v3.oas.models.media.UUIDSchema
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.oas.models.security.SecurityRequirement
import io.swagger.v3.oas.models.security.SecurityScheme
import io.swagger.v3.oas.models.servers.Server

/**
 * packagePath is used only during construction, to derive the title namespace and to set up path
 * naming.
 */
class OpenAPIGenerator(private val configuration: ApiConfiguration, packagePath: String) {
    private val packageName: String = packagePathToNamespace(packagePath)
    private val schemaNameBuilder: SchemaNameBuilder = SchemaNameBuilder()
    private val pathNameBuilder: PathNameBuilder = PathNameBuilder(packagePath)
    private val schemaBuilder =
        SchemaBuilder(configuration, schemaNameBuilder, pathNameBuilder)
    private val pathBuilder = PathBuilder(pathNameBuilder, schemaNameBuilder, schemaBuilder)

    /**
     * Built once and shared by every error response that addError registers.
     */
    private val exceptionRef = Content().also {
        val type = MediaType()
        type.schema = schemaBuilder.referenceSchema("_Error")
        it.addMediaType("application/json", type)
    }

    fun generate(
        protocolProtos: List<ProtocolProto>,
        partyRules: PartyAssignments
    ): OpenAPI {
        val typeInfo = TypeGatherer.gatherTypes(protocolProtos)
        // Rules are keyed by the untagged prototype id text, so each protocol looks up its rule by
        // untagging its own type name. With duplicate ids the last rule wins, and a protocol with
        // no rule passes null.
        val rulesByProto = partyRules.ruleSet.associateBy { it.untaggedPrototypeId.toString() }
        // This must run first because it creates the components and paths maps that the loops
        // below add to.
        val specification = generatePreamble()
        for (struct in typeInfo.namedTypes) {
            specification.components.schemas.putAll(schemaBuilder.namedSchemas(struct!!))
        }
        for (prototype in typeInfo.protocols) {
            val untagged = TaggerUtils.untagged(prototype.actualType.toString())
            specification.components.schemas.putAll(
                schemaBuilder.protocolSchemas(prototype.actualType, rulesByProto[untagged])
            )
            specification.paths.putAll(pathBuilder.protocolPaths(prototype.actualType))
        }
        return specification
    }

    private fun generatePreamble(): OpenAPI {
        val api = OpenAPI()
        val info = Info().title(packageName).version(API_VERSION)
        api.info(info)

        val server = Server()
        server.url = configuration.baseURI.toString()
        api.addServersItem(server)

        // Each SecurityRequirement is a separate alternative, so when authURI is set a client may
        // satisfy either the JWT bearer scheme or OIDC.
        val jwtRef = SecurityRequirement()
        jwtRef.addList(SECURITY_SCHEME_JWT)
        api.addSecurityItem(jwtRef)

        // The OIDC requirement and the OIDC scheme both depend on authURI, so the requirement
        // never names an undefined scheme.
        if (configuration.authURI != null) {
            val oidcRef = SecurityRequirement()
            oidcRef.addList(SECURITY_SCHEME_OIDC)
            api.addSecurityItem(oidcRef)
        }

        val components = Components()
        val jwt = SecurityScheme()
        jwt.type = SecurityScheme.Type.HTTP
        jwt.scheme = "bearer"
        jwt.bearerFormat = "JWT"
        components.addSecuritySchemes(SECURITY_SCHEME_JWT, jwt)

        if (configuration.authURI != null) {
            val oidc = SecurityScheme()
            oidc.type = SecurityScheme.Type.OPENIDCONNECT
            oidc.name = "Authorization"
            oidc.openIdConnectUrl = "${configuration.authURI}/.well-known/openid-configuration"
            components.addSecuritySchemes(SECURITY_SCHEME_OIDC, oidc)
        }

        // add default headers
        val version = Parameter()
        // The component key is API_Version, not the header name X-NPL-API, so references must use
        // the key.
        version.`in` = "header"
        version.name = "X-NPL-API"
        version.description = "Optional parameter to require a specific API version"
        version.required = false
        version.schema = StringSchema()
        components.addParameters(API_VERSION_PARAMETER_NAME, version)
        val tag = Parameter()
        tag.`in` = "header"
        tag.name = "X-NPL-TAG"
        tag.description = "Optional parameter to require a specific NPL Tag"
        tag.required = false
        tag.schema = StringSchema()
        components.addParameters(NPL_TAG_PARAMETER_NAME, tag)

        // add path parameters for protocol IDs
        val protocolID = Parameter()
        // OpenAPI requires path parameters to be required, and the name id must match the {id}
        // placeholder in any path template that uses it.
        protocolID.`in` = "path"
        protocolID.name = "id"
        protocolID.required = true
        protocolID.schema = UUIDSchema()
        components.addParameters(PROTOCOL_ID_PARAMETER_NAME, protocolID)

        // add built-in types
        for ((name, schema) in schemaBuilder.defaultSchemas()) {
            components.addSchemas(name, schema)
        }

        // Each response is keyed by its status code as a string, so 404 is stored under "404".
        addError(components, 400, "Bad Request")
        addError(components, 401, "Unauthorized")
        addError(components, 403, "Forbidden")
        addError(components, 404, "Not Found")
        addError(components, 500, "Internal Server Error")

        api.components(components)

        val paths = Paths()
        // Package paths go in first, and generate merges the protocol paths afterwards.
        for ((name, item) in pathBuilder.packagePaths()) {
            paths.addPathItem(name, item)
        }
        api.paths(paths)

        return api
    }

    private fun addError(components: Components, key: Int, description: String) {
        val response = ApiResponse()
        response.description = description
        response.content = exceptionRef
        components.addResponses(key.toString(), response)
    }

    /**
     * These keys link the security requirements and parameters to their component entries, and
     * API_VERSION is also the info version.
     */
    companion object {
        const val API_VERSION = "1.0"
        const val SECURITY_SCHEME_JWT = "jwt"
        const val SECURITY_SCHEME_OIDC = "oidc"
        const val NPL_TAG_PARAMETER_NAME = "NPL_Tag"
        const val API_VERSION_PARAMETER_NAME = "API_Version"
        const val PROTOCOL_ID_PARAMETER_NAME = "ProtocolID"
    }
}
