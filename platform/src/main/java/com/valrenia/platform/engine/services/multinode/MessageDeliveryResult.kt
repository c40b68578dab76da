/*
 * Closed set of outcomes for delivering a message: a success carrying an API response value, or a
 * failure marked recoverable or unrecoverable.
 */
package com.valrenia.platform.engine.services.multinode

import com.valrenia.platform.api.models.ApiValue

internal sealed class MessageDeliveryResult {
    data class Success(val response: ApiValue) : MessageDeliveryResult()
    object UnrecoverableError : MessageDeliveryResult()
    object RecoverableError : MessageDeliveryResult()
}
