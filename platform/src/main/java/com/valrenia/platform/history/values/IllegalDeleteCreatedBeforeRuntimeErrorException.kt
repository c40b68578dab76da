/*
 * Error code 2 for a deletion cutoff that is not in the past; the message also shows the current
 * instant.
 */
package com.valrenia.platform.history.values

import java.time.Instant

class IllegalDeleteCreatedBeforeRuntimeErrorException(
    deleteCreatedBefore: Instant,
    now: Instant,
) : HistoryRuntimeErrorException(
    2,
    "Expected expiry must be in the past, was $deleteCreatedBefore (now $now)",
)
