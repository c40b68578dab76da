// Stands in for the maker's NPL engine: the runtime, which creates protocols and runs NPL bodies over a session.
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.ActionDecl
import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.Agent
import com.valrenia.npl.lang.Assign
import com.valrenia.npl.lang.Become
import com.valrenia.npl.lang.Binary
import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.Call
import com.valrenia.npl.lang.Creator
import com.valrenia.npl.lang.DateTimeValue
import com.valrenia.npl.lang.DurationValue
import com.valrenia.npl.lang.EnumProto
import com.valrenia.npl.lang.EnumValue
import com.valrenia.npl.lang.Expr
import com.valrenia.npl.lang.ExprStmt
import com.valrenia.npl.lang.IdentifierProto
import com.valrenia.npl.lang.Lit
import com.valrenia.npl.lang.LocalDateValue
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.Dot
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.Name
import com.valrenia.npl.lang.NameType
import com.valrenia.npl.lang.Notification
import com.valrenia.npl.lang.NotificationProto
import com.valrenia.npl.lang.Notify
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.Parameter
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolStateMetadata
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.ProtocolValue
import com.valrenia.npl.lang.Require
import com.valrenia.npl.lang.Return
import com.valrenia.npl.lang.StateValue
import com.valrenia.npl.lang.StatesType
import com.valrenia.npl.lang.StatesValue
import com.valrenia.npl.lang.Stmt
import com.valrenia.npl.lang.StructProto
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.SymbolValue
import com.valrenia.npl.lang.TestFunction
import com.valrenia.npl.lang.TestValue
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.This
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.Unary
import com.valrenia.npl.lang.UnitValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.VarStmt
import com.valrenia.npl.lang.hasMultinodeAnnotation
import com.valrenia.npl.lang.symbolTypeId
import java.math.MathContext
import java.time.Instant

private fun fail(message: String): Nothing = throw NplRuntimeErrorException(message)

/**
 * Runs NPL over a session: builds protocol frames, runs action bodies, test functions and obligation
 * deadlines. The session is private: subclasses keep their own reference.
 */
open class Runtime(private val session: RuntimeSession) {
    data class FrameValues(val parameters: Map<String, Value>)

    private class Scope(val self: ProtocolValue?, val frame: MutableMap<String, Value>, val typeNames: Map<String, String>, val agent: MultiAgent, val where: String) {
        val locals = HashMap<String, Value>()
    }

    /** The party slot that ran the last top-level action. */
    var lastCaller: String? = null
        private set

    fun runLoadProto(ref: ProtoRef): Proto<*> = session.getProto(ref.protoId) ?: throw UnknownPrototypeRuntimeErrorException(ref.protoId)

    fun getType(ref: ProtoRef): Type = runLoadProto(ref).actualType

    fun dereference(ref: ProtocolReferenceValue): ProtocolState = session.getProtocolState(ref.id) ?: throw UnknownProtocolRuntimeErrorException(ref.id)

    fun runPutValue(protocol: ProtocolReferenceValue, name: String, value: Value) =
        session.updateProtocolValue(protocol.id, "put $name") { it.withSlots(it.frame.slots + (name to value)) }

    fun getStatesValue(proto: ProtocolProto) = StatesValue((proto.actualType.states.resolved as StatesType).typeInstanceRef())

    private fun checkArguments(parameters: List<Parameter>, arguments: List<Value>) {
        if (arguments.size < parameters.size) throw MissingArgumentRuntimeErrorException(parameters[arguments.size].name)
        if (arguments.size > parameters.size) fail("Expected ${parameters.size} arguments, got ${arguments.size}")
        parameters.zip(arguments).forEach { (p, v) ->
            try {
                Creator.checkType(p.name, p.type.resolved, v)
            } catch (e: IllegalArgumentException) {
                throw ElementTypeRuntimeErrorException(p.type.typeId, v.type.typeId, p.name)
            }
        }
    }

    /** The party and parameter slots of a new frame, checked against the protocol's declaration. */
    fun protocolFrameValues(proto: ProtocolProto, parties: List<PartyValue>, arguments: List<Value>, hasStates: Boolean): FrameValues {
        val type = proto.actualType
        if (parties.size != type.parties.size) fail("'${type.typeId}' takes the parties ${type.parties}, got ${parties.size}")
        checkArguments(type.parameters, arguments)
        return FrameValues(type.parties.zip(parties).toMap() + type.parameters.map { it.name }.zip(arguments))
    }

