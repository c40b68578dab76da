/*
 * Flux package pairing a ClientPrototype with a sequence number, without any correlation id.
 */
package com.valrenia.platform.engine.values

data class ClientFluxPrototype(
    val sequence: Long,
    val prototype: ClientPrototype,
) : ClientFluxPackage()
