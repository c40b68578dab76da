/*
 * Deploys the order source and checks the OpenAPI document that the API service builds for the
 * shop package. The document is serialized and parsed back with the Swagger JSON mapper, so the
 * checks read it as JSON, as a client would.
 */
package com.valrenia.platform.nplapi

import io.swagger.v3.core.util.Json
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The OpenAPI document of a deployed package, written as the engine serves it. */
class OpenApiTest {
    private val engine = NplApiEngine()

    @Test
    fun `the document lists the package's api protocols, their actions and types`() {
        engine.deploy()
        val path = NplApiPath.of(URI("/npl/shop/-/openapi.json")) as OpenApiPath

        // Only one package is deployed, so exactly one OpenAPI path is listed.
        assertEquals(listOf(path), engine.read { engine.api.getAvailableApis(it) })
        val openApi = engine.read { engine.api.getOpenApi(it, path) }
        val document = Json.mapper().readTree(Json.mapper().writeValueAsString(openApi))

        assertEquals("shop", document["info"]["title"].textValue())
        val paths = document["paths"].fieldNames().asSequence().toSet()
        // Only actions marked @api get a path: pay and close, but not note.
        assertEquals(setOf("/npl/shop/-/openapi.json", "/npl/shop/Order/", "/npl/shop/Order/{id}/", "/npl/shop/Order/{id}/pay", "/npl/shop/Order/{id}/close"), paths)
        // Request bodies refer to named component schemas, whose names join the protocol, the
        // action and Command, or the protocol and Create, with underscores.
        assertEquals("#/components/schemas/Order_Create", document["paths"]["/npl/shop/Order/"]["post"]["requestBody"]["content"]["application/json"]["schema"]["\$ref"].textValue())
        assertEquals("#/components/schemas/Order_Pay_Command", document["paths"]["/npl/shop/Order/{id}/pay"]["post"]["requestBody"]["content"]["application/json"]["schema"]["\$ref"].textValue())
        val schemas = document["components"]["schemas"]
        assertEquals(listOf("x"), schemas["Order_Pay_Command"]["required"].map { it.textValue() })
        // Creating requires @parties and both constructor parameters.
        assertEquals(listOf("@parties", "item", "size"), schemas["Order_Create"]["required"].map { it.textValue() })
        assertEquals(listOf("open", "closed"), schemas["Order_States"]["enum"].map { it.textValue() })
        assertEquals(listOf("small", "large"), schemas["Size"]["enum"].map { it.textValue() })
        assertEquals(setOf("name", "price"), schemas["Item"]["properties"].fieldNames().asSequence().toSet())
        assertEquals("number", schemas["Item"]["properties"]["price"]["type"].textValue())
        assertTrue(schemas["Order_Actions"]["properties"].has("close"))
        assertFalse(schemas["Order_Actions"]["properties"].has("note"))
    }
}
