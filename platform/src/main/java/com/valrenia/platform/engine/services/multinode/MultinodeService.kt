/*
 * Relays notifications from protocols to other nodes, and manages the tokens and token bindings
 * that authorize those calls. `messages` subscribes to the message provider on a bounded elastic
 * scheduler and handles each message in its own transaction. The handler resolves the
 * notification's token binding, the protocol state, the caller and the calling party. It then
 * sends the action message, acknowledges the message unless delivery failed recoverably, and may
 * resume the protocol with the outcome. `createProtocolToken`, `revokeProtocolToken` and
 * `bindToken` each check the agent's claims against a party before writing to the kernel.
 */
package com.valrenia.platform.engine.services.multinode

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.Message
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.NotificationProto
import com.valrenia.npl.lang.NotificationType
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.Sequenced
import com.valrenia.npl.lang.hasMultinodeAnnotation
import com.valrenia.npl.lang.runtime.InvalidCallerRuntimeErrorException
import com.valrenia.npl.lang.runtime.UndefinedActionRuntimeErrorException
import com.valrenia.platform.api.models.ApiToken
import com.valrenia.platform.api.models.ApiTokenBindingRequest
import com.valrenia.platform.api.models.ApiTokenRequest
import com.valrenia.platform.engine.api.values.ApiValueProducer
import com.valrenia.platform.engine.api.values.apiNotifyFailureValue
import com.valrenia.platform.engine.api.values.apiNotifySuccessValue
import com.valrenia.platform.engine.services.ApiValueConsumer
import com.valrenia.platform.engine.services.ExecutionService
import com.valrenia.platform.multinode.token.Token
import com.valrenia.platform.multinode.token.TokenBinding
import com.valrenia.platform.storage.Kernel
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.TransactionManager
import com.valrenia.platform.storage.getExistingProto
import com.valrenia.platform.storage.getExistingProtocolState
import java.net.MalformedURLException
import java.net.URL
import java.time.Instant
import reactor.core.publisher.Flux
import reactor.core.scheduler.Schedulers

