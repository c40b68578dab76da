package com.valrenia.platform.migration.dsl

/**
 * createProtocols hands back MutatingOperations, the type that later calls continue from.
 */
interface MigrationProtocolCreateOperation {
    /**
     * Creates protocols using the given [action].
     */
    fun createProtocols(action: ProtocolCreateOperation.() -> Unit): MutatingOperations
}
