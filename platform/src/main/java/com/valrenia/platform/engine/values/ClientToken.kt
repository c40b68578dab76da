package com.valrenia.platform.engine.values

/** Contains a token object */
public data class ClientToken(val token: String)
