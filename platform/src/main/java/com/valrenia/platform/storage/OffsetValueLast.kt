package com.valrenia.platform.storage

/**
 * Read only new events, starting after the last available offset
 */
object OffsetValueLast : OffsetParam()
