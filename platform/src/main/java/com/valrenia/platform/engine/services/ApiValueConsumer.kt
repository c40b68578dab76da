/*
 * Turns API model values into runtime Value objects, looking up prototypes and protocol state
 * through the kernel inside a transaction the caller supplies. toValue picks a branch by the
 * concrete ApiValue subtype and recurses into lists, maps, sets, struct members and the members
 * used for type arguments, passing the same transaction through the whole tree. Struct, identifier
 * and enum values load their prototype with getExistingProto and cast it to the kind of proto they
 * expect. The party, claims and token-context helpers build values straight from the request and
 * never touch the kernel.
 */
package com.valrenia.platform.engine.services

import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.Creator
import com.valrenia.npl.lang.DateTimeValue
import com.valrenia.npl.lang.DurationValue
import com.valrenia.npl.lang.EnumProto
import com.valrenia.npl.lang.EnumValue
import com.valrenia.npl.lang.IdentifierProto
import com.valrenia.npl.lang.IdentifierValue
import com.valrenia.npl.lang.LocalDateValue
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.NameType
import com.valrenia.npl.lang.NopTestValueListener
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.PeriodValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.StructProto
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.SymbolValue
import com.valrenia.npl.lang.TestValue
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.TypeCreator
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.UnitValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.InvalidGenericStructType
import com.valrenia.npl.lang.runtime.UnknownPrototypeRuntimeErrorException
import com.valrenia.npl.stdlib.StdlibGenericType
import com.valrenia.platform.api.models.ApiAmountValue
import com.valrenia.platform.api.models.ApiBlobValue
import com.valrenia.platform.api.models.ApiBooleanValue
import com.valrenia.platform.api.models.ApiClaims
import com.valrenia.platform.api.models.ApiDateTimeValue
import com.valrenia.platform.api.models.ApiDurationValue
import com.valrenia.platform.api.models.ApiEnumValue
import com.valrenia.platform.api.models.ApiIdentifierValue
import com.valrenia.platform.api.models.ApiListValue
import com.valrenia.platform.api.models.ApiLocalDateValue
import com.valrenia.platform.api.models.ApiMapValue
import com.valrenia.platform.api.models.ApiNumberValue
import com.valrenia.platform.api.models.ApiPartyValue
import com.valrenia.platform.api.models.ApiPeriodValue
import com.valrenia.platform.api.models.ApiProtocolReferenceValue
import com.valrenia.platform.api.models.ApiSetValue
import com.valrenia.platform.api.models.ApiStructValue
import com.valrenia.platform.api.models.ApiTestValue
import com.valrenia.platform.api.models.ApiTextValue
import com.valrenia.platform.api.models.ApiTokenRequest
import com.valrenia.platform.api.models.ApiUnitValue
import com.valrenia.platform.api.models.ApiValue
import com.valrenia.platform.multinode.token.Token
import com.valrenia.platform.multinode.token.TokenContext
import com.valrenia.platform.storage.Kernel
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.getExistingProto
import com.valrenia.platform.storage.getExistingProtocolState
import java.time.Duration
import java.time.Instant
import java.time.Period

/**
 * The only state is the kernel reference, so one instance carries nothing over from one call to
 * the next.
 */
