package com.valrenia.platform.engine.services.multinode

import com.valrenia.npl.lang.Value
import com.valrenia.platform.multinode.token.TokenBinding

/**
 * A single abstract method, so a lambda can implement message delivery.
 */
internal fun interface MultinodeMessageClient {
    fun sendActionMessage(tokenBinding: TokenBinding, arguments: List<Value>): MessageDeliveryResult
}
