/*
 * Reports a runtime error during protocol creation; the message embeds the type id and the wrapped
 * error's message.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.runtime.RuntimeErrorException

class ProtocolInstantiationException(
    typeId: String,
    wrapped: RuntimeErrorException,
) : RuntimeException(
        "Problem when creating protocol of type '$typeId': ${wrapped.message}",
    )
