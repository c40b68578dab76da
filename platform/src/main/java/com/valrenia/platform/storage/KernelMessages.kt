/*
 * Fetches the next batch of sequenced messages and acknowledges a sent message by its id.
 */
package com.valrenia.platform.storage

import com.valrenia.npl.lang.Message
import com.valrenia.npl.lang.Sequenced

interface KernelMessages {
    fun messageSentAck(
        tx: Transaction,
        messageId: Long,
    )

    fun messageNextBatch(tx: Transaction): List<Sequenced<Message>>
}
