/*
 * Defers the creation of protocols requested during a migration and builds them later with their
 * transforms applied. createProtocol loads the prototype, takes a new id, queues the request and
 * returns a reference at once; flushPendingProtocolCreations must run later to build those
 * protocols. Each entry goes through createAndTransformProtocol, which creates an initial state,
 * runs the transform through a ProtocolTransformerImpl, rebuilds the protocol from the
 * transformer's outputs and logs the result.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.RuntimeErrorException
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.ProtocolValue
import mu.KotlinLogging

class InstanceCreatorImpl(
    override val runtime: MigrationRuntime,
    override val idGenerator: () -> ProtocolId,
    private val logProtocolCreation: (ProtocolReferenceValue) -> Unit,
) : InstanceCreator {

    /**
     * Requests taken by createProtocol, kept in call order until the next flush.
     */
    private val pendingProtocolCreations: MutableList<ProtocolCreation> = mutableListOf()

    internal fun reset() {
        pendingProtocolCreations.clear()
    }

    override fun createProtocol(
        protocolTypeId: String,
        parties: List<PartyValue>,
        arguments: List<Value>,
        observers: Map<String, PartyValue>,
        transformer: (ProtocolTransformer) -> Unit
    ): ProtocolReferenceValue {
        // The type id string is parsed into a ProtoId. The cast fails with ClassCastException when
        // the loaded prototype is not a ProtocolProto.
        val proto = runtime.runLoadProto(ProtoRef(ProtoId.parse(protocolTypeId))) as ProtocolProto
        val id = idGenerator()
        pendingProtocolCreations.add(ProtocolCreation(id, proto, parties, observers, arguments, transformer))
        // The reference uses the pre-generated id, so callers can store it before the protocol is
        // built.
        return ProtocolReferenceValue(id, proto.toRef())
    }

    fun flushPendingProtocolCreations(env: MigrationEnvironment, valueTransformer: ValueTransformer) {
        pendingProtocolCreations.forEach { (id, proto, parties, observers, arguments, transformer) ->
            try {
                createAndTransformProtocol(
                    id,
                    proto,
                    ProtocolCreateTransform(parties, arguments, observers, transformer),
                    env,
                    valueTransformer,
                    this,
                    logProtocolCreation,
                )
            } catch (e: RuntimeErrorException) {
                logger.error(e) { "Error while creating protocol or applying its transform" }
                // The runtime error is logged with its stack trace and rethrown with its
                // description and the failing prototype's id.
                throw ProtocolInstantiationTransformationException(
                    e.description,
                    "protocol",
                    proto.type.prototypeId,
                )
            }
        }
        // Reached only when every queued creation succeeds, so a thrown exception leaves the queue
        // as it was.
        reset()
    }

    private data class ProtocolCreation(
        val id: ProtocolId,
        val proto: ProtocolProto,
        val parties: List<PartyValue>,
        val observers: Map<String, PartyValue>,
        val arguments: List<Value>,
        val transformer: (ProtocolTransformer) -> Unit = {},
    )
}

private val logger = KotlinLogging.logger { }

/**
 * Responsible for creating and transforming protocol instances
 */
@Suppress("LongParameterList")
fun createAndTransformProtocol(
    id: ProtocolId,
    proto: ProtocolProto,
    setup: ProtocolCreateTransform,
    env: MigrationEnvironment,
    valueTransformer: ValueTransformer,
    instanceCreator: InstanceCreator,
    logCreation: (ProtocolReferenceValue) -> Unit,
): ProtocolState {
    // Tasks are not scheduled for this intermediate state.
    val initialProtocolState = env.createProtocol(
        id,
        proto,
        setup.parties,
        setup.observers,
        setup.arguments,
        shouldScheduleTasks = false,
    )
    // Current and target types are both the prototype's actual type, because a new instance needs
    // no type change. Only the state is kept, and the transformer is dropped.
    val transformedState = transformProtocolState(
        initialProtocolState.value,
        proto.actualType as ProtocolType,
        proto.actualType as ProtocolType,
        proto,
        setup.transformer,
        valueTransformer,
        instanceCreator,
        env,
    ).first
    // The logged reference comes from the transformed state, not from the initial one.
    logCreation(transformedState.value.toReference())
    return transformedState
}

@Suppress("LongParameterList")
private fun transformProtocolState(
    currentValue: ProtocolValue,
    currentType: ProtocolType,
    targetType: ProtocolType,
    targetProto: ProtocolProto,
    protocolTransform: ProtocolTransformer.() -> Unit = {},
    valueTransformer: ValueTransformer,
    instanceCreator: InstanceCreator,
    env: MigrationEnvironment,
): Pair<ProtocolState, ProtocolTransformer> {
    val transformer = ProtocolTransformerImpl(
        currentValue,
        currentType,
        targetType,
        valueTransformer,
        instanceCreator,
    )
    // The transform runs first, so the reads below see every change it made.
    protocolTransform(transformer)
    val newParties = transformer.protocolParties()
    val newObservers = transformer.protocolObservers
    val values = transformer.values
    // values pairs the arguments (first) with the locals (second).
    val newArgs = values.first
    val newLocals = values.second
    val newState = transformer.state

    // The runtime builds the final state from the original value and the transformer's outputs.
    // The transformer is returned alongside it.
    return env.runtime.createProtocol(
        currentValue,
        targetProto,
        newParties,
        newObservers,
        newArgs,
        newLocals,
        newState,
    ) to transformer
}
