/*
 * Error code 3 for a failed move of data to history; the message names the batch limit and expiry
 * duration, and the cause, which may be null, is kept.
 */
package com.valrenia.platform.history.values

import kotlin.time.Duration

class MoveDataRuntimeErrorException(
    batchLimit: Int,
    expiryDuration: Duration,
    cause: Throwable?,
) : HistoryRuntimeErrorException(
    3,
    "Move data to history with expiry duration $expiryDuration and batch limit $batchLimit failed",
    cause,
)
