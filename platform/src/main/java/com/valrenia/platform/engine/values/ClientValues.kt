/*
 * Builds common standard-library values as ClientStructValue instances, each pairing a prototype
 * ID with a map of named fields.
 */
package com.valrenia.platform.engine.values

import com.valrenia.npl.stdlib.TYPE_ID_INDEXED_ELEMENT
import com.valrenia.npl.stdlib.TYPE_ID_NOTIFY_SUCCESS
import com.valrenia.npl.stdlib.TYPE_ID_PAIR
import com.valrenia.npl.stdlib.TYPE_ID_SOME

/**
 * None has no fields, so one shared instance with an empty map serves every use.
 */
public val clientNoneValue: ClientStructValue = ClientStructValue("/lang/core/None", emptyMap())

public val clientNotifyFailureValue: ClientStructValue = ClientStructValue("/lang/core/NotifyFailure", emptyMap())

/**
 * Wraps the value under the key result, the same key clientNotifySuccessValue uses.
 */
public fun clientSomeValue(result: ClientValue): ClientStructValue =
    ClientStructValue(TYPE_ID_SOME, mapOf("result" to result))

public fun clientNotifySuccessValue(result: ClientValue): ClientStructValue =
    ClientStructValue(TYPE_ID_NOTIFY_SUCCESS, mapOf("result" to result))

/**
 * For example, clientPairValue(a, b) yields fields first=a and second=b under the TYPE_ID_PAIR
 * prototype.
 */
public fun clientPairValue(
    first: ClientValue,
    second: ClientValue,
): ClientStructValue = ClientStructValue(TYPE_ID_PAIR, mapOf("first" to first, "second" to second))

public fun clientIndexedElementValue(
    index: ClientNumberValue,
    element: ClientValue,
): ClientStructValue =
    ClientStructValue(
        TYPE_ID_INDEXED_ELEMENT,
        mapOf("index" to index, "element" to element),
    )
