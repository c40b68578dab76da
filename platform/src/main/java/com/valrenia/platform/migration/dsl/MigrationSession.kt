/*
 * Session contract for migrations, adding a few things to the runtime session: listing stored
 * protos and states, provisioning compiled code, registering migrated protocols, committing, and
 * reading or updating token contexts.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolValue
import com.valrenia.npl.lang.SourceFile
import com.valrenia.npl.lang.runtime.RuntimeSession
import com.valrenia.platform.multinode.token.TokenContext
import com.valrenia.platform.values.serialization.CompiledType
import java.util.stream.Stream

interface MigrationSession : RuntimeSession {
    fun protoIds(): Set<ProtoId>
    fun states(protoId: ProtoId?): Stream<ProtocolState>
    val commandId: CommandId

    /**
     * With overwriteExisting set, entries already present may be replaced. The provisioner passes
     * true for library code and false for user code.
     */
    fun provision(
        sourceFiles: List<SourceFile>,
        types: Set<CompiledType>,
        protos: List<Proto<*>>,
        overwriteExisting: Boolean,
    )
    /**
     * MigrationRuntime calls this for each protocol rebuilt under a new proto.
     */
    fun migrateProtocol(value: ProtocolValue)
    fun commit()

    fun getTokenContexts(protocolId: ProtocolId): List<TokenContext>
    fun updateTokenContext(tokenContext: TokenContext): Boolean
}
