/*
 * Serves the API's requests over NPL protocols: it lists the OpenAPI paths for the current tag,
 * builds an OpenAPI document for one package, lists, reads and creates protocol instances, and
 * calls actions on them. Each public method works inside the Transaction it is given and resolves
 * the protocol proto through getProtocolProto, which checks any requested tag against the current
 * one before building the proto id. Request JSON becomes runtime values through parseArguments and
 * the Deserializer, goes to ExecutionService, and results are rendered by the Serializer together
 * with the actions the agent may call, as chosen by getFilteredActionProtos.
 */
package com.valrenia.platform.nplapi

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.valrenia.npl.lang.ActionProto
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.Parameter
import com.valrenia.npl.lang.PartyType
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.AssertionFailedRuntimeErrorException
import com.valrenia.npl.lang.runtime.ElementTypeRuntimeErrorException
import com.valrenia.npl.lang.runtime.EvaluationException
import com.valrenia.npl.lang.runtime.IllegalProtocolStateRuntimeErrorException
import com.valrenia.npl.lang.runtime.MissingArgumentRuntimeErrorException
import com.valrenia.npl.lang.runtime.MultiAgentResolutionRuntimeErrorException
import com.valrenia.npl.lang.runtime.NotFoundException
import com.valrenia.npl.lang.runtime.TagMismatchException
import com.valrenia.npl.lang.runtime.UndefinedActionRuntimeErrorException
import com.valrenia.npl.lang.runtime.UnknownProtocolRuntimeErrorException
import com.valrenia.npl.naming.Tag
import com.valrenia.npl.naming.TaggerUtils
import com.valrenia.npl.naming.TypeNameUtils
import com.valrenia.platform.engine.services.ExecutionService
import com.valrenia.platform.engine.services.management.CodeStoreService
import com.valrenia.platform.engine.services.management.TagService
import com.valrenia.platform.nplapi.openapi.OpenAPIGenerator
import com.valrenia.platform.nplapi.serialization.Deserializer
import com.valrenia.platform.nplapi.serialization.kernelTypeRefResolver
import com.valrenia.platform.nplapi.serialization.Serializer
import com.valrenia.platform.storage.Kernel
import com.valrenia.platform.storage.PartyAssignmentRulesStorage
import com.valrenia.platform.storage.ProtocolMetadataFilter
import com.valrenia.platform.storage.getExistingProto
import com.valrenia.platform.storage.getExistingProtocolState
import com.valrenia.platform.storage.SortPreference
import com.valrenia.platform.storage.Transaction
import io.swagger.v3.oas.models.OpenAPI
import java.time.Instant
import org.apache.http.client.utils.URIBuilder

/**
 * Keeps no per-request state; the serializer and deserializer are created once and shared by every
 * call on this instance.
 */