    /** A new frame: the given slots, the observers, the states, the initial state and the initialised fields. */
    fun initializeProtocolFrame(id: ProtocolId, proto: ProtocolProto, parameters: Map<String, Value>, statesValue: StatesValue, observers: Value): ImmutableFrame {
        val slots = LinkedHashMap(parameters)
        slots["observers"] = observers
        slots["states"] = statesValue
        val code = proto.code
        (code?.initialState ?: statesValue.values.firstOrNull()?.name)?.let { slots["state"] = StateValue(it) }
        code?.decl?.fields?.forEach { f ->
            val self = ProtocolValue(id, proto.toRef(), ImmutableFrame(slots))
            slots[f.name] = eval(f.init, Scope(self, slots, code.typeNames, session.agent, "${proto.protoId}:${f.line}"))
        }
        return ImmutableFrame(slots)
    }

    /** Creates a protocol with the given id, pending in the session. */
    fun runCreateProtocol(
        proto: ProtocolProto,
        parties: List<PartyValue>,
        observers: Value,
        arguments: List<Value>,
        id: ProtocolId,
        scheduleTasks: Boolean,
    ): ProtocolReferenceValue {
        Creator.checkType(ProtocolType.observersMember.name, ProtocolType.observersType, observers)
        val (parameters) = protocolFrameValues(proto, parties, arguments, hasStates = true)
        val frame = initializeProtocolFrame(id, proto, parameters, getStatesValue(proto), observers)
        val now = session.now()
        val users = listOf(session.agent.userId)
        val state = ProtocolState(id, ProtocolValue(id, proto.toRef(), frame), now, metadata = ProtocolStateMetadata(true, id, now, now, users, users))
        session.addProtocolState(state)
        if (scheduleTasks) session.rescheduleObligations(state)
        return state.value.toReference()
    }

    fun createProtocol(protoId: ProtoId, parties: List<PartyValue>, observers: Map<String, PartyValue>, arguments: List<Value>): ProtocolReferenceValue {
        val proto = session.getProto(protoId) as? ProtocolProto ?: throw UnknownPrototypeRuntimeErrorException(protoId)
        return runCreateProtocol(proto, parties, MapValue(observers.mapKeys { TextValue(it.key) }), arguments, session.generateProtocolId(), true)
    }

    private fun protocolProto(state: ProtocolState) = runLoadProto(state.value.type) as? ProtocolProto ?: fail("'${state.value.type}' is not a protocol")

    /**
     * Runs an action as the party `asParty` (a call from NPL), else as the party slot `agent.caller`
     * whose party matches the agent's claims, else as any of the action's parties that matches them.
     */
    fun exerciseAction(protocolId: ProtocolId, protocolVersion: Long?, actionName: String, arguments: List<Value>, agent: MultiAgent, asParty: PartyValue? = null): Value {
        val state = session.getProtocolState(protocolId) ?: throw UnknownProtocolRuntimeErrorException(protocolId)
        if (protocolVersion != null && protocolVersion != state.version) throw ConcurrentModificationRuntimeErrorException.Protocol(protocolId)
        val proto = protocolProto(state)
        val type = proto.actualType.actions.firstOrNull { it.name == actionName }?.type?.resolved as? ActionType
        val action = proto.code?.actions?.get(actionName)
        if (type == null || action == null) throw UndefinedActionRuntimeErrorException(actionName, proto.protoId)
        val current = state.value.state.name
        if (action.states.isNotEmpty() && current !in action.states) throw EvaluationException(IllegalProtocolStateRuntimeErrorException(current, actionName))
        val slots = state.value.frame.slots
        val caller = action.parties.firstOrNull { p ->
            val party = slots[p] as? PartyValue
            when {
                party == null -> false
                asParty != null -> party == asParty
                agent.caller != null -> p == agent.caller && party.matches(agent.claims)
                else -> party.matches(agent.claims)
            }
        } ?: throw EvaluationException(MultiAgentResolutionRuntimeErrorException("No party of ${action.parties} may call '$actionName' for this caller"))
        checkArguments(type.parameters, arguments)
        val frame = slots.toMutableMap()
        val scope = Scope(state.value, frame, proto.code!!.typeNames, agent.copy(caller = caller), "${proto.protoId}/$actionName")
        action.params.zip(arguments).forEach { (p, v) -> scope.locals[p.name] = v }
        val result = exec(action.body, scope) ?: UnitValue
        session.updateProtocolValue(protocolId, actionName) { it.withSlots(frame) }
        session.rescheduleObligations(state)
        lastCaller = caller
        return result
    }

