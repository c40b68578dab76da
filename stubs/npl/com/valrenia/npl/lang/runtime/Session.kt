// Stands in for the maker's NPL engine: the runtime session, which collects one proposal for the kernel.
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.Frame
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.Command
import com.valrenia.npl.lang.Message
import com.valrenia.npl.lang.Notification
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolValue
import com.valrenia.npl.lang.StateValue
import com.valrenia.npl.lang.Task
import com.valrenia.npl.lang.Value
import com.valrenia.platform.storage.Kernel
import com.valrenia.platform.storage.Proposal
import com.valrenia.platform.storage.Transaction
import java.time.Instant
import java.util.UUID

/** `amqpNotifications`: notifications also go to the AMQP outbox. */
class SessionConfiguration(val amqpNotifications: Boolean = true)

/** A protocol's slots as stored: parties, parameters, fields, "observers", "states" and "state". */
class ImmutableFrame(override val slots: Map<String, Value>) : Frame {
    override fun equals(other: Any?) = other is ImmutableFrame && other.slots == slots
    override fun hashCode() = slots.hashCode()
    override fun toString() = "ImmutableFrame($slots)"
}

internal fun ProtocolValue.withSlots(slots: Map<String, Value>) = ProtocolValue(id, type, ImmutableFrame(slots))

/** What the runtime reads and writes: protos and states, the latter kept pending until the session's owner commits. */
interface RuntimeSession {
    val agent: MultiAgent

    fun getProto(protoId: ProtoId): Proto<*>?
    fun getProtocolState(protocolId: ProtocolId): ProtocolState?
    fun generateProtocolId(): ProtocolId
    fun now(): Instant

    /** Adds a protocol created in this session. */
    fun addProtocolState(state: ProtocolState)

    /** Replaces the value of a protocol; the first change in a session moves its version on by one. */
    fun updateProtocolValue(id: ProtocolId, reason: String, f: (ProtocolValue) -> ProtocolValue)
    fun clearPendingTasks(protocol: ProtocolState)
    fun becomeProtocolState(protocolId: ProtocolId, state: StateValue)

    /** Makes the tasks of the protocol's active obligations match their deadlines. */
    fun rescheduleObligations(protocol: ProtocolState)
    fun addNotification(notification: Notification, multinode: Boolean)
}

/** Reads fall through to the kernel in `tx`; nothing is written to it: `getProposal` gives the changes. */
open class Session(
    private val tx: Transaction,
    open val kernel: Kernel,
    override val agent: MultiAgent = MultiAgent.SYSTEM,
    private val config: SessionConfiguration = SessionConfiguration(),
) : RuntimeSession {
    private val pending = LinkedHashMap<ProtocolId, ProtocolState>()
    private val validGivenStateVersions = LinkedHashMap<ProtocolId, Long>()
    private val notifications = mutableListOf<Notification>()
    private val messages = mutableListOf<Message>()
    private val newTasks = LinkedHashMap<UUID, Task>()
    private val cancelledTasks = LinkedHashSet<UUID>()
    private val sessionTime: Instant by lazy { kernel.getTime() }

    override fun getProto(protoId: ProtoId): Proto<*>? = kernel.getProto<Proto<*>>(tx, protoId)

    override fun getProtocolState(protocolId: ProtocolId): ProtocolState? = pending[protocolId] ?: kernel.getState(tx, protocolId, null)

    override fun generateProtocolId() = ProtocolId(UUID.randomUUID())

    override fun now() = sessionTime

    override fun addProtocolState(state: ProtocolState) {
        pending[state.id] = state
    }

    private fun existing(id: ProtocolId) = getProtocolState(id) ?: throw UnknownProtocolRuntimeErrorException(id)

    private fun write(old: ProtocolState, new: ProtocolState) {
        val version = if (old.id in pending) {
            new.version
        } else {
            validGivenStateVersions[old.id] = old.version
            old.version + 1
        }
        val metadata = new.metadata?.let { it.copy(modified = sessionTime, modifierUserIds = (it.modifierUserIds + agent.userId).distinct()) }
        pending[old.id] = new.copy(version = version, created = sessionTime, metadata = metadata)
    }

    override fun updateProtocolValue(id: ProtocolId, reason: String, f: (ProtocolValue) -> ProtocolValue) {
        val current = existing(id)
        write(current, current.copy(value = f(current.value)))
    }

    private fun cancel(task: Task) {
        if (newTasks.remove(task.id) == null) cancelledTasks += task.id
    }

    override fun clearPendingTasks(protocol: ProtocolState) {
        val current = existing(protocol.id)
        current.tasks.values.forEach { cancel(it) }
        write(current, current.copy(tasks = emptyMap()))
    }

    /** Drops one task of the protocol (its deadline has passed). */
    fun dropTask(task: Task) {
        val current = existing(task.protocolId)
        cancel(task)
        write(current, current.copy(tasks = current.tasks.filterValues { it.id != task.id }))
    }

    override fun becomeProtocolState(protocolId: ProtocolId, state: StateValue) =
        updateProtocolValue(protocolId, "become ${state.name}") { it.withSlots(it.frame.slots + ("state" to state)) }

    override fun rescheduleObligations(protocol: ProtocolState) {
        val current = existing(protocol.id)
        val proto = getProto(current.value.type.protoId) as? ProtocolProto ?: return
        val deadlines = Runtime(this).obligationDeadlines(proto, current.value)
        val tasks = current.tasks.toMutableMap()
        (tasks.keys - deadlines.keys).forEach { cancel(tasks.remove(it)!!) }
        deadlines.forEach { (action, instant) ->
            if (tasks[action]?.instant != instant) {
                tasks[action]?.let { cancel(it) }
                tasks[action] = Task(UUID.randomUUID(), current.id, action, instant).also { newTasks[it.id] = it }
            }
        }
        if (tasks != current.tasks) write(current, current.copy(tasks = tasks))
    }

    override fun addNotification(notification: Notification, multinode: Boolean) {
        notifications += notification
        if (multinode) messages += Message(notification)
    }

    /** The states this session created or changed. */
    fun pendingStates(): List<ProtocolState> = pending.values.toList()

    /** Everything this session changed, as one proposal under `command`. */
    fun getProposal(command: Command): Proposal =
        Proposal(
            command,
            sessionTime,
            pending.values.toList(),
            notifications.toList(),
            messages.toList(),
            if (config.amqpNotifications) notifications.toList() else emptyList(),
            newTasks.values.toList(),
            cancelledTasks.toSet(),
            validGivenStateVersions.toMap(),
        )
}
