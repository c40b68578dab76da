package com.valrenia.platform.migration.dsl

/**
 * The specific migration runner.
 *
 * The platform client is expected to run the migration according to their needs and system.
 */
interface RunnableMigration {
    /**
     * A descriptive string for the migration version to identify it.
     */
    val versionDescriptor: String
    val enableCompilerOptimisations: Boolean
    /**
     * Keyed by protocol type id.
     */
    val reads: Map<String, (ProtocolReader) -> Unit>
    val createProtocolTransforms: Map<IdPair, List<ProtocolCreateTransform>>
    val createProtocolTransformCallbacks: List<() -> Unit>
    /**
     * Keyed by IdPair, so each source and target pair holds at most one transform.
     */
    val protocolTransforms: Map<IdPair, (ProtocolTransformer) -> Unit>
    val structTransforms: Map<IdPair, (StructTransformer) -> Unit>

    /**
     * An enum transform is a mapping from enum ID to enum ID and maps from -> to.
     */
    val enumTransforms: Map<IdPair, Map<String, String>>
    val identifierTransforms: Map<IdPair, () -> Unit>
    val postTransforms: List<() -> Unit>
    /**
     * isEmptyMigration checks every collection in this interface, so any new transform collection
     * must be added there as well.
     */
    val tokenContextBindings: Map<TargetTypeAndCurrentAction, TokenContextBinding>

    /**
     * Returns true in case migration is _empty_, i.e. there is nothing to change (for example because of a revert).
     */
    fun isEmptyMigration(): Boolean =
        reads.isEmpty() &&
            createProtocolTransforms.isEmpty() &&
            createProtocolTransformCallbacks.isEmpty() &&
            protocolTransforms.isEmpty() &&
            structTransforms.isEmpty() &&
            enumTransforms.isEmpty() &&
            identifierTransforms.isEmpty() &&
            postTransforms.isEmpty() &&
            tokenContextBindings.isEmpty()
}
