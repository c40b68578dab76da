package com.valrenia.platform.engine.services

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.Command
import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.SourceFile
import com.valrenia.npl.lang.Task
import com.valrenia.npl.lang.Value
import com.valrenia.platform.storage.DeleteResult
import com.valrenia.platform.storage.Transaction
import java.time.ZonedDateTime
import java.util.UUID

/**
 * Every operation takes the caller's Transaction. The default implementation works inside it and
 * never starts or ends it. Reads return null or throw on a missing item depending on the method.
 * Writing operations report either a CommitResultBundle, pairing the returned value with the
 * commit result, or a Boolean. For changeProtocolAccess and anonymize, false means the runtime
 * reported no change and no commit was made. For runTask, false means the kernel does not hold the
 * task. anonymizeHistoricalProtocolStates first requires the protocol to exist. It then requires
 * from to be strictly before until when both are given, and passes either bound as null when it is
 * omitted. exerciseAction defaults caller to null, and that null still overrides the agent's
 * caller instead of falling back to it. createProtocol defaults to no observers and no arguments.
 */
interface ExecutionService {
    /**
     * Retrieves the source file with the provided source file ID.
     *
     * @param tx The transaction to use
     * @param fileId The ID of the source file
     * @return The source file or null if not found
     */
    fun getSource(
        tx: Transaction,
        fileId: UUID,
    ): SourceFile?

    /**
     * Retrieves the source path IDs for a command.
     */
    fun getSourcePathIds(
        tx: Transaction,
        commandId: CommandId,
    ): Map<String, UUID>

    /**
     * Retrieves a command by its ID.
     *
     * @param tx The transaction to use
     * @param commandId The command ID
     * @param claims The claims (optional)
     * @return The command, or null if not found
     */
    fun getCommand(
        tx: Transaction,
        commandId: CommandId,
        claims: Claims?,
    ): Command?

    /**
     * Get the state of an existing protocol for the given claims.
     *
     * @param tx The transaction to use
     * @param protocolId The protocol ID
     * @param claims The claims of the caller (optional)
     * @param metadata The metadata flag
     * @return The protocol state
     */
    fun getProtocolState(
        tx: Transaction,
        protocolId: ProtocolId,
        claims: Claims?,
        metadata: Boolean,
    ): ProtocolState

    /**
     * Creates a protocol and returns the corresponding commit result bundle.
     *
     * @param tx The transaction to use
     * @param agent The agent creating the protocol
     * @param protoId The prototype ID
     * @param parties The parties involved in the protocol
     * @param observers The observers of the protocol
     * @param args The arguments for the protocol
     * @return The commit result bundle with the protocol reference and updates
     */
    fun createProtocol(
        tx: Transaction,
        agent: MultiAgent,
        protoId: ProtoId,
        parties: List<PartyValue>,
        observers: Map<String, PartyValue> = emptyMap(),
        args: List<Value> = emptyList(),
    ): CommitResultBundle

    /**
     * Executes an action and returns the corresponding commit result bundle.
     * Added [caller] parameter overrides value provided in [MultiAgent.caller].
     *
     * @param tx The transaction to use
     * @param agent The calling agent
     * @param caller The party name acting on behalf of (default is null). Overrides [MultiAgent.caller].
     * @param protocolId The protocol ID
     * @param protocolVersion The protocol version (optional)
     * @param actionName The name of the action to execute
     * @param args The action arguments
     * @return The commit result bundle with the response and updates
     */
    fun exerciseAction(
        tx: Transaction,
        agent: MultiAgent,
        caller: String? = null,
        protocolId: ProtocolId,
        protocolVersion: Long? = null,
        actionName: String,
        args: List<Value> = emptyList(),
    ): CommitResultBundle

    /**
     * Changes the access of a protocol for a specific party or observer.
     *
     * @param tx The transaction to use
     * @param agent The calling agent
     * @param protocolId The protocol ID
     * @param partyName The name of the party to change access for
     * @param isObserver Whether the target is an observer
     * @param newAccess The new access claims
     * @return Whether the operation was successful
     */
    fun changeProtocolAccess(
        tx: Transaction,
        agent: MultiAgent,
        protocolId: ProtocolId,
        partyName: String,
        isObserver: Boolean,
        newAccess: Claims,
    ): Boolean

    /**
     * Anonymizes a protocol according to the provided ID replacements.
     *
     * @param tx The transaction to use
     * @param protocolId The protocol ID
     * @param replacements The ID replacements
     * @return Whether the anonymization was successful
     */
    fun anonymize(
        tx: Transaction,
        protocolId: ProtocolId,
        replacements: List<MapValue>,
    ): Boolean

    /**
     * Deletes historical protocol states within the given time range.
     *
     * @param tx The transaction to use
     * @param protocolId The protocol ID
     * @param from The start time of the range (optional)
     * @param until The end time of the range (optional)
     * @return Result of the delete operation
     */
    fun anonymizeHistoricalProtocolStates(
        tx: Transaction,
        protocolId: ProtocolId,
        from: ZonedDateTime?,
        until: ZonedDateTime?,
    ): DeleteResult

    /**
     * Executes a task if it exists.
     *
     * @param tx The transaction to use
     * @param task The task to execute
     * @return Whether the task existed and was run
     */
    fun runTask(
        tx: Transaction,
        task: Task,
    ): Boolean
}
