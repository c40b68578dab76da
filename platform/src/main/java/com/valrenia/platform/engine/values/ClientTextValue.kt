package com.valrenia.platform.engine.values

/** Models a text value */
public data class ClientTextValue(
    val value: String,
) : ClientValue(ClientTypes.text)
