/*
 * Builds a client-side origin with a code from a runtime error.
 */
package com.valrenia.platform.engine.values

import com.valrenia.npl.lang.runtime.AssertionFailedRuntimeErrorException
import com.valrenia.npl.lang.runtime.RuntimeErrorException

@MustBePublic
sealed class ClientOrigin {
    abstract val code: Int

    companion object {
        /**
         * Assertion failures keep their assertion and requireId in ClientRequireOrigin, while
         * every other error keeps only its code in ClientSpecifiedOrigin.
         */
        fun of(e: RuntimeErrorException) =
            when (e) {
                is AssertionFailedRuntimeErrorException ->
                    ClientRequireOrigin(e.code, e.assertion, e.requireId)
                else ->
                    ClientSpecifiedOrigin(e.code)
            }
    }
}
