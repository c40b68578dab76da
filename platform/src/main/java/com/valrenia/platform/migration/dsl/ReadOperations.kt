package com.valrenia.platform.migration.dsl

/**
 * Returns Operations so that further migration steps can follow the read.
 */
interface ReadOperations {
    /**
     * Reads the protocol with the given [typeId] and runs the [action] before any transformations.
     */
    fun read(typeId: String, action: (ProtocolReader) -> Unit): Operations
}
