// Stand-in for the history service that 001's HistoryHttpClient and HistoryAdminHttpClient call:
// readiness, the historical states of a protocol as server-sent events, and anonymizing them
// (removing the states of a time range and counting what went). It holds the historical states it
// is given, as JSON objects of the ApiHistoryProtocolState shape.
package com.valrenia.platform.stubs.history

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZonedDateTime
import java.util.UUID
import java.util.concurrent.Executors

private val mapper = jacksonObjectMapper()

private val STATES = Regex("/admin/history/streams/states/([^/]+)")

private val ANONYMIZE = Regex("/admin/history/anonymize/([^/]+)")

/**
 * Each state needs `id` (the protocol id), `version`, `modified` (ISO date-time) and `commandId`;
 * the rest of the object is sent as it is.
 */
class HistoryServer(
    states: List<ObjectNode>,
    private val host: String = "127.0.0.1",
) : AutoCloseable {
    private val states = states.toMutableList()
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
            val path = ex.requestURI.path
            val query = parseQuery(ex.requestURI.rawQuery)
            val states = STATES.matchEntire(path)
            val anonymize = ANONYMIZE.matchEntire(path)
            when {
                ex.requestMethod == "GET" && path == "/actuator/health" -> reply(ex, 200, mapOf("status" to "UP"))
                ex.requestMethod == "GET" && states != null -> stream(ex, select(UUID.fromString(states.groupValues[1]), query))
                ex.requestMethod == "DELETE" && anonymize != null -> {
                    val selected = select(UUID.fromString(anonymize.groupValues[1]), query)
                    if (query["dryRun"] != "true") synchronized(this.states) { this.states.removeAll(selected) }
                    reply(
                        ex,
                        200,
                        mapOf(
                            "deletedCommands" to selected.map { it["commandId"].asText() }.distinct().size,
                            "deletedStates" to selected.size,
                            // it holds no notifications
                            "deletedNotifications" to 0,
                        ),
                    )
                }
                else -> reply(ex, 404, mapOf("message" to "${ex.requestMethod} $path"))
            }
        } catch (e: Exception) {
            reply(ex, 400, mapOf("message" to (e.message ?: e.toString())))
        } finally {
            ex.close()
        }
    }

    /** The states of [protocolId] modified at or after `from` and before `until`, by version. */
    private fun select(protocolId: UUID, query: Map<String, String>): List<ObjectNode> {
        val from = query["from"]?.let { ZonedDateTime.parse(it).toInstant() } ?: Instant.MIN
        val until = query["until"]?.let { ZonedDateTime.parse(it).toInstant() } ?: Instant.MAX
        return synchronized(states) {
            states.filter {
                val modified = ZonedDateTime.parse(it["modified"].asText()).toInstant()
                UUID.fromString(it["id"].asText()) == protocolId && modified >= from && modified < until
            }.sortedBy { it["version"].asLong() }
        }
    }

    private fun stream(ex: HttpExchange, selected: List<ObjectNode>) {
        ex.responseHeaders.add("Content-Type", "text/event-stream;charset=UTF-8")
        ex.sendResponseHeaders(200, 0)
        selected.forEach { ex.responseBody.write("data:${mapper.writeValueAsString(it)}\n\n".toByteArray(Charsets.UTF_8)) }
    }

    companion object {
        /** Reads a JSON array of states. */
        fun read(file: File): List<ObjectNode> = mapper.readValue(file)
    }
}

private fun parseQuery(query: String?): Map<String, String> =
    (query ?: "").split("&").filter { it.isNotEmpty() }.associate {
        val (name, value) = (it.split("=", limit = 2) + "").take(2).map { part -> URLDecoder.decode(part, Charsets.UTF_8) }
        name to value
    }

private fun reply(ex: HttpExchange, status: Int, body: Any) {
    val bytes = mapper.writeValueAsBytes(body)
    ex.responseHeaders.add("Content-Type", "application/json")
    ex.sendResponseHeaders(status, bytes.size.toLong())
    ex.responseBody.write(bytes)
}

/** Arguments: port (0 = a free one) and the states file; or env HISTORY_PORT, HISTORY_STATES, HISTORY_HOST. */
fun main(args: Array<String>) {
    val port = (args.getOrNull(0) ?: System.getenv("HISTORY_PORT") ?: "0").toInt()
    val file = args.getOrNull(1) ?: System.getenv("HISTORY_STATES")
    val server = HistoryServer(file?.let { HistoryServer.read(File(it)) } ?: emptyList(), System.getenv("HISTORY_HOST") ?: "127.0.0.1")
    server.start(port)
    println("history stand-in at ${server.url()}")
}
