/*
 * Migrates one protocol state. If a transformation is registered for its proto id, the
 * transformation is applied and token contexts are rebound to the resulting state. Otherwise the
 * state is counted as a no-op, and each protocol reference found in its value is added to the
 * executor's unchecked expected-type references, paired with this state's id and proto id. Either
 * way, the executor's actual protocols end up recording the state id against the resulting proto
 * id.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtocolState

/**
 * Internal lambda for handling protocol state migration with transformation.
 */
private class ProtocolStateMigrationLambda(
    private val executor: MigrationExecutor,
    private val migration: RunnableMigration,
) : (ProtocolState) -> Unit {
    override fun invoke(currentState: ProtocolState) {
        val currentProtoId = currentState.value.type.protoId
        // The lookup uses the state's current proto id, and null means no transform targets this
        // type.
        val transformation = executor.protocolTransformations[currentProtoId]

        val targetProtoId =
            if (transformation != null) {
                val targetState = transformation.transformation(currentState)
                // Only the party-valued slots of the target frame are kept, keyed by slot name,
                // for rebinding token contexts.
                val transformedState =
                    MigrationExecutor.TransformedProtocolState(
                        currentProtoId,
                        currentState.id,
                        targetState.value.type.protoId,
                        targetState.id,
                        targetState.value.frame.slots
                            .mapNotNull { (k, v) -> if (v is PartyValue) Pair(k, v) else null }
                            .toMap(),
                        targetState.version,
                    )

                executor.rebindTokenContexts(transformedState, migration.tokenContextBindings)
                targetState.value.type.protoId
            } else {
                MigrationExecutor.migrationNoopStatesCounter.inc()
                executor.uncheckedExpectedTypeReferences.addAll(
                    executor.findProtocolReferences(currentState.value).map {
                        Pair(
                            ProtocolIdAndProtoId(currentState.id, currentState.value.type.protoId),
                            it,
                        )
                    },
                )
                currentProtoId
            }

        executor.updateActualProtocols(currentState.id, targetProtoId)
    }
}
