/*
 * Declares fetching the next batch of sequenced messages and acknowledging sent ones by their Long
 * id, within a Transaction.
 */
package com.valrenia.platform.storage

import com.valrenia.npl.lang.Message
import com.valrenia.npl.lang.Sequenced

interface MessageHandling {
    fun messageSentAck(
        tx: Transaction,
        messageId: Long,
    )

    fun messageNextBatch(tx: Transaction): List<Sequenced<Message>>
}
