/*
 * Stream package that carries a single text message.
 */
package com.valrenia.platform.engine.values

data class ClientMessage(
    val message: String,
) : ClientStreamPackage()
