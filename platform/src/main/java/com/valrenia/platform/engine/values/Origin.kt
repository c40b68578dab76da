/*
 * Models where a runtime error came from as a closed set of subtypes, which Jackson serializes
 * with a type name so each subtype can be read back as itself.
 */
package com.valrenia.platform.engine.values

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.valrenia.npl.lang.runtime.AssertionFailedRuntimeErrorException
import com.valrenia.npl.lang.runtime.RuntimeErrorException

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes(
    value = [
        JsonSubTypes.Type(GuardOrigin::class),
        JsonSubTypes.Type(SpecifiedOrigin::class),
        JsonSubTypes.Type(UnknownOrigin::class),
    ],
)
sealed class Origin {
    abstract val code: Int

    companion object {
        /**
         * Assertion failures become a GuardOrigin that keeps the assertion text and require id;
         * every other runtime error keeps only its code, as a SpecifiedOrigin.
         */
        fun of(e: RuntimeErrorException): Origin =
            if (e is AssertionFailedRuntimeErrorException) {
                GuardOrigin(e.code, e.assertion, e.requireId)
            } else {
                SpecifiedOrigin(e.code)
            }
    }
}
