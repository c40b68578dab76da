/*
 * An origin that carries a numeric code, a message and an id.
 */
package com.valrenia.platform.engine.values

data class ClientRequireOrigin(
    override val code: Int,
    val message: String,
    val id: String,
) : ClientOrigin()
