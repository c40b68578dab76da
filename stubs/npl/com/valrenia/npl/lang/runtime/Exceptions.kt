// Stands in for the maker's NPL engine: the runtime errors that the client values map to origins.
package com.valrenia.npl.lang.runtime

/** An error raised while running NPL code; `code` identifies its kind. */
abstract class RuntimeErrorException(val code: Int, val description: String) : RuntimeException(description)

/** A failed `require`: its message and the id of the requirement. */
class AssertionFailedRuntimeErrorException(val assertion: String, val requireId: String) :
    RuntimeErrorException(ASSERTION_FAILED, "Assertion failed: $assertion") {
    companion object {
        const val ASSERTION_FAILED = 1
    }
}
