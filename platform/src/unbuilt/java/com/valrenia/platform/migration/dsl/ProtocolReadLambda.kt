/*
 * Runs a read action against each protocol state, wrapping the state's value with the action's
 * protocol type in a reader.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.ProtocolState

/**
 * Internal lambda for executing protocol read operations.
 */
private class ProtocolReadLambda(
    private val action: MigrationExecutor.ProtocolRead,
) : (ProtocolState) -> Unit {
    override fun invoke(state: ProtocolState) {
        action.action(ProtocolReaderImpl(state.value, action.protocolType))
    }
}