    /** The deadlines of the obligations active in the protocol's current state, by action name. */
    fun obligationDeadlines(proto: ProtocolProto, value: ProtocolValue): Map<String, Instant> {
        val code = proto.code ?: return emptyMap()
        val current = value.state.name
        if (code.decl.states.any { it.final && it.name == current }) return emptyMap()
        return code.decl.actions.filter { a: ActionDecl -> a.deadline != null && (a.states.isEmpty() || current in a.states) && current != a.otherwise }
            .mapNotNull { a ->
                val deadline = eval(a.deadline!!, Scope(value, value.frame.slots.toMutableMap(), code.typeNames, session.agent, "${proto.protoId}/${a.name}"))
                (deadline as? DateTimeValue)?.let { a.name to it.value.toInstant() }
            }.toMap()
    }

    /** Runs a `@test` function with its first parameter bound to `test`. */
    fun runTest(function: TestFunction, test: TestValue): Value {
        val scope = Scope(null, HashMap(), function.typeNames, session.agent, "${function.location.path}/${function.name}")
        function.decl.params.firstOrNull()?.let { scope.locals[it.name] = test }
        return exec(function.decl.body, scope) ?: UnitValue
    }

    private fun exec(stmts: List<Stmt>, s: Scope): Value? {
        for (st in stmts) {
            when (st) {
                is VarStmt -> s.locals[st.name] = eval(st.expr, s)
                is Assign -> {
                    val value = eval(st.expr, s)
                    val target = st.target
                    when {
                        target is Name && target.name in s.locals -> s.locals[target.name] = value
                        target is Name && target.name in s.frame || target is Dot -> s.frame[(target as? Name)?.name ?: (target as Dot).name] = value
                        else -> fail("Unknown name '${(target as Name).name}'")
                    }
                }
                is Become -> s.frame["state"] = StateValue(st.state)
                is Return -> return st.expr?.let { eval(it, s) } ?: UnitValue
                is Require -> if (!truth(eval(st.cond, s))) assertionFailed(st.message, s, st.line)
                is Notify -> notify(st, s)
                is ExprStmt -> eval(st.expr, s)
            }
        }
        return null
    }

    private fun assertionFailed(message: String, s: Scope, line: Int): Nothing =
        throw EvaluationException(AssertionFailedRuntimeErrorException(message, "${s.where}:$line"))

    private fun notify(st: Notify, s: Scope) {
        val self = s.self ?: fail("'notify' needs a protocol")
        val protoId = ProtoId.parse(s.typeNames[st.name] ?: fail("Unknown notification '${st.name}'"))
        val proto = session.getProto(protoId) as? NotificationProto ?: throw UnknownPrototypeRuntimeErrorException(protoId)
        val notification = Notification(self.id, protoId, listOf(Agent(s.agent.userId, s.agent.caller)), session.now(), st.args.map { eval(it.expr, s) }, st.resume)
        session.addNotification(notification, hasMultinodeAnnotation(proto.actualType.annotations))
    }

    private fun truth(v: Value) = (v as? BooleanValue ?: fail("Expected a Boolean, got '${v.type.typeId}'")).value

    private fun isTypeName(name: String, s: Scope) = name !in s.locals && name !in s.frame && name in s.typeNames

    private fun eval(e: Expr, s: Scope): Value = when (e) {
        is Lit -> e.value
        is This -> s.self?.toReference() ?: fail("'this' outside a protocol")
        is Name -> s.locals[e.name] ?: s.frame[e.name] ?: fail("Unknown name '${e.name}'")
        is Dot -> member(e, s)
        is Call -> call(e, s)
        is Unary -> eval(e.expr, s).let { v ->
            if (e.op == "!") BooleanValue(!truth(v)) else NumberValue((v as? NumberValue ?: fail("Expected a Number")).value.negate())
        }
        is Binary -> binary(e, s)
    }

    private fun member(e: Dot, s: Scope): Value {
        val target = e.target
        if (target is Name && isTypeName(target.name, s)) {
            val proto = runLoadProto(ProtoRef(ProtoId.parse(s.typeNames.getValue(target.name))))
            return Creator.createEnum(proto as? EnumProto ?: fail("'${target.name}' is not an enum"), e.name)
        }
        if (target is This) return s.frame[e.name] ?: fail("Unknown field '${e.name}'")
        return when (val v = eval(target, s)) {
            is StructValue -> v.slots[e.name]
            is ProtocolReferenceValue -> dereference(v).value.frame.slots[e.name]
            else -> null
        } ?: fail("No member '${e.name}'")
    }

