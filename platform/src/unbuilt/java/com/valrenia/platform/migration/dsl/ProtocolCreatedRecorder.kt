/*
 * Records each created protocol reference in the executor's created-protocol stats.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.ProtocolReferenceValue

private class ProtocolCreatedRecorder(
    private val executor: MigrationExecutor,
) : (ProtocolReferenceValue) -> Unit {
    override fun invoke(protocol: ProtocolReferenceValue) {
        // Because the stats hold a set, recording the same protocol twice keeps one entry.
        executor.stats.created += ProtocolIdAndProtoId(protocol)
    }
}
