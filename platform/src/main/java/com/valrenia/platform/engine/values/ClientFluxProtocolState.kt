/*
 * Flux package wrapping a ClientProtocolState payload with a sequence number and correlation id.
 */
package com.valrenia.platform.engine.values

data class ClientFluxProtocolState(
    val sequence: Long,
    val correlationId: String,
    val payload: ClientProtocolState,
) : ClientFluxPackage()
