/*
 * In-memory migration session that binds one transaction to a MemoryKernel and forwards
 * provisioning, proto and state queries, and token-context reads and writes to the kernel within
 * that transaction. A single Migrate command, built when the session is created, is shared by
 * provisioning, commandId and commit. commit hands the kernel the proposal that the base Session
 * builds from that command.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.Agent
import com.valrenia.npl.lang.Migrate
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolValue
import com.valrenia.npl.lang.SourceFile
import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.runtime.Session
import com.valrenia.npl.lang.runtime.SessionConfiguration
import com.valrenia.platform.multinode.token.TokenContext
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.MemoryKernel
import com.valrenia.platform.values.serialization.CompiledType
import java.util.stream.Stream

class MemoryMigrationSession(
    private val tx: Transaction,
    override val kernel: MemoryKernel,
    sessionConfiguration: SessionConfiguration,
) : Session(tx, kernel, config = sessionConfiguration), MigrationSession {
    /**
     * The command is stamped with the kernel's time at construction and runs as the system agent.
     */
    private val command =
        Migrate(
            kernel.time,
            listOf(Agent.SYSTEM),
            "MemoryMigrationSession",
        )

    override val commandId: CommandId = command.id

    override fun provision(
        sourceFiles: List<SourceFile>,
        types: Set<CompiledType>,
        protos: List<Proto<*>>,
        overwriteExisting: Boolean,
    ) {
        kernel.provision(tx, command, sourceFiles, types, protos, overwriteExisting)
    }

    /**
     * Reading starts at sequence 0, so every stored proto is visited. use closes the stream, and
     * the set drops repeated ids.
     */
    override fun protoIds(): Set<ProtoId> = kernel.getProtosFromSequence(tx, 0L).use { s -> s.map { it.value.protoId }.toList().toSet() }

    override fun states(protoId: ProtoId?): Stream<ProtocolState> =
        kernel.getStatesBy(
            tx,
            protoId,
        )

    override fun getTokenContexts(protocolId: ProtocolId): List<TokenContext> = kernel.retrieveTokenContexts(tx, protocolId)

    override fun updateTokenContext(tokenContext: TokenContext): Boolean = kernel.storeTokenContext(tx, tokenContext)

    override fun commit() {
        kernel.commit(tx, getProposal(command))
    }

    override fun migrateProtocol(value: ProtocolValue) {
        // The update lambda ignores the stored value and replaces it wholesale with the given one.
        updateProtocolValue(value.id, "migrate value") { value }
    }
}
