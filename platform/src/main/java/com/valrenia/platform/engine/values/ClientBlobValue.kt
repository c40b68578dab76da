/*
 * Blob value holding a string, tagged "blob" through the ClientValue constructor.
 */
package com.valrenia.platform.engine.values

data class ClientBlobValue(
    val value: String,
) : ClientValue("blob")