class MultinodeService internal constructor(
    private val kernel: Kernel,
    private val executionService: ExecutionService,
    private val client: MultinodeMessageClient,
    private val apiValueConsumer: ApiValueConsumer,
    private val messageProvider: MessageProvider,
) {
    /**
     * A second consumer built from the kernel, used only to turn token requests into token
     * contexts; the injected `apiValueConsumer` converts resume values.
     */
    private val extractor = ApiValueConsumer(kernel)

    /**
     * Each missing lookup below logs and returns before sending, so the message is neither
     * delivered nor acknowledged.
     */
    private fun handleMultinodeNotificationMessage(
        tx: Transaction,
        msg: Sequenced<Message>,
    ) {
        val n = msg.value.notification

        val tokenBinding = kernel.retrieveTokenBinding(tx, n.simpleName(), n.protocolId)

        if (tokenBinding == null) {
            logger.error { "Token binding missing for notification '${n.protoId}' on protocol instance ${n.protocolId.uuid}'." }
            return
        }

        val state = kernel.getState(tx, n.protocolId, claims = null)

        if (state == null) {
            logger.error { "State missing for notification '${n.protoId}' on protocol instance ${n.protocolId.uuid}'." }
            return
        }

        // Only the first agent's caller is used; its slot in the state frame must hold a
        // `PartyValue`.
        val caller = n.agents.firstOrNull()?.caller

        if (caller == null) {
            logger.error { "Caller (agent) missing for notification '${n.protoId}' on protocol instance ${n.protocolId.uuid}'." }
            return
        }

        val party = state.value.frame.slots[caller] as? PartyValue

        if (party == null) {
            logger.error { "Party missing on state for notification '${n.protoId}' on protocol instance ${n.protocolId.uuid}'" }
            return
        }

        val deliveryResult = client.sendActionMessage(tokenBinding, n.arguments)

        // Success and unrecoverable errors acknowledge this sequence number; a recoverable error
        // leaves it unacknowledged.
        if (deliveryResult !is MessageDeliveryResult.RecoverableError) {
            kernel.messageSentAck(tx, msg.sequence)
        }

        // When the notification names a resume action, it is exercised as agent "<message>" with
        // the caller party's claims. The argument is a success value wrapping the response, or the
        // failure value. A recoverable error yields null, so no resume happens.
        n.resume?.let {
            val resumeValue =
                when (deliveryResult) {
                    is MessageDeliveryResult.Success -> apiNotifySuccessValue(deliveryResult.response)
                    is MessageDeliveryResult.UnrecoverableError -> apiNotifyFailureValue
                    is MessageDeliveryResult.RecoverableError -> null
                }

            if (resumeValue != null) {
                executionService.exerciseAction(
                    tx,
                    MultiAgent("<message>", Claims(party)),
                    caller,
                    n.protocolId,
                    null,
                    it,
                    listOf(apiValueConsumer.toValue(tx, resumeValue)),
                )
            }
        }
    }

    /**
     * `doOnNext` runs the handler inside `transactionManager.run`, one transaction per message.
     * `onErrorContinue` logs an element whose processing threw and keeps the stream running
     * instead of terminating it.
     */
    fun messages(transactionManager: TransactionManager): Flux<Sequenced<Message>> {
        logger.info { "Starting multi-node message handler." }

        return messageProvider
            .messages(transactionManager)
            .subscribeOn(Schedulers.boundedElastic())
            .doOnNext { msg ->
                transactionManager.run { tx ->
                    handleMultinodeNotificationMessage(tx, msg)
                }
            }.onErrorContinue { t, _ ->
                logger.error(t) { "Error processing multi-node message." }
            }
    }

    /**
     * Issues a token only if the requested action is declared on the protocol type, the requested
     * caller names a party slot, and that party matches the agent's claims. The stored context
     * also records the current state version.
     */
    fun createProtocolToken(
        tx: Transaction,
        agent: MultiAgent,
        request: ApiTokenRequest,
    ): ApiToken {
        val protocolId = ProtocolId(request.protocolId)
        val state = kernel.getExistingProtocolState(tx, protocolId, claims = null)
        val protoId = state.value.type.protoId
        val proto = kernel.getExistingProto(tx, protoId) as ProtocolProto
        val protocolType = proto.actualType as ProtocolType

        if (request.action !in protocolType.actions.map { a -> a.name }) {
            throw UndefinedActionRuntimeErrorException(request.action, protoId)
        }

        // For example, a caller name with no slot, or a slot that is not a `PartyValue`, throws
        // with the list of declared parties.
        val caller = (state.value.frame.slots[request.caller] as? PartyValue) ?: throw InvalidCallerRuntimeErrorException(request.caller, protocolType.parties)

        if (!caller.matches(agent.claims)) {
            throw InsufficientClaimsException()
        }

        val token = Token.generate()
        val tokenContext = extractor.toTokenContext(request, state.version, caller, token)

        // A false result from the kernel means nothing was stored, and this throws
        // `IllegalStateException`.
        if (!kernel.storeTokenContext(tx, tokenContext)) {
            error("Error storing token.")
        }

        return ApiValueProducer.toApiToken(tokenContext)
    }

    /**
     * Returns false when no context exists for the token id. Otherwise only an agent matching the
     * party stored in the context may revoke, and the kernel's result is returned.
     */
    fun revokeProtocolToken(
        tx: Transaction,
        agent: MultiAgent,
        tokenId: String,
    ): Boolean {
        val token = Token(tokenId)
        val tokenContext = kernel.retrieveTokenContext(tx, token) ?: return false

        return if (tokenContext.party.matches(agent.claims)) {
            kernel.revokeToken(tx, token)
        } else {
            throw InsufficientClaimsException()
        }
    }

    fun bindToken(
        tx: Transaction,
        agent: MultiAgent,
        protocolId: ProtocolId,
        notificationName: String,
        apiTokenBindingRequest: ApiTokenBindingRequest,
    ) {
        val token = Token(apiTokenBindingRequest.token)
        val node =
            try {
                // Parsing the node URL happens first, so a malformed value fails as
                // `IllegalArgumentException` before any state is read.
                URL(apiTokenBindingRequest.node)
            } catch (e: MalformedURLException) {
                throw IllegalArgumentException("Malformed URL for field 'node': ${e.message}", e)
            }

        val state = kernel.getExistingProtocolState(tx, protocolId, claims = null)
        val protoId = state.value.type.protoId
        val proto = kernel.getExistingProto(tx, protoId) as ProtocolProto

        requireNotificationIsValidBindingTarget(tx, proto, notificationName)

        val protocolType = proto.actualType as ProtocolType

        // The agent must match at least one party of the protocol type. `getValue` throws if a
        // party has no slot, and the cast throws if the slot is not a `PartyValue`.
        if (protocolType.parties.none { party ->
                (state.value.frame.slots.getValue(party) as PartyValue).matches(agent.claims)
            }
        ) {
            throw InsufficientClaimsException()
        }

        // The binding is keyed by notification name and protocol instance, the same pair the
        // message handler uses to look it up, and is stamped with the current time.
        val tokenBinding = TokenBinding(notificationName, protocolId, token, node, Instant.now())

        if (!kernel.storeTokenBinding(tx, tokenBinding)) {
            error("Token binding could not be stored.")
        }
    }

    /**
     * The name must resolve to exactly one notify prototype of this protocol, and that
     * notification must carry the multinode annotation; either failure throws
     * `IllegalArgumentException`.
     */
    private fun requireNotificationIsValidBindingTarget(
        tx: Transaction,
        protocolProto: ProtocolProto,
        notificationName: String,
    ) {
        val protoId = protocolProto.singleOrNullNotify(notificationName)

        if (protoId == null) {
            throw IllegalArgumentException("Notification '$notificationName' does not apply to protocols of type '${protocolProto.type.prototypeId}'.")
        }

        val notificationProto = kernel.getExistingProto(tx, protoId) as NotificationProto

        if (!hasMultinodeAnnotation((notificationProto.actualType as NotificationType).annotations)) {
            throw IllegalArgumentException("Notification '$notificationName' ('$protoId') is not '@multinode'-annotated.")
        }
    }
}
