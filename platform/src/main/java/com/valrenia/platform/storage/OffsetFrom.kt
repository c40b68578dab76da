package com.valrenia.platform.storage

/**
 * Read events starting from the offset [from]
 */
data class OffsetFrom(val from: Long) : OffsetParam()