    private fun call(e: Call, s: Scope): Value {
        val target = e.target
        val args = e.args.map { eval(it.expr, s) }
        if (target is Name && isTypeName(target.name, s)) {
            val typeName = s.typeNames.getValue(target.name)
            symbolTypeId(typeName)?.let { return SymbolValue(args.single() as? NumberValue ?: fail("A symbol takes a Number"), NameType(it)) }
            return when (val proto = runLoadProto(ProtoRef(ProtoId.parse(typeName)))) {
                is ProtocolProto -> runCreateProtocol(
                    proto,
                    e.parties.orEmpty().map { eval(it, s) as? PartyValue ?: fail("Expected a Party") },
                    MapValue(emptyMap()),
                    args,
                    session.generateProtocolId(),
                    true,
                )
                is StructProto -> {
                    val names = proto.actualType.memberNames()
                    Creator.createStruct(proto, e.args.mapIndexed { i, a -> (a.name ?: names.getOrNull(i) ?: fail("Too many fields")) to args[i] }.toMap(), emptyList())
                }
                is IdentifierProto -> Creator.createIdentifier(proto)
                else -> fail("'${target.name}' cannot be called")
            }
        }
        if (target !is Dot) fail("Only actions, protocols, structs, identifiers and symbols can be called")
        return when (val receiver = eval(target.target, s)) {
            is ProtocolReferenceValue -> {
                val party = e.parties?.singleOrNull()?.let { eval(it, s) as? PartyValue } ?: fail("Calling '${target.name}' needs one party: ref.${target.name}[party](...)")
                exerciseAction(receiver.id, null, target.name, args, MultiAgent(s.agent.userId, party.claims), party)
            }
            is TestValue -> {
                val message = args.lastOrNull() as? TextValue
                when (target.name) {
                    "assertEquals" -> if (!same(args[0], args[1])) assertionFailed(message?.value ?: "Expected ${args[0]} but was ${args[1]}", s, e.line)
                    "assertNotEquals" -> if (same(args[0], args[1])) assertionFailed(message?.value ?: "Did not expect ${args[1]}", s, e.line)
                    "assertTrue" -> if (!truth(args[0])) assertionFailed(message?.value ?: "Expected true", s, e.line)
                    "assertFalse" -> if (truth(args[0])) assertionFailed(message?.value ?: "Expected false", s, e.line)
                    else -> fail("Unknown test method '${target.name}'")
                }
                UnitValue
            }
            else -> fail("'${target.name}' cannot be called on a ${receiver.type.typeId}")
        }
    }

    private fun same(a: Value, b: Value) = if (a is NumberValue && b is NumberValue) a.value.compareTo(b.value) == 0 else a == b

    private fun text(v: Value): String = when (v) {
        is TextValue -> v.value
        is NumberValue -> v.value.stripTrailingZeros().toPlainString()
        is BooleanValue -> v.value.toString()
        is StateValue -> v.name
        is EnumValue -> v.variant
        else -> v.toString()
    }

    private fun compare(a: Value, b: Value): Int = when {
        a is NumberValue && b is NumberValue -> a.value.compareTo(b.value)
        a is TextValue && b is TextValue -> a.value.compareTo(b.value)
        a is DateTimeValue && b is DateTimeValue -> a.value.compareTo(b.value)
        a is LocalDateValue && b is LocalDateValue -> a.value.compareTo(b.value)
        a is DurationValue && b is DurationValue -> a.value.compareTo(b.value)
        else -> fail("Cannot compare '${a.type.typeId}' with '${b.type.typeId}'")
    }

    private fun binary(e: Binary, s: Scope): Value {
        val l = eval(e.left, s)
        if (e.op == "&&") return BooleanValue(truth(l) && truth(eval(e.right, s)))
        if (e.op == "||") return BooleanValue(truth(l) || truth(eval(e.right, s)))
        val r = eval(e.right, s)
        return when (e.op) {
            "==" -> BooleanValue(same(l, r))
            "!=" -> BooleanValue(!same(l, r))
            "<" -> BooleanValue(compare(l, r) < 0)
            "<=" -> BooleanValue(compare(l, r) <= 0)
            ">" -> BooleanValue(compare(l, r) > 0)
            ">=" -> BooleanValue(compare(l, r) >= 0)
            else -> when {
                l is NumberValue && r is NumberValue -> NumberValue(
                    when (e.op) {
                        "+" -> l.value + r.value
                        "-" -> l.value - r.value
                        "*" -> l.value * r.value
                        else -> if (r.value.signum() == 0) fail("Division by zero") else l.value.divide(r.value, MathContext.DECIMAL128)
                    },
                )
                e.op == "+" && l is TextValue -> TextValue(l.value + text(r))
                e.op == "+" && l is DateTimeValue && r is DurationValue -> DateTimeValue(l.value + r.value)
                e.op == "-" && l is DateTimeValue && r is DurationValue -> DateTimeValue(l.value - r.value)
                else -> fail("Cannot apply '${e.op}' to '${l.type.typeId}' and '${r.type.typeId}'")
            }
        }
    }
}
