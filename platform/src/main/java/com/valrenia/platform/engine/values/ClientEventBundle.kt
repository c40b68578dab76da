/*
 * Groups client events under one id, transaction id and timestamp, as a flux package.
 */
package com.valrenia.platform.engine.values

import java.time.Instant

data class ClientEventBundle(
    val id: Long,
    val transactionId: String,
    val timestamp: Instant,
    val events: List<ClientEvent>,
) : ClientFluxPackage()
