/*
 * Converts API values to engine values with ApiValueConsumer and back with ApiValueProducer,
 * inside TestEngine transactions. Enum and struct values need prototypes, so a types source is
 * deployed first and its ids are tagged with "v1". Plain values count as round-tripped when both
 * sides marshal to the same JSON text. Collections are compared on the engine side, after a second
 * conversion. Party values and claims are checked outside a transaction. A second test resolves a
 * protocol reference against the state stored for a created Iou.
 */
package com.valrenia.platform.engine.services

import com.valrenia.platform.api.models.ApiClaims
import com.valrenia.platform.api.models.ApiValue
import com.valrenia.platform.engine.api.values.ApiAmountValue
import com.valrenia.platform.engine.api.values.ApiBooleanValue
import com.valrenia.platform.engine.api.values.ApiDateTimeValue
import com.valrenia.platform.engine.api.values.ApiDurationValue
import com.valrenia.platform.engine.api.values.ApiEnumValue
import com.valrenia.platform.engine.api.values.ApiListValue
import com.valrenia.platform.engine.api.values.ApiLocalDateValue
import com.valrenia.platform.engine.api.values.ApiMapValue
import com.valrenia.platform.engine.api.values.ApiNumberValue
import com.valrenia.platform.engine.api.values.ApiPartyValue
import com.valrenia.platform.engine.api.values.ApiPeriodValue
import com.valrenia.platform.engine.api.values.ApiProtocolReferenceValue
import com.valrenia.platform.engine.api.values.ApiSetValue
import com.valrenia.platform.engine.api.values.ApiStructValue
import com.valrenia.platform.engine.api.values.ApiTextValue
import com.valrenia.platform.engine.api.values.ApiValueProducer
import com.valrenia.platform.engine.api.values.apiNotifySuccessValue
import com.valrenia.platform.json.mapper.Marshal
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlin.test.Test
import kotlin.test.assertEquals

/** API values become engine values through ApiValueConsumer, and come back through ApiValueProducer. */
class ApiValueConsumerTest {
    @Test
    fun `API values become engine values and back`() {
        val engine = TestEngine()
        // The source declares enum Colour and struct Point, which the enum and struct values below
        // refer to by tagged prototype id.
        engine.deploy("v1", "demo/types.npl" to "package demo;\n\nenum Colour { red, green };\n\nstruct Point { x: Number, y: Number };\n")
        val consumer = ApiValueConsumer(engine.kernel)
        val number = ApiNumberValue(BigDecimal("1.5"))
        // Each of these must marshal back to exactly the same JSON as the input.
        val plain: List<ApiValue> =
            listOf(
                ApiTextValue("a"),
                number,
                ApiBooleanValue(true),
                ApiDateTimeValue(ZonedDateTime.parse("2024-03-01T10:00:00Z")),
                ApiLocalDateValue(LocalDate.parse("2024-03-01")),
                ApiDurationValue("PT1H"),
                ApiPeriodValue("P1D"),
                ApiAmountValue("usd", BigDecimal(3)),
                ApiEnumValue(protoId("v1", "/demo/Colour").toString(), "green"),
                ApiStructValue(protoId("v1", "/demo/Point").toString(), mapOf("x" to number, "y" to number)),
                apiNotifySuccessValue(number),
            )
        // The second constructor argument is null for each collection.
        val collections: List<ApiValue> =
            listOf(
                ApiListValue(listOf(number, number), null),
                ApiSetValue(listOf(ApiTextValue("a")), null),
                ApiMapValue(listOf(ApiTextValue("a") to number), null),
            )

        // Conversion takes a transaction, so both round trips run inside one.
        engine.tx { tx ->
            plain.forEach { api ->
                assertEquals(Marshal.asString(api), Marshal.asString(ApiValueProducer.toApiValue(consumer.toValue(tx, api))))
            }
            collections.forEach { api ->
                val value = consumer.toValue(tx, api)
                // A collection counts as round-tripped when converting the produced API value
                // yields an equal engine value again.
                assertEquals(value, consumer.toValue(tx, ApiValueProducer.toApiValue(value)))
            }
        }
        // A party value with the claim party=alice converts to the same value as party("alice").
        assertEquals(party("alice"), consumer.toPartyValue(ApiPartyValue(mapOf("party" to setOf("alice")))))
        assertEquals(party("bob").claims, consumer.toClaims(ApiClaims().claims(mapOf("party" to setOf("bob")))))
    }

    /**
     * The reference is built from the state stored for the id, so the Iou must exist first.
     */
    @Test
    fun `a protocol reference is read from the stored state`() {
        val engine = TestEngine()
        val id = engine.iou()
        val consumer = ApiValueConsumer(engine.kernel)

        engine.tx { tx ->
            val reference = consumer.toValue(tx, ApiProtocolReferenceValue(id.uuid, null))
            assertEquals(engine.execution.getProtocolState(tx, id, null, false).value.toReference(), reference)
            // The producer turns the reference back into the API model type carrying the same
            // UUID.
            assertEquals(id.uuid, (ApiValueProducer.toApiValue(reference) as com.valrenia.platform.api.models.ApiProtocolReferenceValue).value)
        }
    }
}
