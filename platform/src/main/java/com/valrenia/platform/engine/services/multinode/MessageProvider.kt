/*
 * Supplies a stream of sequenced messages read through the given transaction manager; as a fun
 * interface, a lambda can implement it, and the default implementation reads a fresh batch on each
 * listener notification.
 */
package com.valrenia.platform.engine.services.multinode

import com.valrenia.npl.lang.Message
import com.valrenia.npl.lang.Sequenced
import com.valrenia.platform.storage.TransactionManager
import reactor.core.publisher.Flux

internal fun interface MessageProvider {
    fun messages(transactionManager: TransactionManager): Flux<Sequenced<Message>>
}
