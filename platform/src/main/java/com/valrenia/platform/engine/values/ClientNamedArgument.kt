/*
 * Pairs an argument name with the id of its type.
 */
package com.valrenia.platform.engine.values

@MustBePublic
data class ClientNamedArgument(
    val name: String,
    val typeId: String
)
