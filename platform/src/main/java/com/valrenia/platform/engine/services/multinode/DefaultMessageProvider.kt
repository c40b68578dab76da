package com.valrenia.platform.engine.services.multinode

import com.valrenia.npl.lang.Message
import com.valrenia.npl.lang.Sequenced
import com.valrenia.platform.storage.Kernel
import com.valrenia.platform.storage.Listener
import com.valrenia.platform.storage.TransactionManager
import reactor.core.publisher.Flux

class DefaultMessageProvider(private val kernel: Kernel, private val listener: Listener) : MessageProvider {
    /**
     * Each notification reads the next message batch in a read transaction; notifications arriving
     * faster than downstream demand are dropped rather than queued.
     */
    override fun messages(transactionManager: TransactionManager): Flux<Sequenced<Message>> =
        listener.notifyMessages
            .onBackpressureDrop()
            .flatMapIterable { transactionManager.read { kernel.messageNextBatch(it) } }
            // kernel interaction may fail, e.g. with i/o related exceptions;
            // the failed flux cannot be continued, therefore obtain a new one:
            .onErrorResume { messages(transactionManager) }
}
