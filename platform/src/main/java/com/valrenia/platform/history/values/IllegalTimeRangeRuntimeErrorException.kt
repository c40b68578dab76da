/*
 * Error code 1, with a message stating that the from instant must come before the to instant.
 */
package com.valrenia.platform.history.values

import java.time.Instant

class IllegalTimeRangeRuntimeErrorException(from: Instant, to: Instant) : HistoryRuntimeErrorException(
    1,
    "Time range not valid: $from must be before $to",
)
