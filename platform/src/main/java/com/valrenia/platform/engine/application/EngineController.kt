/*
 * Serves the engine's REST operations: it turns request models into engine values, runs the work
 * in a transaction and turns the results back into API models. Most handlers resolve the caller
 * from the bearer token first, outside the transaction. They then call tm.run to write or tm.read
 * to read, and ExecutionService, StreamService or MultinodeService does the work inside.
 * ApiValueConsumer converts incoming values and ApiValueProducer converts outgoing ones. When a
 * lookup finds nothing, the handler throws NoSuchItemException. receiveActionMessage is the
 * exception: it looks up the party and action through the token carried in the message.
 */
package com.valrenia.platform.engine.application

import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.platform.api.EngineApi
import com.valrenia.platform.api.models.ApiActionMessageIn
import com.valrenia.platform.api.models.ApiActionMessageOut
import com.valrenia.platform.api.models.ApiClaims
import com.valrenia.platform.api.models.ApiCommand
import com.valrenia.platform.api.models.ApiProtocolInstantiation
import com.valrenia.platform.api.models.ApiProtocolState
import com.valrenia.platform.api.models.ApiToken
import com.valrenia.platform.api.models.ApiTokenBindingRequest
import com.valrenia.platform.api.models.ApiTokenRequest
import com.valrenia.platform.api.models.ApiValue
import com.valrenia.platform.api.models.ApiValueResponse
import com.valrenia.platform.api.models.IdType
import com.valrenia.platform.engine.api.values.ApiValueProducer
import com.valrenia.platform.engine.api.values.ApiVersionedProtocolState
import com.valrenia.platform.engine.services.ApiValueConsumer
import com.valrenia.platform.engine.services.CommitResultBundle
import com.valrenia.platform.engine.services.ExecutionService
import com.valrenia.platform.engine.services.StreamService
import com.valrenia.platform.engine.services.multinode.InsufficientClaimsException
import com.valrenia.platform.engine.services.multinode.MultinodeService
import com.valrenia.platform.multinode.token.Token
import com.valrenia.platform.storage.TransactionManager
import com.valrenia.platform.storage.nonpersistent.MemoryKernel
import java.util.UUID
import java.util.stream.Stream
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.RestController
import com.valrenia.platform.engine.api.values.ApiActionMessageOut as apiActionMessageOut
import com.valrenia.platform.engine.api.values.ApiValueResponse as apiValueResponse

