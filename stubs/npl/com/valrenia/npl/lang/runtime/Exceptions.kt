// Stands in for the maker's NPL engine: the runtime errors that the client values map to origins.
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.naming.Tag
import java.util.UUID

/** An error raised while running NPL code; `code` identifies its kind. */
abstract class RuntimeErrorException(val code: Int, val description: String) : RuntimeException(description)

/** A failed `require`: its message and the id of the requirement. */
class AssertionFailedRuntimeErrorException(val assertion: String, val requireId: String) :
    RuntimeErrorException(ASSERTION_FAILED, "Assertion failed: $assertion") {
    companion object {
        const val ASSERTION_FAILED = 1
    }
}

class AccessRuntimeErrorException(val protoId: ProtoId) : RuntimeErrorException(2, "No access to '$protoId'")

class UndefinedActionRuntimeErrorException(val actionName: String, val protoId: ProtoId) :
    RuntimeErrorException(3, "Action '$actionName' is not defined on '$protoId'")

class UnknownPrototypeRuntimeErrorException(val protoId: ProtoId) : RuntimeErrorException(4, "Unknown prototype '$protoId'")

class UnknownProtocolRuntimeErrorException(val protocolId: ProtocolId) : RuntimeErrorException(5, "Unknown protocol '$protocolId'")

class UnknownStateRuntimeErrorException(val state: String) : RuntimeErrorException(6, "Unknown state '$state'")

/** `id` is the protocol's or the task's UUID. */
sealed class ConcurrentModificationRuntimeErrorException(val id: UUID, what: String) :
    RuntimeErrorException(7, "Concurrent modification of $what '$id'") {
    class Protocol(val protocolId: ProtocolId) : ConcurrentModificationRuntimeErrorException(protocolId.uuid, "protocol")
    class Task(val taskId: UUID) : ConcurrentModificationRuntimeErrorException(taskId, "task")
}

class ProtoOverwriteErrorException(val protoId: ProtoId) : RuntimeErrorException(8, "Prototype '$protoId' exists already")

class InvalidGenericStructType(val protoId: String, val value: String) : RuntimeErrorException(9, "Invalid value for '$protoId': $value")

class InvalidCallerRuntimeErrorException(val caller: String, val parties: List<String>) :
    RuntimeErrorException(10, "'$caller' is not one of the parties $parties")

class MissingArgumentRuntimeErrorException(val name: String) : RuntimeErrorException(11, "Missing argument '$name'")

class ElementTypeRuntimeErrorException(
    val expected: String,
    val actual: String?,
    val name: String,
    message: String = "'$name' must be of type '$expected', got '$actual'",
) : RuntimeErrorException(12, message)

class IllegalProtocolStateRuntimeErrorException(val state: String, val action: String) :
    RuntimeErrorException(13, "Action '$action' is not allowed in state '$state'")

class MultiAgentResolutionRuntimeErrorException(message: String) : RuntimeErrorException(14, message)

/** Any other error while running NPL code (a wrong type, an unknown name...). */
class NplRuntimeErrorException(message: String) : RuntimeErrorException(15, message)

class TagMismatchException(val requested: Tag, val current: Tag) : RuntimeErrorException(16, "Tag '$requested' is not the current tag '$current'")

class NotFoundException(message: String) : RuntimeErrorException(17, message)

class InvalidPathException(message: String) : RuntimeErrorException(18, message)

/** Wraps an error raised while evaluating NPL code, as the API layer unwraps it. */
class EvaluationException(override val cause: RuntimeErrorException) : RuntimeException(cause.message, cause)
