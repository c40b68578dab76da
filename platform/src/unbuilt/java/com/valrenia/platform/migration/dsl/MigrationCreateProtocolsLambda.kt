package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolProto

/**
 * Internal lambda for creating protocols.
 */
private class MigrationCreateProtocolsLambda(
    private val migration: RunnableMigration,
    private val executor: MigrationExecutor,
) : () -> Unit {
    /**
     * Callbacks run first. Then each current type id is resolved, and an unknown id or a
     * non-protocol proto throws before any transform is registered. Every create transformation on
     * the executor runs, including any registered earlier. Each created protocol's id is recorded
     * with its proto id before queued creations are flushed.
     */
    override fun invoke() {
        // execute callbacks
        migration.createProtocolTransformCallbacks.forEach { callback -> callback() }

        // load the protocol prototypes for the current type ids
        val protocolTypeIds =
            migration.createProtocolTransforms.keys.associate { key ->
                (key.current) to
                    (
                        executor.env.getProto(ProtoId.parse(key.current))
                            ?: throw UnknownTypeErrorException(key.current, "currentTypeId", Migration.Operation.PROTOCOL_CREATE_AND_TRANSFORM)
                    ).let { if (it is ProtocolProto) it else throw WrongTypeErrorException(ProtocolProto::class, it::class, "currentTypeId") }
            }

        // update execution context
        migration.createProtocolTransforms.forEach { (key, transform) ->
            executor.registerProtocolCreateTransform(protocolTypeIds.getValue(key.current), transform)
        }

        // execute all transformations now and assign the target proto ids to actualProtocols for each created protocol
        executor.protocolCreateTransformations.values
            .flatten()
            .forEach { transformation ->
                transformation.transformation().let { createdProtocol ->
                    executor.updateActualProtocols(createdProtocol.id, createdProtocol.value.type.protoId)
                }
            }

        // create queued protocols, which is done by instanceCreator
        executor.instanceCreator.flushPendingProtocolCreations(executor.env, executor.valueTransformer)
    }
}
