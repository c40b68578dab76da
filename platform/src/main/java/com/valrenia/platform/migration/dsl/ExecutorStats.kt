package com.valrenia.platform.migration.dsl

/**
 * Diagnostics from a [MigrationExecutor].
 */
class ExecutorStats {
    /** Protocol instances created by the executor */
    val created: MutableSet<ProtocolIdAndProtoId> = mutableSetOf()

    /** Protocols modified by the executor */
    val modified: MutableSet<ProtocolIdAndProtoId> = mutableSetOf()

    /** Protocols which the executor replaced */
    val replaced: MutableSet<Pair<ProtocolIdAndProtoId, ProtocolIdAndProtoId>> = mutableSetOf()

    /**
     * This empties all three sets in place, so anyone holding these sets sees them cleared.
     */
    fun reset() {
        created.clear()
        modified.clear()
        replaced.clear()
    }
}
