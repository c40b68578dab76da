package com.valrenia.platform.engine.values

/** Timestamp with milliseconds for a state and commands execution */
public data class ClientTimestamp(val epochMs: Long)
