/*
 * Runs two TestEngines as two nodes. The seller deploys Quoter, and its MultinodeService creates,
 * revokes and recreates a token for the quote action. A RemoteNodeServer hands each incoming
 * message to receive, which exercises the token's action on the seller engine. The buyer binds the
 * token to its Iou's Quote notification, starts message delivery and exercises ask. The answer
 * then resumes the Iou through onQuote, which stores the answer in quote and moves the Iou to
 * quoted.
 */
package com.valrenia.platform.engine.services.multinode

import com.fasterxml.jackson.databind.JsonNode
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.platform.api.models.ApiTokenBindingRequest
import com.valrenia.platform.api.models.ApiTokenRequest
import com.valrenia.platform.api.models.ApiValue
import com.valrenia.platform.engine.api.values.ApiValueProducer
import com.valrenia.platform.engine.services.ApiValueConsumer
import com.valrenia.platform.engine.services.TestEngine
import com.valrenia.platform.engine.services.agent
import com.valrenia.platform.engine.services.party
import com.valrenia.platform.engine.services.protoId
import com.valrenia.platform.json.mapper.Marshal
import com.valrenia.platform.multinode.token.Token
import com.valrenia.platform.storage.nonpersistent.MemoryListener
import com.valrenia.platform.stubs.node.RemoteNodeServer
import java.math.BigDecimal
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * A one-state protocol whose quote returns amount plus margin. With margin 5, quote(50) returns
 * 55.
 */
private val QUOTER =
    """
    package quotes;

    @api
    protocol[seller] Quoter(var margin: Number) {
        initial state open;

        @api permission[seller] quote(amount: Number) returns Number | open {
            return amount + margin;
        }
    }
    """.trimIndent()

/** Tokens are created, revoked and bound; a @multinode notification reaches another node, whose answer resumes the protocol. */
class MultinodeServiceTest {
    // MultinodeService over this engine's kernel and execution. A test can pass its own
    // MessageProvider to choose the listener that delivery reads.
    private fun TestEngine.multinode(provider: MessageProvider = DefaultMessageProvider(kernel, kernel.listener)) =
        MultinodeService(kernel, execution, DefaultMultinodeMessageClient(), ApiValueConsumer(kernel), provider)

    /** The receiving side of a message, as an engine node runs it: the token's action, as the token's party. */
    private fun TestEngine.receive(token: String, arguments: List<JsonNode>): JsonNode? =
        tx { tx ->
            kernel.retrieveTokenContext(tx, Token(token))?.let { context ->
                val args = arguments.map { ApiValueConsumer(kernel).toValue(tx, Marshal.mapper.treeToValue(it, ApiValue::class.java)) }
                // Acts as a MultiAgent named "<message>" that carries the token's party claims,
                // under the token's party name. An unknown token has no context, and the reply is
                // null.
                val result = execution.exerciseAction(tx, MultiAgent("<message>", context.party.claims), context.partyName, context.protocolId, null, context.actionName, args)
                // The result is turned back into ApiValue JSON, which the server sends as the
                // reply.
                Marshal.mapper.valueToTree(ApiValueProducer.toApiValue(result.value))
            }
        }

    @Test
    fun `a token is created, revoked and bound, and a quote from another node resumes the protocol`() {
        val seller = TestEngine()
        seller.deploy("q1", "quotes/quoter.npl" to QUOTER)
        // Sam creates a Quoter with margin 5 as its seller.
        val quoter = seller.tx { (seller.execution.createProtocol(it, agent("sam"), protoId("q1", "/quotes/Quoter"), listOf(party("sam")), args = listOf(NumberValue(BigDecimal(5)))).value as ProtocolReferenceValue).id }
        // Every request asks for the quote action as the seller role of the given protocol.
        fun tokenRequest(id: ProtocolId) = ApiTokenRequest().apply { protocolId = id.uuid; caller = "seller"; action = "quote" }
        val sellerNode = seller.multinode()
        val revoked = seller.tx { sellerNode.createProtocolToken(it, agent("sam"), tokenRequest(quoter)) }.token
        // The first revoke returns true, and a second revoke of the same token returns false.
        assertTrue(seller.tx { sellerNode.revokeProtocolToken(it, agent("sam"), revoked) })
        assertFalse(seller.tx { sellerNode.revokeProtocolToken(it, agent("sam"), revoked) })
        // The revoked token is done with, so a fresh one is created for the exchange.
        val token = seller.tx { sellerNode.createProtocolToken(it, agent("sam"), tokenRequest(quoter)) }.token

        // The server passes each token and its argument list to receive on the seller engine.
        RemoteNodeServer({ t, arguments -> seller.receive(t, arguments) }).use { remote ->
            remote.start()
            val buyer = TestEngine()
            val iou = buyer.iou()
            // The listener keeps what it emits until delivery subscribes, which happens on another thread.
            val listener = with(buyer.kernel.listener) { MemoryListener(notifications, protos, commands, states, taskStateChanges, notifyMessages.replay().autoConnect(0)) }
            // Delivery reads notifyMessages from the replaying listener built just above, not from
            // the kernel's own.
            val buyerNode = buyer.multinode(DefaultMessageProvider(buyer.kernel, listener))
            // Bob binds the token to the Iou's Quote notification and points it at the remote
            // server's URL.
            buyer.tx { buyerNode.bindToken(it, agent("bob"), iou, "Quote", ApiTokenBindingRequest().apply { this.token = token; node = remote.url() }) }
            // Delivery runs with the buyer's transaction manager; it is started before ask and
            // disposed in finally.
            val delivery = buyerNode.messages(buyer.transactionManager).subscribe()
            try {
                // ask(50) notifies Quote(50), and the remote answer resumes the Iou in onQuote.
                buyer.tx { buyer.execution.exerciseAction(it, agent("bob"), protocolId = iou, actionName = "ask", args = listOf(NumberValue(BigDecimal(50)))) }

                // The answer arrives on another thread, so the state is polled for up to ten
                // seconds.
                val deadline = System.currentTimeMillis() + 10_000
                fun state() = buyer.read { buyer.execution.getProtocolState(it, iou, null, false) }.value
                while (state().state.name == "unpaid" && System.currentTimeMillis() < deadline) Thread.sleep(100)
                assertEquals("quoted", state().state.name)
                // 50 plus the seller's margin of 5 gives 55, the value stored in quote.
                assertEquals(NumberValue(BigDecimal(55)), state().frame.slots["quote"])
            } finally {
                delivery.dispose()
            }
        }
    }
}
