/*
 * Drives NplApiService through the test engine. Each test deploys the order source, creates orders
 * as the seller and lists them two per page as the buyer. It follows the @next and @prev links,
 * reads an instance and calls actions. Writes go through tx and reads through read, each in its
 * own transaction, so every call sees what earlier calls committed.
 */
package com.valrenia.platform.nplapi

import com.fasterxml.jackson.databind.node.ObjectNode
import com.valrenia.npl.lang.runtime.ElementTypeRuntimeErrorException
import com.valrenia.npl.lang.runtime.MissingArgumentRuntimeErrorException
import com.valrenia.platform.storage.SortOptions
import com.valrenia.platform.storage.SortPreference
import java.math.BigDecimal
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

/** Create, list page by page, read and act through NplApiService, as the engine's /npl routes call it. */
class NplApiServiceTest {
    private val engine = NplApiEngine()
    private val api = engine.api
    private val orders = NplApiPath.of(URI("/npl/shop/Order/")) as ProtocolPath

    /**
     * Builds a create body that names the seller and the buyer by their party claims.
     */
    private fun order(name: String, price: String) =
        json(
            """{"@parties": {"seller": {"claims": {"party": ["alice"]}}, "buyer": {"claims": {"party": ["bob"]}}},
               "item": {"name": "$name", "price": $price}, "size": "large"}""",
        )

    private fun page(uri: String) =
        NplApiPath.of(URI(uri)).let { path ->
            fun param(name: String) = Regex("[?&]$name=(\\w+)").find(uri)?.groupValues?.get(1)
            // Sorting is ascending unless order=desc, and an unknown sort name fails the !!
            // assertion.
            val sort = param("sort")?.let { SortPreference(SortOptions.fromValueOrNull(it)!!, param("order") != "desc") }
            engine.read { api.getProtocolList(it, agent("bob"), path as ProtocolPath, sort, paginationParams = NplApiService.ApiPaginationParams(param("page")!!.toInt(), 2, true)) }
        }

    @Test
    fun `a protocol is created, listed page by page, read and acted on`() {
        engine.deploy()
        val created = engine.tx { api.createProtocolInstance(it, agent("alice"), orders, order("pen", "2.50")) }
        engine.tx { api.createProtocolInstance(it, agent("alice"), orders, order("ink", "3")) }
        engine.tx { api.createProtocolInstance(it, agent("alice"), orders, order("pad", "4")) }
        val id = created["@id"].textValue()
        assertEquals(json("""{"name": "pen", "price": 2.50}"""), created["item"])
        assertEquals("large", created["size"].textValue())
        assertEquals("open", created["@state"].textValue())
        // For the creating seller only close is listed: pay belongs to the buyer, and note is not
        // in the API.
        assertEquals(listOf("close"), created["@actions"].fieldNames().asSequence().toList())

        val first = page("/npl/shop/Order/?page=1")
        val second = page(first["@next"].textValue())
        assertEquals(listOf(2, 1), listOf(first["items"].size(), second["items"].size()))
        // Three orders at two per page give two pages, holding 2 and then 1 items.
        assertEquals(listOf(3L, 2L), listOf(first["totalItems"].longValue(), first["totalPages"].longValue()))
        assertNull(second["@next"])
        assertEquals(first, page(second["@prev"].textValue()))
        // Only the set of names across both pages is checked, not their order.
        assertEquals(setOf("pen", "ink", "pad"), (first["items"] + second["items"]).map { it["item"]["name"].textValue() }.toSet())

        val instance = NplApiPath.of(URI("/npl/shop/Order/$id/")) as ProtocolInstancePath
        val read = engine.read { api.getProtocolInstance(it, agent("bob"), instance) }
        // Action links are absolute and built from the base URI in ApiConfiguration, so the path
        // parser must accept a full URI.
        assertEquals("http://127.0.0.1:12400/npl/shop/Order/$id/pay", read["@actions"]["pay"].textValue())
        val pay = NplApiPath.of(URI(read["@actions"]["pay"].textValue())) as ProtocolActionPath
        val left = engine.tx { api.callAction(it, agent("bob"), pay, json("""{"x": 1.25}""")) }
        // pay returns price minus paid: 2.50 - 1.25 = 1.25.
        assertEquals(BigDecimal("1.25"), left.decimalValue())
        assertEquals(BigDecimal("1.25"), engine.read { api.getProtocolInstance(it, agent("bob"), instance) }["paid"].decimalValue())
    }

    @Test
    fun `the pages of a sorted list keep its sort, by protocol creation whatever was modified since`() {
        engine.deploy()
        val ids = listOf("pen", "ink", "pad").map { name -> engine.tx { api.createProtocolInstance(it, agent("alice"), orders, order(name, "2")) }["@id"].textValue() }
        // Paying modifies the first order, which must not move it in a sort by creation time.
        engine.tx { api.callAction(it, agent("bob"), NplApiPath.of(URI("/npl/shop/Order/${ids[0]}/pay")) as ProtocolActionPath, json("""{"x": 1}""")) }

        val first = page("/npl/shop/Order/?page=1&sort=created&order=desc")
        val second = page(first["@next"].textValue())
        // In descending creation order, the last created order comes first across both pages.
        assertEquals(listOf("pad", "ink", "pen"), (first["items"] + second["items"]).map { it["item"]["name"].textValue() })
        assertEquals(first, page(second["@prev"].textValue()))
    }

    @Test
    fun `a body missing a field is refused`() {
        engine.deploy()
        val noSize = (order("pen", "2") as ObjectNode).apply { remove("size") }
        val noPrice = json("""{"@parties": {}, "item": {"name": "pen"}, "size": "large"}""")

        // A missing top-level field, a struct missing one of its fields, and a body without
        // @parties each fail with a different exception.
        assertFailsWith<MissingArgumentRuntimeErrorException> { engine.tx { api.createProtocolInstance(it, agent("alice"), orders, noSize) } }
        assertFailsWith<ElementTypeRuntimeErrorException> { engine.tx { api.createProtocolInstance(it, agent("alice"), orders, noPrice) } }
        assertFailsWith<IllegalArgumentException> { engine.tx { api.createProtocolInstance(it, agent("alice"), orders, json("""{"item": {}}""")) } }
        // None of the refused bodies left an order behind.
        assertEquals(0, engine.tx { api.getProtocolList(it, agent("alice"), orders) }["items"].size())
    }
}
