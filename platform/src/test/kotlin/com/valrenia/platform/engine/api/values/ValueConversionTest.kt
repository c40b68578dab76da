/*
 * Checks two conversion paths between engine values and client values through the API JSON model.
 * A struct holding one value of each kind goes engine to API, through JSON, to client, and must
 * match the expected client values. It must then survive client to API to JSON to client
 * unchanged. A party goes the same way through its own converter methods, and its claims must come
 * back both ways. A second test checks that an API error body becomes the matching
 * ClientException.
 */
package com.valrenia.platform.engine.api.values

import com.valrenia.npl.lang.AnyTypeRef
import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.DateTimeValue
import com.valrenia.npl.lang.FieldMember
import com.valrenia.npl.lang.ListValue
import com.valrenia.npl.lang.LocalDateValue
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.UnitValue
import com.valrenia.npl.stdlib.some
import com.valrenia.platform.api.models.ApiModelError
import com.valrenia.platform.api.models.ApiPartyValue
import com.valrenia.platform.api.models.ApiValue
import com.valrenia.platform.engine.values.ClientApiConverter
import com.valrenia.platform.engine.values.ClientApiExceptionConverter
import com.valrenia.platform.engine.values.ClientBooleanValue
import com.valrenia.platform.engine.values.ClientDateTimeValue
import com.valrenia.platform.engine.values.ClientException
import com.valrenia.platform.engine.values.ClientIdType
import com.valrenia.platform.engine.values.ClientListValue
import com.valrenia.platform.engine.values.ClientLocalDateValue
import com.valrenia.platform.engine.values.ClientNumberValue
import com.valrenia.platform.engine.values.ClientPartyValue
import com.valrenia.platform.engine.values.ClientStructValue
import com.valrenia.platform.engine.values.ClientTextValue
import com.valrenia.platform.engine.values.ClientUnitValue
import com.valrenia.platform.engine.values.ClientValue
import com.valrenia.platform.engine.values.clientSomeValue
import com.valrenia.platform.json.mapper.Marshal
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.test.Test
import kotlin.test.assertEquals

class ValueConversionTest {
    /**
     * Marshalling and unmarshalling each API value makes every check cover the JSON form, not just
     * the in-memory model.
     */
    private fun viaJson(v: ApiValue): ApiValue = Marshal.unmarshal<ApiValue>(Marshal.asString(v))

    @Test
    fun `an engine value keeps its content as API JSON and as client values, both ways`() {
        // A leap day in a named zone checks that date and zone survive as given.
        val at = ZonedDateTime.of(2024, 2, 29, 13, 45, 0, 0, ZoneId.of("Europe/Zurich"))
        val slots =
            mapOf(
                "item" to TextValue("lamp"),
                "amount" to NumberValue(BigDecimal("12.50")),
                "tags" to ListValue(listOf(TextValue("a"), TextValue("b"))),
                "due" to LocalDateValue(LocalDate.of(2024, 3, 31)),
                "at" to DateTimeValue(at),
                "paid" to BooleanValue(false),
                "note" to some(TextValue("fragile")),
                "nothing" to UnitValue,
            )
        // Every field is typed AnyTypeRef, so the converter works from each value itself rather
        // than from a declared field type.
        val order = StructValue(StructType("/demo/Order", slots.keys.map { FieldMember(it, AnyTypeRef) }).typeInstanceRef(), slots)

        val client = ClientApiConverter.fromApi(viaJson(ApiValueProducer.toApiValue(order))) as ClientStructValue

        assertEquals("/demo/Order", client.prototypeId)
        // BigDecimal equality includes scale, so the amount must come back as 12.50, not 12.5.
        // Lists come back carrying the name List.
        assertEquals(
            mapOf<String, ClientValue>(
                "item" to ClientTextValue("lamp"),
                "amount" to ClientNumberValue(BigDecimal("12.50")),
                "tags" to ClientListValue(listOf(ClientTextValue("a"), ClientTextValue("b")), "List"),
                "due" to ClientLocalDateValue(LocalDate.of(2024, 3, 31)),
                "at" to ClientDateTimeValue(at),
                "paid" to ClientBooleanValue(false),
                "note" to clientSomeValue(ClientTextValue("fragile")),
                "nothing" to ClientUnitValue,
            ),
            client.value,
        )
        // The client struct goes back to API, through JSON, and must equal the original client
        // value.
        assertEquals(client, ClientApiConverter.fromApi(viaJson(ClientApiConverter.fromClient(client))))

        // Parties have their own converter methods rather than passing through the struct path
        // above.
        val party = PartyValue(Claims(mapOf("email" to setOf("alice@example.com"))))
        val apiParty = Marshal.unmarshal<ApiPartyValue>(Marshal.asString(ApiValueProducer.toClientParty(party)))
        val clientParty = ClientApiConverter.fromApiParty(apiParty)
        assertEquals(ClientPartyValue(party.claims.value), clientParty)
        // The claims taken from the client party, converted back, must equal the engine party's
        // claims.
        assertEquals(party.claims.value, ClientApiConverter.fromApiClaims(ClientApiConverter.fromClientParty(clientParty).claims))
    }

    @Test
    fun `an error body turns into the matching client exception`() {
        // The errorType field picks the exception kind, and idType names the ClientIdType that the
        // id is tagged with.
        val body = """{"errorType":"ApiNoSuchItemError","message":"No such protocol","stackTrace":"at x","idType":"StateId","id":"42"}"""

        val exception = ClientApiExceptionConverter.from(Marshal.unmarshal<ApiModelError>(body))

        // The expected exception is built from the body's message, stack trace, id type and id,
        // and must equal the converted one.
        assertEquals(ClientException.NoSuchItemException("No such protocol", "at x", ClientIdType.StateId, "42"), exception)
    }
}
