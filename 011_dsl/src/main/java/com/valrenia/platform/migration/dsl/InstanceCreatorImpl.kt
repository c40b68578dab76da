package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.RuntimeErrorException

class InstanceCreatorImpl(
    override val runtime: MigrationRuntime,
    override val idGenerator: () -> ProtocolId,
    private val logProtocolCreation: (ProtocolReferenceValue) -> Unit,
) : InstanceCreator {

    /**
     * Creations are queued until flushPendingProtocolCreations runs, in the order createProtocol
     * was called.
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
        // If the type id loads a proto that is not a ProtocolProto, the cast throws
        // ClassCastException.
        val proto = runtime.runLoadProto(ProtoRef(ProtoId.parse(protocolTypeId))) as ProtocolProto
        // The id is fixed now, so the returned reference can be stored before the protocol exists.
        val id = idGenerator()
        pendingProtocolCreations.add(ProtocolCreation(id, proto, parties, observers, arguments, transformer))
        return ProtocolReferenceValue(id, proto.toRef())
    }

    fun flushPendingProtocolCreations(env: MigrationEnvironment, valueTransformer: ValueTransformer) {
        // Entries run in queue order. A failure stops the loop before reset, so the queue keeps
        // every entry, including those already created.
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
                // Runtime errors are rethrown with the description and the prototype id of the
                // failing proto.
                throw ProtocolInstantiationTransformationException(
                    e.description,
                    "protocol",
                    proto.type.prototypeId,
                )
            }
        }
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