/** The `/api/engine` routes and `POST /messages` (EngineApi), as the caller of the bearer token. */
@RestController
class EngineController(
    private val kernel: MemoryKernel,
    private val tm: TransactionManager,
    private val execution: ExecutionService,
    private val streams: StreamService,
    private val consumer: ApiValueConsumer,
    private val multinode: MultinodeService,
) : EngineApi {
    /**
     * Returns the command's source paths mapped to their file ids, read in one read transaction.
     */
    override fun listSources(commandId: UUID): ResponseEntity<Map<String, UUID>> =
        ResponseEntity.ok(tm.read { execution.getSourcePathIds(it, CommandId(commandId)) })

    /**
     * When no source exists for the file id, this throws NoSuchItemException with
     * IdType.ENVIRONMENTID and the file id.
     */
    override fun getSource(fileId: UUID): ResponseEntity<String> =
        ResponseEntity.ok(tm.read { execution.getSource(it, fileId) }?.content ?: throw NoSuchItemException(IdType.ENVIRONMENTID, fileId.toString()))

    override fun createProtocol(apiProtocolInstantiation: ApiProtocolInstantiation): ResponseEntity<ApiValueResponse> {
        // The agent is resolved before the transaction opens, so the transaction block only needs
        // tx.
        val agent = caller()
        return ResponseEntity.ok(
            tm.run { tx ->
                with(apiProtocolInstantiation) {
                    // Parties and observers are converted without the transaction, while arguments
                    // are converted with it. Absent observers and arguments count as empty.
                    response(execution.createProtocol(tx, agent, ProtoId.parse(prototypeId), parties.map(consumer::toPartyValue), observers.orEmpty().mapValues { consumer.toPartyValue(it.value) }, arguments.orEmpty().map { consumer.toValue(tx, it) }))
                }
            },
        )
    }

    /**
     * The caller parameter is the party name given to exerciseAction and is separate from the
     * token's agent. version may be null.
     */
    override fun selectAction(protocolId: UUID, action: String, arguments: List<ApiValue>, version: Long?, caller: String?): ResponseEntity<ApiValueResponse> {
        val agent = caller()
        return ResponseEntity.ok(tm.run { tx -> response(execution.exerciseAction(tx, agent, caller, ProtocolId(protocolId), version, action, arguments.map { consumer.toValue(tx, it) })) })
    }

    override fun changeProtocolAccess(protocolId: UUID, partyName: String, claims: ApiClaims, isObserver: Boolean?): ResponseEntity<Void> {
        val agent = caller()
        // A null isObserver is treated as false.
        tm.run { execution.changeProtocolAccess(it, agent, ProtocolId(protocolId), partyName, isObserver == true, consumer.toClaims(claims)) }
        return ResponseEntity.ok().build()
    }

    override fun getCommandById(commandId: UUID): ResponseEntity<ApiCommand> {
        val claims = caller().claims
        // A null result from getCommand becomes NoSuchItemException with IdType.STATEID and the
        // command id.
        val command = tm.read { execution.getCommand(it, CommandId(commandId), claims) } ?: throw NoSuchItemException(IdType.STATEID, commandId.toString())
        return ResponseEntity.ok(ApiValueProducer.toApiCommand(command))
    }

    override fun getProtocolStateById(protocolId: UUID, metadata: Boolean?): ResponseEntity<ApiProtocolState> {
        val claims = caller().claims
        // A null metadata flag counts as false, and the same flag controls both the read and the
        // conversion.
        val state = tm.read { execution.getProtocolState(it, ProtocolId(protocolId), claims, metadata == true) }
        return ResponseEntity.ok(ApiValueProducer.toApiProtocolState(state, metadata == true))
    }

    /**
     * Both current-state routes share currentStates. This one wraps the collected list in a
     * Stream, which the objectMapper's Jdk8Module can write as a body.
     */
    override fun getCurrentProtocolStates(prototypeId: String?, currentState: String?): ResponseEntity<Stream<ApiProtocolState>> =
        ResponseEntity.ok(currentStates(prototypeId, currentState).stream())

    override fun getCurrentProtocolIds(prototypeId: String?, currentState: String?): ResponseEntity<List<String>> =
        ResponseEntity.ok(currentStates(prototypeId, currentState).map { it.id.toString() })

    /**
     * Collects the states visible under the caller's claims. A null prototypeId is passed on as
     * null, and any given one is parsed with ProtoId.parse.
     */
    private fun currentStates(prototypeId: String?, currentState: String?): List<ApiProtocolState> {
        val claims = caller().claims
        // block() waits for the whole flux inside the read transaction, so every state is gathered
        // before the transaction ends. An empty flux gives an empty list.
        return tm.read { tx -> streams.getCurrentProtocolStates(tx, prototypeId?.let(ProtoId::parse), currentState = currentState, metadata = false, claims = claims).collectList().block()!! }
    }

    override fun createToken(apiTokenRequest: ApiTokenRequest): ResponseEntity<ApiToken> {
        val agent = caller()
        // The token is created in a write transaction as the calling agent and returned as it is.
        return ResponseEntity.ok(tm.run { multinode.createProtocolToken(it, agent, apiTokenRequest) })
    }

    override fun revokeToken(apiToken: ApiToken): ResponseEntity<Void> {
        val agent = caller()
        // If revokeProtocolToken returns false, this throws NoSuchItemException with
        // IdType.STATEID and the token text.
        if (!tm.run { multinode.revokeProtocolToken(it, agent, apiToken.token) }) throw NoSuchItemException(IdType.STATEID, apiToken.token)
        return ResponseEntity.ok().build()
    }

    override fun bindToken(protocolId: UUID, notification: String, apiTokenBindingRequest: ApiTokenBindingRequest): ResponseEntity<Void> {
        val agent = caller()
        // Binds the token to the named notification of this protocol in a write transaction.
        tm.run { multinode.bindToken(it, agent, ProtocolId(protocolId), notification, apiTokenBindingRequest) }
        return ResponseEntity.ok().build()
    }

    /** Another node calls the action its token names, as the token's party. */
    override fun receiveActionMessage(apiActionMessageIn: ApiActionMessageIn): ResponseEntity<ApiActionMessageOut> =
        ResponseEntity.ok(
            tm.run { tx ->
                val context = kernel.retrieveTokenContext(tx, Token(apiActionMessageIn.token)) ?: throw InsufficientClaimsException()
                // Missing arguments become an empty list before conversion.
                val args = apiActionMessageIn.arguments.orEmpty().map { consumer.toValue(tx, it) }
                // The action runs as agent "multinode" with the token party's claims, under the
                // bound party name, protocol and action name, and with a null version.
                val result = execution.exerciseAction(tx, MultiAgent("multinode", context.party.claims), context.partyName, context.protocolId, null, context.actionName, args)
                // Only the action's value is returned; the command id and state versions that
                // response() adds are left out.
                apiActionMessageOut(ApiValueProducer.toApiValue(result.value))
            },
        )

    /**
     * Builds a response from the commit: the converted value, the command id, and the protocol id
     * and version of each state in the commit result.
     */
    private fun response(bundle: CommitResultBundle) =
        apiValueResponse(ApiValueProducer.toApiValue(bundle.value), bundle.result.commandId.uuid, bundle.result.states.map { ApiVersionedProtocolState(it.protocolId.uuid, it.version) })
}
