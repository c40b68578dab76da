/*
 * Calls the engine's generated NPL routes directly with Apache HttpClient and reads every reply as
 * JSON. A shop Order source is deployed first, then the OpenAPI document is fetched. Three orders
 * are created by alice, and bob pages through them. Bob then follows the pay link that a read
 * returns. The call helper attaches a bearer header for a named user or none for null. It returns
 * the status together with the parsed body, so a single helper serves both successful and refused
 * requests.
 */
package com.valrenia.platform.engine.application

import com.fasterxml.jackson.databind.JsonNode
import com.valrenia.platform.nplapi.ORDER
import com.valrenia.platform.nplapi.nplApiObjectMapper
import java.math.BigDecimal
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils

/** A protocol created, listed page by page, read and acted on through the engine's `/npl/...` routes, as plain HTTP with JSON. */
class NplApiRoutesTest {
    private val engine = RunningEngine()
    private val http = HttpClients.createDefault()

    @AfterTest
    fun stop() {
        http.close()
        engine.close()
    }

    private fun call(user: String?, request: HttpRequestBase): Pair<Int, JsonNode> {
        // Invoking the provider yields the current token, whose header value is sent; a null user
        // sends no Authorization header at all.
        user?.let { request.setHeader("Authorization", engine.user(it)()!!.header) }
        // An empty body is read as "{}" so that error replies without content still parse to a
        // JsonNode.
        return http.execute(request).use { it.statusLine.statusCode to nplApiObjectMapper.readTree(EntityUtils.toString(it.entity).ifEmpty { "{}" }) }
    }

    private fun get(user: String?, uri: String) = call(user, HttpGet(if (uri.startsWith("http")) uri else engine.url + uri))

    private fun post(user: String, uri: String, body: String) = call(user, HttpPost(if (uri.startsWith("http")) uri else engine.url + uri).apply { entity = StringEntity(body, ContentType.APPLICATION_JSON) })

    /**
     * Alice is seller and bob buyer. The default size adds a "size" field, and passing "" leaves
     * it out, which the create route rejects.
     */
    private fun order(name: String, price: String, size: String = """, "size": "large"""") =
        """{"@parties": {"seller": {"claims": {"party": ["alice"]}}, "buyer": {"claims": {"party": ["bob"]}}}, "item": {"name": "$name", "price": $price}$size}"""

    @Test
    fun `create, list page by page, read and act through the npl routes`() {
        engine.deploy("v1", "shop/order.npl" to ORDER)
        val (_, openApi) = get("bob", "/npl/shop/-/openapi.json")
        // The OpenAPI servers entry points back at the engine that served it.
        assertEquals(engine.url, openApi["servers"][0]["url"].textValue())
        assertTrue(openApi["paths"].has("/npl/shop/Order/{id}/pay"))

        val (status, created) = post("alice", "/npl/shop/Order/", order("pen", "2.50"))
        assertEquals(200, status)
        assertEquals(nplApiObjectMapper.readTree("""{"name": "pen", "price": 2.50}"""), created["item"])
        assertEquals("open", created["@state"].textValue())
        // Three orders in all: pen, ink and pad.
        listOf("ink", "pad").forEach { post("alice", "/npl/shop/Order/", order(it, "3")) }

        val first = get("bob", "/npl/shop/Order/?pageSize=2&includeCount=true").second
        val second = get("bob", first["@next"].textValue()).second
        // With pageSize 2, three orders split into a page of 2 and a page of 1, and includeCount
        // reports the total of 3.
        assertEquals(listOf(2, 1, 3), listOf(first["items"].size(), second["items"].size(), first["totalItems"].intValue()))
        // The last page has no link to a further page.
        assertNull(second["@next"])

        val id = created["@id"].textValue()
        // The read returns each action as an absolute link under the order's own path.
        val pay = get("bob", "/npl/shop/Order/$id/").second["@actions"]["pay"].textValue()
        assertEquals("${engine.url}/npl/shop/Order/$id/pay", pay)
        assertEquals(BigDecimal("1.25"), post("bob", pay, """{"x": 1.25}""").second.decimalValue())
        // Reading the order again shows the amount just paid.
        assertEquals(BigDecimal("1.25"), get("bob", "/npl/shop/Order/$id/").second["paid"].decimalValue())

        // Refused: a body missing a field, an unknown route, a call without a token.
        assertEquals(400, post("alice", "/npl/shop/Order/", order("pen", "2", size = "")).first)
        // A pay body without "x" is refused.
        assertEquals(400, post("bob", pay, "{}").first)
        assertEquals(404, get("bob", "/npl/shop/Nothing/").first)
        assertEquals(401, get(null, "/npl/shop/Order/").first)
    }
}
