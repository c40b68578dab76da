/*
 * Builds a runtime exception saying an argument had a different proto kind than expected. Its
 * message names the expected type, the found type and the argument. A second constructor takes
 * proto classes and turns them into readable names through the companion lookup.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.IdentifierProto
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.StructProto
import com.valrenia.npl.lang.UnionProto
import kotlin.reflect.KClass

data class WrongTypeErrorException(
    val expectedType: String,
    val actualType: String,
    val argumentDescriptor: String,
) :
    RuntimeException("Expected '$expectedType' type for '$argumentDescriptor', but found '$actualType.'") {
    /**
     * Both classes pass through friendlyName before delegating, so the stored fields and message
     * hold only strings.
     */
    constructor(
        expectedType: KClass<out Proto<*>>,
        actualType: KClass<out Proto<*>>,
        argumentDescriptor: String ,

    ) : this(friendlyName(expectedType), friendlyName(actualType), argumentDescriptor)

    companion object {
        // Matches the class exactly, so subclasses of the four listed protos fall back to their
        // simple name. A class with no simple name, such as an anonymous one, makes the !! throw.
        fun friendlyName(proto: KClass<out Proto<*>>): String = when (proto) {
            IdentifierProto::class -> "identifier"
            StructProto::class -> "struct"
            UnionProto::class -> "union"
            ProtocolProto::class -> "protocol"
            else -> proto.simpleName!!
        }
    }
}
