/*
 * Collects one migration's operations into per-kind maps keyed by type ids, which the migration
 * executor reads through RunnableMigration. Read, transform, rebind and create calls write into
 * these maps as soon as they are made, and retag then fills only the gaps left by operations
 * registered before it, so retag should come last in the chain. Protocol creations are the one
 * kind that accumulates across repeated calls for the same type.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.Value

/**
 * The migration DSL: every call records an operation and returns this migration, which the
 * executor then runs. A second operation of one kind on the same current type id throws
 * DuplicateOperationErrorException.
 */
class Migration(
    override val versionDescriptor: String,
    override val enableCompilerOptimisations: Boolean = false,
) : Operations, RunnableMigration {
    /**
     * The description lets DuplicateOperationErrorException name the kind of operation that was
     * repeated.
     */
    enum class Operation(val description: String) {
        READ("read operation"),
        STRUCT_TRANSFORM("struct transform operation"),
        PROTOCOL_TRANSFORM("protocol transform operation"),
        ENUM_TRANSFORM("enum transform operation"),
        IDENTIFIER_TRANSFORM("identifier transform operation"),
        TOKEN_CONTEXT_REBIND("token context rebind operation"),
        PROTOCOL_CREATE_AND_TRANSFORM("protocol create and transform operation"),
    }

    override val reads = mutableMapOf<String, (ProtocolReader) -> Unit>()
    /**
     * Each key pairs a type id with itself, and each value is the list of creations requested for
     * that type, in call order.
     */
    override val createProtocolTransforms = mutableMapOf<IdPair, List<ProtocolCreateTransform>>()
    override val createProtocolTransformCallbacks = mutableListOf<() -> Unit>()
    override val protocolTransforms = mutableMapOf<IdPair, (ProtocolTransformer) -> Unit>()
    override val structTransforms = mutableMapOf<IdPair, (StructTransformer) -> Unit>()
    /**
     * An empty mapping means variants are matched to the target variants of the same name.
     */
    override val enumTransforms = mutableMapOf<IdPair, Map<String, String>>()
    override val identifierTransforms = mutableMapOf<IdPair, () -> Unit>()
    override val postTransforms = mutableListOf<() -> Unit>()
    /**
     * The key is the target type id together with the current action name, so one action may be
     * rebound once on each target type.
     */
    override val tokenContextBindings = mutableMapOf<TargetTypeAndCurrentAction, TokenContextBinding>()

    override fun read(typeId: String, action: (ProtocolReader) -> Unit): Operations {
        // This checks the exact type id key, unlike register, which compares only the current half
        // of an IdPair.
        if (reads.containsKey(typeId)) throw DuplicateOperationErrorException(typeId, Operation.READ)
        reads[typeId] = action
        return this
    }

    override fun transformProtocol(
        currentTypeId: String,
        targetTypeId: String,
        transformation: ProtocolTransformer.() -> Unit,
    ): MutatingOperations {
        protocolTransforms.register(currentTypeId, targetTypeId, Operation.PROTOCOL_TRANSFORM, transformation)
        return this
    }

    override fun transformStruct(
        currentTypeId: String,
        targetTypeId: String,
        transformation: StructTransformer.() -> Unit,
    ): MutatingOperations {
        structTransforms.register(currentTypeId, targetTypeId, Operation.STRUCT_TRANSFORM, transformation)
        return this
    }

    override fun transformIdentifier(
        currentTypeId: String,
        targetTypeId: String,
    ): MutatingOperations {
        // Identifier transforms take no DSL block, so the empty lambda only marks the pair as
        // registered.
        identifierTransforms.register(currentTypeId, targetTypeId, Operation.IDENTIFIER_TRANSFORM) {}
        return this
    }

    override fun rebindTokenContext(
        targetTypeId: String,
        currentActionName: String,
        targetActionName: String,
        targetPartyCallerName: String,
    ): MutatingOperations {
        val key = TargetTypeAndCurrentAction(targetTypeId, currentActionName)
        // The same current action name on a different target type gives a different key and is
        // accepted.
        if (tokenContextBindings.containsKey(key)) throw DuplicateOperationErrorException(targetTypeId, Operation.TOKEN_CONTEXT_REBIND)
        tokenContextBindings[key] = TokenContextBinding(currentActionName, targetActionName, targetPartyCallerName)
        return this
    }

    /**
     * Without mappings, variants map to the target variants of the same name.
     */
    override fun transformEnum(
        currentTypeId: String,
        targetTypeId: String,
        mappings: Map<String, String>?,
    ): MutatingOperations {
        enumTransforms.register(currentTypeId, targetTypeId, Operation.ENUM_TRANSFORM, mappings ?: emptyMap())
        return this
    }

    /**
     * This delegates by name, so it shares duplicate detection with the string overload; a string
     * call followed by a derived-id call with the same name throws.
     */
    override fun transformEnum(
        currentDerivedTypeId: StatesEnumTypeId,
        targetDerivedTypeId: StatesEnumTypeId,
        mappings: Map<String, String>?,
    ): MutatingOperations = transformEnum(currentDerivedTypeId.name, targetDerivedTypeId.name, mappings)

    /**
     * The block runs now; each protocol it creates is created in the executor's third pass.
     */
    override fun createProtocols(action: ProtocolCreateOperation.() -> Unit): MutatingOperations {
        // The anonymous operation writes into this migration's map, so calling createProtocol from
        // within the block records entries here.
        object : ProtocolCreateOperation {
            override fun createProtocol(
                typeId: String,
                parties: List<PartyValue>,
                arguments: List<Value>,
                observers: Map<String, PartyValue>,
                transformer: ProtocolTransformer.() -> Unit,
            ): ProtocolCreateOperation {
                val key = IdPair(typeId, typeId)
                // Repeated calls for one type append to its list instead of throwing, so two calls
                // for "Order" give a list of two.
                createProtocolTransforms[key] =
                    createProtocolTransforms[key].orEmpty() + ProtocolCreateTransform(parties, arguments, observers, transformer)
                return this
            }
        }.action()
        return this
    }

    /**
     * Every pair without an operation of its kind gets one that only moves values to the target
     * type, so all stored protocols and values change to the target types.
     */
    override fun retag(prototypes: PrototypeIdPairs): NoOperations {
        // A pair is skipped when any key shares its current id, whatever its target; with
        // Order→OrderV2 already registered, a retag pair Order→OrderV3 adds nothing.
        prototypes.protocols.filter { pair -> protocolTransforms.keys.none { it.current == pair.current } }
            .forEach { protocolTransforms[it] = {} }
        prototypes.structs.filter { pair -> structTransforms.keys.none { it.current == pair.current } }
            .forEach { structTransforms[it] = {} }
        prototypes.enums.filter { pair -> enumTransforms.keys.none { it.current == pair.current } }
            .forEach { enumTransforms[it] = emptyMap() }
        prototypes.identifiers.filter { pair -> identifierTransforms.keys.none { it.current == pair.current } }
            .forEach { identifierTransforms[it] = {} }
        return this
    }

    private fun <T> MutableMap<IdPair, T>.register(
        currentTypeId: String,
        targetTypeId: String,
        operation: Operation,
        value: T,
    ) {
        // Only the current id is compared, so registering A→B and then A→C throws even though the
        // pairs differ.
        if (keys.any { it.current == currentTypeId }) throw DuplicateOperationErrorException(currentTypeId, operation)
        this[IdPair(currentTypeId, targetTypeId)] = value
    }
}

/**
 * This is the entry point; compiler optimisations stay off unless requested.
 */
fun migration(
    versionDescriptor: String,
    enableCompilerOptimisations: Boolean = false,
): Operations = Migration(versionDescriptor, enableCompilerOptimisations)