class NplApiService(
    private val configuration: ApiConfiguration,
    private val kernel: Kernel,
    private val tagService: TagService,
    private val codeStoreService: CodeStoreService,
    private val executionService: ExecutionService,
    private val partyRules: PartyAssignmentRulesStorage,
) {
    /**
     * Used only for the empty object that createProtocolInstance returns when the created state
     * cannot be read back.
     */
    private val jsonNodeFactory = JsonNodeFactory.instance

    /**
     * Built from the same configured base URI that toURLString uses for the previous and next page
     * links.
     */
    private val serializer = Serializer(configuration.baseURI)
    private val deserializer = Deserializer()

    /**
     * Reads every ProtocolProto inside use so the result is closed before filtering. Only protos
     * whose tag equals the current tag are kept, including the case where both are null. Protos
     * without a qualifiedPath are dropped, and distinct makes several protocols in one package
     * yield a single path.
     */
    fun getAvailableApis(tx: Transaction): List<OpenApiPath> {
        val tag = tagService.getCurrentTag(tx)
        return kernel
            .getProtos(tx, ProtocolProto::class)
            .use { it.toList() }
            .filter { it.value.protoId.tag == tag }
            .mapNotNull { it.value.protoId.qualifiedPath }
            .distinct()
            .map { OpenApiPath(it) }
    }

    fun getOpenApi(
        tx: Transaction,
        path: OpenApiPath,
    ): OpenAPI {
        // An empty result is treated as an unknown package and rejected with NotFoundException;
        // otherwise the generator receives the package's protocols and the stored party assignment
        // rules.
        val protocols = codeStoreService.getProtocolProtosInPackage(tx, path.packagePath)

        if (protocols.isEmpty()) {
            throw NotFoundException("No protocol definitions found for package <${path.packagePath}>")
        }
        val openAPIBuilder = OpenAPIGenerator(configuration, path.packagePath)
        return openAPIBuilder.generate(protocols, partyRules.selectPartyAssignments(tx))
    }

    /**
     * Lists one page of instances of a protocol that the agent's claims allow it to see. It
     * fetches one row more than the page size to learn whether a next page exists without
     * counting. The total count is a second query, run only when includeCount is set.
     */
    fun getProtocolList(
        tx: Transaction,
        agent: MultiAgent,
        path: ProtocolPath,
        sortPreference: SortPreference? = null,
        requestedTag: Tag? = null,
        apiFilterParams: ApiFilterParams = ApiFilterParams(),
        paginationParams: ApiPaginationParams = ApiPaginationParams(),
    ): JsonNode {
        // The default page size applies only when the caller gave none; both require checks throw
        // IllegalArgumentException on bad input.
        val pageSize = paginationParams.customPageSize ?: DEFAULT_LIST_PAGE_SIZE

        require(paginationParams.pageNumber > 0) {
            "`page` must be greater than zero."
        }

        require(pageSize in 1..MAX_LIST_PAGE_SIZE) {
            "`pageSize` must be at least 1 and at most $MAX_LIST_PAGE_SIZE."
        }

        val typeRefResolver = tx.kernelTypeRefResolver(kernel)
        val proto = getProtocolProto(tx, requestedTag, path.packagePath, path.protocolName)
        // Pages are 1-based: page 3 with pageSize 25 gives offset 50 and limit 26.
        val offset = (paginationParams.pageNumber - 1) * pageSize
        // Increase limit to check if there are more records
        val limit = pageSize + 1

        // The listing and the count are given the same proto, claims and metadata filter, so the
        // page count agrees with the rows that can be listed.
        val protocols =
            kernel
                .getStatesByProtoId(
                    tx,
                    proto.protoId,
                    offset,
                    limit,
                    agent.claims,
                    sortPreference,
                    ProtocolMetadataFilter(
                        states = apiFilterParams.states,
                        modifiedAfter = apiFilterParams.modifiedAfter,
                        modifiedBefore = apiFilterParams.modifiedBefore,
                        createdAfter = apiFilterParams.createdAfter,
                        createdBefore = apiFilterParams.createdBefore,
                    ),
                ).use { it.toList() }

        // Only compute the total count if requested
        val totalNumberOfProtocols =
            if (paginationParams.includeCount) {
                kernel.getStatesCountByProtoId(
                    tx,
                    proto.protoId,
                    agent.claims,
                    ProtocolMetadataFilter(
                        states = apiFilterParams.states,
                        modifiedAfter = apiFilterParams.modifiedAfter,
                        modifiedBefore = apiFilterParams.modifiedBefore,
                        createdAfter = apiFilterParams.createdAfter,
                        createdBefore = apiFilterParams.createdBefore,
                    ),
                )
            } else {
                null
            }

        // Rounds up: 51 protocols at pageSize 25 gives (51 + 24) / 25 = 3 pages, and 0 protocols
        // gives 0 pages. The result is null when no count was requested.
        val totalNumberOfPages =
            totalNumberOfProtocols?.let {
                (totalNumberOfProtocols + pageSize - 1) / pageSize // Ceiling division on Long values
            }

        // Appended to the built URL with a leading ampersand; this works because toURLString
        // always sets the page parameter first.
        val includeCountString = if (paginationParams.includeCount) "&includeCount=true" else ""

        // No previous link on page 1 or when the requested page returned no rows, so a page number
        // past the end does not link back.
        val prevURL =
            paginationParams.pageNumber.takeIf { protocols.isNotEmpty() && paginationParams.pageNumber > 1 }
                ?.let {
                    toURLString(pageNumber = it - 1, path, paginationParams, apiFilterParams, sortPreference) + includeCountString
                }

        // A next link exists only when the look-ahead row came back: with pageSize 25, receiving
        // 26 rows means page n + 1 has data.
        val nextURL =
            paginationParams.pageNumber
                .takeIf { protocols.size > pageSize }
                ?.let { toURLString(pageNumber = it + 1, path, paginationParams, apiFilterParams, sortPreference) + includeCountString }

        // take drops the look-ahead row so at most pageSize instances are serialized, each paired
        // with the actions this agent may call on it.
        val protocolsWithFilteredActions =
            protocols.take(pageSize).map {
                it to
                    getFilteredActionProtos(
                        tx,
                        state = it,
                        proto.actualType as ProtocolType,
                        agent,
                    )
            }

        return serializer.serialize(
            protocolsWithFilteredActions,
            proto.actualType as ProtocolType,
            typeRefResolver,
            prev = prevURL,
            next = nextURL,
            pageNumber = paginationParams.pageNumber,
            totalNumberOfPages = totalNumberOfPages,
            totalNumberOfProtocols = totalNumberOfProtocols,
        )
    }

    /**
     * Reads one instance through getState, so an id that the agent's claims cannot see or that
     * belongs to another protocol type fails before serialization.
     */
    fun getProtocolInstance(
        tx: Transaction,
        agent: MultiAgent,
        path: ProtocolInstancePath,
        requestedTag: Tag? = null,
    ): JsonNode {
        val typeRefResolver = tx.kernelTypeRefResolver(kernel)
        val proto = getProtocolProto(tx, requestedTag, path.packagePath, path.protocolName)
        val state = getState(tx, agent, proto, path.protocolId)
        val protocolType = proto.actualType as ProtocolType
        val actions = getFilteredActionProtos(tx, state, protocolType, agent)
        return serializer.serialize(
            state,
            protocolType,
            typeRefResolver,
            actions,
        )
    }

    /**
     * Creates an instance from the request body and returns it serialized as the agent sees it,
     * with its callable actions.
     */
    fun createProtocolInstance(
        tx: Transaction,
        agent: MultiAgent,
        path: ProtocolPath,
        body: JsonNode,
        requestedTag: Tag? = null,
    ): JsonNode {
        val typeRefResolver = tx.kernelTypeRefResolver(kernel)
        val proto = getProtocolProto(tx, requestedTag, path.packagePath, path.protocolName)
        val protoId = proto.protoId
        val protocolType = proto.actualType as ProtocolType
        // body.get returns null when the property is absent, so a missing "@parties" object is
        // rejected before any execution happens.
        val partiesNode = body.get("@parties") ?: throw IllegalArgumentException("Property '@parties' not provided")
        // Parties are looked up by name in the protocol's declared order; a declared party absent
        // from "@parties" is left out of the list rather than rejected here.
        val parties =
            protocolType.parties.mapNotNull { party ->
                partiesNode[party]?.let { deserializer.deserialize(it, PartyType) as PartyValue }
            }

        val arguments = parseArguments(tx, protocolType.parameters, body)
        val protoRefValue =
            try {
                executionService.createProtocol(
                    tx,
                    agent,
                    protoId,
                    parties = parties,
                    observers = emptyMap(),
                    args = arguments,
                )
            } catch (evaluationException: EvaluationException) {
                // Errors from evaluation are passed through unwrap, so the listed runtime errors
                // reach the caller directly instead of the wrapping EvaluationException.
                throw evaluationException.unwrap()
            }

        val ref = protoRefValue.value as ProtocolReferenceValue
        // The new state is read again by its id; when the kernel returns nothing, an empty JSON
        // object is the response.
        return kernel.getState(tx, ref.id, null)?.let { state: ProtocolState ->
            getFilteredActionProtos(tx, state, protocolType, agent)
                .let { actionProtos ->
                    serializer.serialize(
                        state,
                        protocolType,
                        typeRefResolver,
                        actionProtos,
                    )
                }
        } ?: jsonNodeFactory.objectNode()
    }

    /**
     * Runs one named action on an existing instance and returns the action's result value,
     * serialized with its own resolved type rather than the protocol's.
     */
    fun callAction(
        tx: Transaction,
        agent: MultiAgent,
        path: ProtocolActionPath,
        body: JsonNode,
        requestedTag: Tag? = null,
    ): JsonNode {
        val typeRefResolver = tx.kernelTypeRefResolver(kernel)
        val proto = getProtocolProto(tx, requestedTag, path.packagePath, path.protocolName)
        val protoId = proto.protoId
        // Called only for its checks: the instance must exist, be visible under the agent's
        // claims, and belong to this proto before the action is run.
        getState(tx, agent, proto, path.protocolId)
        val action =
            (proto.actualType as ProtocolType).actions.find { it.name == path.actionName }
                ?: throw UndefinedActionRuntimeErrorException(path.actionName, protoId)
        // The action's declared type id names its proto; a missing proto is reported as an
        // undefined action as well.
        val actionProto = kernel.getProto(tx, ProtoId.parse(action.type.typeId)) as ActionProto?
        requireNotNull(actionProto) {
            // Throwing inside the lambda makes the caller see UndefinedActionRuntimeErrorException
            // instead of the IllegalArgumentException that requireNotNull would raise.
            throw UndefinedActionRuntimeErrorException(path.actionName, protoId)
        }
        // Arguments are parsed against the action's own parameters, not the protocol's constructor
        // parameters.
        val arguments = parseArguments(tx, actionProto.actualType.parameters, body)

        val protoRefValue =
            try {
                executionService.exerciseAction(
                    tx,
                    agent,
                    null,
                    path.protocolId,
                    null,
                    path.actionName,
                    arguments,
                )
            } catch (evaluationException: EvaluationException) {
                throw evaluationException.unwrap()
            }
        return serializer.serialize(
            protoRefValue.value,
            typeRefResolver(protoRefValue.value.type),
            typeRefResolver,
        )
    }

    /**
     * Each field that is null is left out of the page links built by toURLString.
     */
    data class ApiFilterParams(
        val states: Set<String>? = null,
        val modifiedAfter: Instant? = null,
        val modifiedBefore: Instant? = null,
        val createdAfter: Instant? = null,
        val createdBefore: Instant? = null,
    )

    /**
     * pageNumber is 1-based, a null customPageSize means DEFAULT_LIST_PAGE_SIZE, and includeCount
     * turns on the count query and the total fields in the response.
     */
    data class ApiPaginationParams(
        val pageNumber: Int = 1,
        val customPageSize: Int? = null,
        val includeCount: Boolean = false,
    )

    private fun getProtocolProto(
        tx: Transaction,
        requestedTag: Tag? = null,
        packagePath: String,
        protocolName: String,
    ): ProtocolProto {
        val currentTag = tagService.getCurrentTag(tx)
        /**
         * A mismatch is raised only when both tags are set and differ. If no tag is current, the
         * requested tag is ignored and the untagged id is used; if none is requested, the current
         * tag is used.
         */
        if (currentTag != null && requestedTag != null && currentTag != requestedTag) {
            throw TagMismatchException(requestedTag, currentTag)
        }
        val protoId = protoId(currentTag, packagePath, protocolName)
        /**
         * The cast assumes the id built from the package path and name refers to a protocol proto.
         */
        return kernel.getExistingProto(tx, protoId) as ProtocolProto
    }

    private fun protoId(
        tag: Tag?,
        path: String,
        name: String,
    ): ProtoId {
        // Joins package path and name into one type name; the tag is added only when one is given.
        val typeName = TypeNameUtils.buildTypeName(path, name)
        return ProtoId
            .parse(
                if (tag != null) TaggerUtils.tagWith(typeName, tag) else typeName,
            )
    }

    private fun getState(
        tx: Transaction,
        agent: MultiAgent,
        proto: ProtocolProto,
        protocolId: ProtocolId,
    ): ProtocolState {
        val state = kernel.getExistingProtocolState(tx, protocolId, claims = agent.claims)
        // An id that resolves to a state of a different protocol type is reported as unknown, so a
        // protocol path cannot be used to reach another type's instances.
        if (state.value.type.protoId != proto.protoId) {
            throw UnknownProtocolRuntimeErrorException(protocolId)
        }
        return state
    }

    private fun parseArguments(
        tx: Transaction,
        parameters: List<Parameter>,
        body: JsonNode,
    ): List<Value> {
        // Arguments follow the parameter order of the declaration; body fields that match no
        // parameter are ignored, and the first missing parameter stops parsing.
        return parameters.map { parameter ->
            val argument = body.get(parameter.name) ?: throw MissingArgumentRuntimeErrorException(parameter.name)
            parseArgument(tx, parameter, argument)
        }
    }

    private fun parseArgument(
        tx: Transaction,
        parameter: Parameter,
        argument: JsonNode,
    ): Value {
        // A type resolver is created per argument. Deserializer failures signalled as
        // IllegalArgumentException become an element type error that names the expected type, the
        // JSON node type and the parameter.
        return try {
            val typeRefResolver = tx.kernelTypeRefResolver(kernel)
            deserializer.deserialize(argument, typeRefResolver(parameter.type))
        } catch (e: IllegalArgumentException) {
            throw ElementTypeRuntimeErrorException(
                parameter.type.toDisplayString(),
                argument.nodeType.name,
                parameter.name,
                e.message ?: "IllegalArgumentException",
            )
        }
    }

    // Surfaces selected runtime errors wrapped by the evaluation
    private fun EvaluationException.unwrap(): RuntimeException =
        when (val underlying = this.cause) {
            is IllegalProtocolStateRuntimeErrorException -> underlying
            is MultiAgentResolutionRuntimeErrorException -> underlying
            is AssertionFailedRuntimeErrorException -> underlying
            else -> this
        }

    /**
     * Chooses which actions to return alongside a state. Only exposed actions are considered, and
     * each proto is loaded before any filtering, so a missing proto throws even for an action the
     * state would exclude. The remaining protos must allow the current state, list the agent as a
     * party, and fall within their timeframe for this state.
     */
    private fun getFilteredActionProtos(
        tx: Transaction,
        state: ProtocolState,
        protocolType: ProtocolType,
        agent: MultiAgent,
    ): List<ActionProto> {
        return protocolType.actions
            .filter { it.isExposedAction() }
            .map {
                kernel.getProto<ActionProto>(tx, ProtoId.parse(it.type.typeId))
                    ?: throw UndefinedActionRuntimeErrorException(it.name, state.value.type.protoId)
            }.map { it as ActionProto }
            .filter { it.matchesState(state.value.state) }
            .filter { it.isPartyToAction(state.value, agent) }
            .filter { it.isWithinTimeframe(state) }
    }

    /**
     * Builds the URL for another page with the same filters and sort. States are repeated as separate
     * "state" parameters. pageSize is included only when the caller set it.
     */
    private fun toURLString(
        pageNumber: Int,
        path: ProtocolPath,
        paginationParams: ApiPaginationParams,
        apiFilterParams: ApiFilterParams,
        sortPreference: SortPreference?,
    ) = URIBuilder(configuration.baseURI)
        .setPath(path.canonicalPath())
        .setParameter("page", pageNumber.toString())
        .apply {
            paginationParams.customPageSize?.let { setParameter("pageSize", it.toString()) }
            apiFilterParams.states?.forEach { addParameter("state", it) }
            apiFilterParams.modifiedAfter?.let { setParameter("modifiedAfter", it.toString()) }
            apiFilterParams.modifiedBefore?.let { setParameter("modifiedBefore", it.toString()) }
            apiFilterParams.createdAfter?.let { setParameter("createdAfter", it.toString()) }
            apiFilterParams.createdBefore?.let { setParameter("createdBefore", it.toString()) }
            sortPreference?.let {
                // The sort key's enum name is lowercased, and sortAscending maps to "asc" or
                // "desc", so a descending sort adds "desc".
                setParameter(PROTOCOL_LIST_SORT_TYPE_PROPERTY, it.sortKey.name.lowercase())
                setParameter(PROTOCOL_LIST_SORT_ORDER_PROPERTY, if (it.sortAscending) "asc" else "desc")
            }
        }
        .build()
        .toString()

    /**
     * The default size applies when no page size is given; getProtocolList rejects any page size
     * outside 1 to MAX_LIST_PAGE_SIZE.
     */
    companion object {
        const val DEFAULT_LIST_PAGE_SIZE = 25
        const val MAX_LIST_PAGE_SIZE = 100
    }
}
