package com.valrenia.platform.storage

import java.time.Instant

/**
 * Read events starting from timestamp
 */
data class OffsetTimestamp(val timestamp: Instant) : OffsetParam()
