package com.valrenia.platform.storage

/**
 * Read events starting from the first available offset
 */
object OffsetValueFirst : OffsetParam()