class ApiValueConsumer(
    private val kernel: Kernel,
) {
    /**
     * Every nested ApiValue goes back through this method with the same transaction, so lookups
     * for a deeply nested struct or protocol reference all see the same kernel view.
     */
    fun toValue(
        tx: Transaction,
        cv: ApiValue,
    ): Value =
        with(Creator) {
            // Map entries go into a LinkedHashMap, so they keep the source map's iteration order.
            // Keys are converted as well, so two API keys that convert to equal values leave only
            // the later entry. Amounts use prototypeId as a NameType with no kernel lookup.
            // Duration and Period text is parsed by java.time, which throws DateTimeParseException
            // on malformed input. Any other subtype reaches error and throws
            // IllegalStateException.
            when (cv) {
                is ApiTextValue -> TextValue(cv.value)
                is ApiListValue -> createList(cv.value.map { toValue(tx, it) })
                is ApiMapValue -> createMap(cv.value.associateTo(LinkedHashMap()) { toValue(tx, it.key) to toValue(tx, it.value) })
                is ApiSetValue -> createSet(cv.value.map { toValue(tx, it) })
                is ApiProtocolReferenceValue -> protocolReference(tx, ProtocolId(cv.value))
                is ApiNumberValue -> NumberValue(cv.value)
                is ApiDateTimeValue -> DateTimeValue(cv.value)
                is ApiLocalDateValue -> LocalDateValue(cv.value)
                is ApiBooleanValue -> BooleanValue(cv.value)
                is ApiStructValue -> createStruct(tx, cv)
                is ApiIdentifierValue -> createIdentifier(tx, cv)
                is ApiUnitValue -> UnitValue
                is ApiAmountValue -> SymbolValue(NumberValue(cv.value), NameType(cv.prototypeId))
                is ApiDurationValue -> DurationValue(cv.value.let { Duration.parse(it) })
                is ApiPeriodValue -> PeriodValue(cv.value.let { Period.parse(it) })
                is ApiBlobValue -> createBlob(cv.value)
                is ApiEnumValue -> createEnum(tx, cv)
                is ApiTestValue -> TestValue(NopTestValueListener)
                else -> error("Unknown value '$cv'")
            }
        }

    /**
     * The cast holds only if the map branch of toValue yields a MapValue.
     */
    fun toMapValue(
        tx: Transaction,
        cv: ApiMapValue,
    ): MapValue = toValue(tx, cv) as MapValue

    /**
     * Delegates to the private extension at the end of the file, which wraps the party's claims in
     * a Claims value.
     */
    fun toPartyValue(apiPartyValue: ApiPartyValue) = apiPartyValue.toPartyValue()

    /**
     * issued comes from the system clock at call time, so two calls with the same request get
     * different timestamps. partyName is taken from the request's caller while party is passed in
     * separately, and nothing here checks that the two match.
     */
    fun toTokenContext(
        apiTokenRequest: ApiTokenRequest,
        protocolVersion: Long,
        party: PartyValue,
        token: Token,
    ): TokenContext =
        TokenContext(
            token = token,
            protocolId = ProtocolId(apiTokenRequest.protocolId),
            actionName = apiTokenRequest.action,
            issued = Instant.now(),
            issuingProtocolVersion = protocolVersion,
            partyName = apiTokenRequest.caller,
            party = party,
        )

    fun toClaims(apiClaims: ApiClaims) = apiClaims.toClaims()

    /**
     * Loads the stored protocol state for the id, passing null as the third argument, and turns
     * that state's value into a reference value.
     */
    private fun protocolReference(
        tx: Transaction,
        protocolId: ProtocolId,
    ) = kernel
        .getExistingProtocolState(tx, protocolId, null)
        .value
        .toReference()

    private fun createStruct(
        tx: Transaction,
        cv: ApiStructValue,
    ): StructValue {
        // Returns null for a prototypeId that matches no stdlib root type, so a plain user struct
        // id takes the ProtoId.parse path below.
        val genericType = getGenericTypeOrNull(cv)
        // A prototypeId that matches a stdlib generic root type resolves to that type's protoId;
        // any other prototypeId is parsed directly.
        val protoId = genericType?.protoId ?: ProtoId.parse(cv.prototypeId)
        // Throws ClassCastException if the stored proto is not a StructProto.
        val proto = kernel.getExistingProto(tx, protoId) as StructProto
        // Only structs whose type declares type arguments need them inferred; non-generic structs
        // get an empty list.
        val typeArgs =
            if ((proto.actualType as StructType).typeArguments.isNotEmpty()) {
                // If the stored struct type is generic but prototypeId matched no stdlib root
                // type, this call throws UnknownPrototypeRuntimeErrorException.
                getTypeArguments(tx, cv, genericType)
            } else {
                emptyList()
            }

        // Member values are converted here, and extractTypeArguments converts the same members
        // separately, so members of generic structs go through toValue twice.
        return Creator.createStruct(
            proto,
            cv.value.mapValues { toValue(tx, it.value) },
            typeArgs,
        )
    }

    /**
     * Matching is done on the raw prototypeId text by StdlibGenericType.
     */
    private fun getGenericTypeOrNull(cv: ApiStructValue) = StdlibGenericType.findMatchingRootType(cv.prototypeId)

    /**
     * With no generic type to work from, the exception carries the parsed prototypeId;
     * ProtoId.parse may throw first if that text does not parse.
     */
    private fun getTypeArguments(
        tx: Transaction,
        structValue: ApiStructValue,
        genericType: StdlibGenericType?,
    ) = genericType
        ?.let { extractTypeArguments(structValue, tx, genericType) }
        ?: throw UnknownPrototypeRuntimeErrorException(ProtoId.parse(structValue.prototypeId))

    private fun createIdentifier(
        tx: Transaction,
        cv: ApiIdentifierValue,
    ): IdentifierValue {
        // The cast throws ClassCastException if the stored proto for this id is not an
        // IdentifierProto.
        val proto = kernel.getExistingProto(tx, ProtoId.parse(cv.prototypeId)) as IdentifierProto

        // A supplied value becomes the identifier text through toString(); a null value calls the
        // overload without text.
        return cv.value?.let { Creator.createIdentifier(proto, TextValue(it.toString())) }
            ?: Creator.createIdentifier(proto)
    }

    private fun createEnum(
        tx: Transaction,
        cv: ApiEnumValue,
    ): EnumValue {
        // The cast throws ClassCastException when the id refers to a proto other than an
        // EnumProto.
        val proto = kernel.getExistingProto(tx, ProtoId.parse(cv.prototypeId)) as EnumProto
        // The variant name is passed on unchecked, and Creator.createEnum decides how to handle a
        // name that is not a declared variant.
        return Creator.createEnum(proto, cv.variant)
    }

    /**
     * Yields one type argument per value member name, in valueMemberNames order, each taken from
     * the type of that member's converted value. A missing member throws InvalidGenericStructType.
     */
    private fun extractTypeArguments(
        structValue: ApiStructValue,
        tx: Transaction,
        genericType: StdlibGenericType,
    ): List<TypeInstanceRef> = genericType.valueMemberNames.flatMap { member ->
        structValue.value[member]
            ?.let { toValue(tx, it).type }
            ?.let { listOf(it) }
            ?: throw InvalidGenericStructType(genericType.protoId.toString(), structValue.toString())
    }
}

/**
 * Wraps the API claims collection in a runtime Claims value.
 */
private fun ApiClaims.toClaims() = Claims(claims)

/**
 * Builds a party value from the API party's claims alone.
 */
private fun ApiPartyValue.toPartyValue() = PartyValue(claims.toClaims())
