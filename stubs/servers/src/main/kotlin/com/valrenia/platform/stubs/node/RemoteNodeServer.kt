// Stand-in for another engine node, the receiving side of multinode messages: 006's
// DefaultMultinodeMessageClient POSTs an ApiActionMessageIn (`token`, `arguments` as API values
// in JSON) to `{node}/messages` and reads back an ApiActionMessageOut (`result`, an API value).
// The node acts on the tokens it knows: [act] gets the token and the arguments and gives the
// result, or null for a token the node does not know (404). A malformed message gets 400. Run on
// its own, it knows the tokens it is given and answers with the sum of the Number arguments.
package com.valrenia.platform.stubs.node

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.util.concurrent.Executors

private val mapper = jacksonObjectMapper()

class RemoteNodeServer(
    private val act: (token: String, arguments: List<JsonNode>) -> JsonNode?,
    private val host: String = "127.0.0.1",
) : AutoCloseable {
    private var server: HttpServer? = null

    /** Starts on [port] (0 takes a free one) and returns the port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(host, port), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool()
        s.start()
        server = s
        return s.address.port
    }

    fun url(): String = "http://$host:${server!!.address.port}"

    override fun close() {
        server?.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        try {
            if (ex.requestMethod != "POST" || ex.requestURI.path != "/messages") {
                reply(ex, 404, mapOf("message" to "${ex.requestMethod} ${ex.requestURI.path}"))
                return
            }
            val message = try {
                mapper.readTree(ex.requestBody).also { require(it["token"].isTextual && it["arguments"].isArray) }
            } catch (e: Exception) {
                reply(ex, 400, mapOf("message" to "Not an action message"))
                return
            }
            val result = act(message["token"].asText(), message["arguments"].toList())
            if (result == null) reply(ex, 404, mapOf("message" to "Unknown token")) else reply(ex, 200, mapOf("result" to result))
        } catch (e: Exception) {
            reply(ex, 500, mapOf("message" to (e.message ?: e.toString())))
        } finally {
            ex.close()
        }
    }

    companion object {
        /** Knows [tokens] and answers each with the sum of the Number arguments. */
        fun summing(tokens: Set<String>): (String, List<JsonNode>) -> JsonNode? = { token, arguments ->
            if (token !in tokens) {
                null
            } else {
                val sum = arguments.filter { it["nplType"]?.asText() == "number" }.fold(BigDecimal.ZERO) { acc, it -> acc + it["value"].decimalValue() }
                mapper.createObjectNode().put("nplType", "number").put("value", sum)
            }
        }
    }
}

private fun reply(ex: HttpExchange, status: Int, body: Any) {
    val bytes = mapper.writeValueAsBytes(body)
    ex.responseHeaders.add("Content-Type", "application/json")
    ex.sendResponseHeaders(status, bytes.size.toLong())
    ex.responseBody.write(bytes)
}

/** Arguments: port (0 = a free one) and the tokens it knows, comma-separated; or env NODE_PORT, NODE_TOKENS, NODE_HOST. */
fun main(args: Array<String>) {
    val port = (args.getOrNull(0) ?: System.getenv("NODE_PORT") ?: "0").toInt()
    val tokens = (args.getOrNull(1) ?: System.getenv("NODE_TOKENS") ?: "").split(",").filter { it.isNotBlank() }.toSet()
    val server = RemoteNodeServer(RemoteNodeServer.summing(tokens), System.getenv("NODE_HOST") ?: "127.0.0.1")
    server.start(port)
    println("remote node stand-in at ${server.url()}")
}
