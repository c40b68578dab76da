package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.ProtocolValue
import mu.KotlinLogging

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
    // The protocol is first created from the setup's parties, observers and arguments, so the
    // transformer below starts from that fresh instance, not from stored data.
    val initialProtocolState = env.createProtocol(
        id,
        proto,
        setup.parties,
        setup.observers,
        setup.arguments,
        modify = false,
    )
    // Current and target type are the same actual type, so the transform only reshapes the new
    // instance and does not convert it between types. The transformer half of the pair is dropped
    // here.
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
    // The reference is taken from the transformed state, so the log shows the final instance.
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
    val impl = ProtocolTransformerImpl(
        currentValue,
        currentType,
        targetType,
        valueTransformer,
        instanceCreator,
    )
    // The DSL block must run before parties, observers, values and state are read, because those
    // reads return what the block set on the transformer.
    protocolTransform(impl)
    val transformer = impl
    val newParties = transformer.protocolParties()
    val newObservers = transformer.protocolObservers
    val values = transformer.values
    val newArgs = values.first
    val newLocals = values.second
    val newState = transformer.state

    // The transformer is returned alongside the new state so callers can inspect what the block
    // configured.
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
