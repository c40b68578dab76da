// Stands in for the maker's NPL engine: protocol states, tasks, commands, notifications, agents and claims.
package com.valrenia.npl.lang

import com.valrenia.npl.naming.TypeNameUtils
import java.time.Instant
import java.util.UUID

/**
 * Equal states are the same state: storing one equal to the stored state is no change. `created` is
 * when this version was made; the protocol's own creation time is `metadata.created`.
 */
data class ProtocolState(
    val id: ProtocolId,
    val value: ProtocolValue,
    val created: Instant,
    val tasks: Map<String, Task> = emptyMap(),
    val metadata: ProtocolStateMetadata? = null,
    val version: Long = 0,
) {
    val protocolValueId: ProtocolId get() = value.id
}

data class ProtocolStateMetadata(
    val auditable: Boolean,
    val protocolId: ProtocolId,
    val created: Instant,
    val modified: Instant,
    val creatorUserIds: List<String>,
    val modifierUserIds: List<String>,
)

data class HistoricalProtocolState(val commandId: CommandId, val state: ProtocolState)

data class Sequenced<out T>(val sequence: Long, val value: T)

/** A deadline: `action` of the protocol runs at `instant`. Tasks are keyed by action name in a state. */
data class Task(val id: UUID, val protocolId: ProtocolId, val action: String, val instant: Instant)

sealed class Command {
    abstract val id: CommandId
    abstract val created: Instant
    abstract val agents: List<Agent>
}

data class Migrate(
    override val created: Instant,
    override val agents: List<Agent>,
    val description: String,
    override val id: CommandId = CommandId.randomUUID(),
) : Command()

data class CreateProtocol(
    override val created: Instant,
    override val agents: List<Agent>,
    val protoId: ProtoId,
    override val id: CommandId = CommandId.randomUUID(),
) : Command()

data class SelectAction(
    override val created: Instant,
    override val agents: List<Agent>,
    val protocolId: ProtocolId?,
    val protocolVersion: Long?,
    val action: String,
    val arguments: List<Value>?,
    override val id: CommandId = CommandId.randomUUID(),
) : Command()

data class ExecuteTasksCommand(
    override val created: Instant,
    override val agents: List<Agent>,
    override val id: CommandId = CommandId.randomUUID(),
) : Command()

data class ExternalOperation(
    override val created: Instant,
    override val agents: List<Agent>,
    val protocolId: ProtocolId?,
    val protocolVersion: Long?,
    val operation: String,
    val arguments: List<Value>?,
    override val id: CommandId = CommandId.randomUUID(),
) : Command()

data class Anonymize(
    override val created: Instant,
    override val agents: List<Agent>,
    val protocolId: ProtocolId,
    val arguments: List<Value>,
    override val id: CommandId = CommandId.randomUUID(),
) : Command()

/** A notification raised by a protocol; `resume` names the action to call back with the result. */
data class Notification(
    val protocolId: ProtocolId,
    val protoId: ProtoId,
    val agents: List<Agent>,
    val created: Instant,
    val arguments: List<Value>,
    val resume: String? = null,
) {
    fun simpleName() = TypeNameUtils.simpleName(protoId.toString())
}

/** A notification to deliver to another node. */
data class Message(val notification: Notification)

/** Who ran a command: the user and the party of the protocol it acted as (the system acts as "system"). */
data class Agent(val userId: String, val caller: String? = null) {
    companion object {
        val SYSTEM = Agent("system", "system")
    }
}

/** The caller of an operation: a user with claims, acting as the party named `caller` if set. */
data class MultiAgent(val userId: String, val claims: Claims, val caller: String? = null) {
    constructor(userId: String, party: String) : this(userId, PartyValue(party).claims)

    companion object {
        val SYSTEM = MultiAgent("system", Claims(emptyMap()))
    }
}

/** Claim names with their values, e.g. {"email": {"alice@example.com"}}. */
data class Claims(val value: Map<String, Set<String>>) {
    constructor(party: PartyValue) : this(party.claims.value)
}
