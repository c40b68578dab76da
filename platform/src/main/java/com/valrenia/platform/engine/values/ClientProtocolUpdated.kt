/*
 * Client event recording a changed key, its new value, and a nullable previous value.
 */
package com.valrenia.platform.engine.values

public data class ClientProtocolUpdated(
    override val refId: String,
    override val agents: List<ClientAgent>,
    val key: String,
    val value: ClientValue,
    val oldValue: ClientValue?,
) : ClientEvent()
