/*
 * Gives migration code one entry point over a MigrationSession for provisioning, token contexts,
 * state passes, commits and protocol creation. Most calls go straight to the session. Protocol
 * creation goes through a MigrationRuntime built once from that same session. Committing is a
 * separate call, and this class never makes it itself.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolValue
import com.valrenia.npl.lang.SourceFile
import com.valrenia.npl.lang.Value
import com.valrenia.platform.multinode.token.TokenContext
import com.valrenia.platform.values.serialization.CompiledType

class MigrationEnvironment(private val session: MigrationSession) {
    val runtime = MigrationRuntime(session)
    val commandId: CommandId = session.commandId

    fun provision(
        sourceFiles: List<SourceFile>,
        types: Set<CompiledType>,
        protos: List<Proto<*>>,
        overwriteExisting: Boolean,
    ) = session.provision(sourceFiles, types, protos, overwriteExisting)

    fun protoIds(): Set<ProtoId> = session.protoIds()

    fun getProto(protoId: ProtoId): Proto<*>? = session.getProto(protoId)

    fun getTokenContexts(protocolId: ProtocolId): List<TokenContext> = session.getTokenContexts(protocolId)

    fun updateTokenContext(tokenContext: TokenContext): Boolean = session.updateTokenContext(tokenContext)

    /**
     * Streams the session's states for one proto into f one at a time. The use block closes the
     * stream when iteration ends, and also when f throws, in which case the exception still
     * propagates.
     */
    fun executePass(protoId: ProtoId, f: (ProtocolState) -> Unit) {
        session.states(protoId).use { stream ->
            stream.forEach { state ->
                f(state)
            }
        }
    }

    /**
     * Same pass as executePass, but asks the session for states with a null proto filter.
     */
    fun executePassForAll(f: (ProtocolState) -> Unit) {
        session.states(null).use { stream ->
            stream.forEach { state ->
                f(state)
            }
        }
    }

    fun commit() = session.commit()

    /**
     * The creator shares this runtime, draws new ids from the session and receives
     * logProtocolCreation unchanged.
     */
    fun createInstanceCreator(logProtocolCreation: (ProtocolReferenceValue) -> Unit): InstanceCreatorImpl =
        InstanceCreatorImpl(runtime, session::generateProtocolId, logProtocolCreation)
    /**
     * Rebuilds a protocol from an existing ProtocolValue, passing every replacement part to
     * runtime.
     */
    fun createProtocol(
        oldValue: ProtocolValue,
        newProto: ProtocolProto,
        newParties: List<PartyValue>,
        newObservers: Map<String, PartyValue>,
        newArgs: List<Value>,
        newLocals: Map<String, Value>,
        newState: String,
    ): ProtocolState =
        runtime.createProtocol(oldValue, newProto, newParties, newObservers, newArgs, newLocals, newState)

    /**
     * shouldScheduleTasks defaults to false and is passed through to runtime.
     */
    fun createProtocol(
        id: ProtocolId,
        proto: ProtocolProto,
        parties: List<PartyValue>,
        observers: Map<String, PartyValue>,
        args: List<Value>,
        shouldScheduleTasks: Boolean = false,
    ): ProtocolState =
        runtime.createProtocol(id, proto, parties, observers, args, shouldScheduleTasks)
}
