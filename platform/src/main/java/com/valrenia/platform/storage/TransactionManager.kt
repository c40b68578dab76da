/*
 * Wraps caller blocks in transactions opened by begin and ends each one; read and run are the
 * read-only and writable forms of the same commit-or-rollback path.
 */
package com.valrenia.platform.storage

import reactor.core.publisher.Flux
import java.util.stream.Stream

interface TransactionManager {
    fun begin(readOnly: Boolean): Transaction

    fun <T> read(block: (tx: Transaction) -> T): T = runInTransaction(true, block)

    fun <T> run(block: (tx: Transaction) -> T): T = runInTransaction(false, block)

    fun <T> dryRun(block: (tx: Transaction) -> T): T {
        val tx = begin(false)
        try {
            return block(tx)
        } finally {
            // This rolls back even on success, so writes are discarded while the block's result is
            // still returned.
            tx.rollback()
        }
    }

    fun <T> stream(block: (tx: Transaction) -> Stream<T>): Stream<T> {
        val tx = begin(true)
        val stream =
            try {
                block(tx)
            } catch (e: Throwable) {
                tx.rollback()
                throw e
            }
        // The transaction stays open while the caller consumes the stream, and it commits only
        // when the stream is closed.
        return stream.onClose { tx.commit() }
    }

    fun <T> flux(block: (tx: Transaction) -> Flux<T>): Flux<T> {
        val tx = begin(true)
        val res =
            try {
                block(tx)
            } catch (e: Throwable) {
                tx.rollback()
                throw e
            }
        // This commits on completion, on error or on cancellation of the Flux.
        return res
            .doOnTerminate { tx.commit() }
            .doOnCancel { tx.commit() }
    }

    private fun <T> runInTransaction(
        readOnly: Boolean,
        block: (tx: Transaction) -> T,
    ): T {
        val tx = begin(readOnly)
        try {
            val res = block(tx)
            tx.commit()
            return res
        } catch (e: Throwable) {
            // Any throwable, errors included, triggers a rollback and is then rethrown unchanged.
            tx.rollback()
            throw e
        }
    }
}
