// Stands in for the maker's NPL engine: the ids of protocols, prototypes, commands and notifications.
package com.valrenia.npl.lang

import com.valrenia.npl.naming.Tag
import com.valrenia.npl.naming.TaggerUtils
import java.util.UUID

/** The string form is the bare UUID text, so it can be parsed back with UUID.fromString. */
data class ProtocolId(val uuid: UUID) {
    override fun toString() = uuid.toString()

    companion object {
        fun fromString(s: String) = ProtocolId(UUID.fromString(s))
    }
}

data class CommandId(val uuid: UUID) {
    override fun toString() = uuid.toString()

    companion object {
        fun randomUUID() = CommandId(UUID.randomUUID())
    }
}

data class NotificationId(val uuid: UUID) {
    override fun toString() = uuid.toString()
}

/**
 * A prototype id is the (possibly tagged) type id, e.g. "/demo-1.0?/objects/iou/Iou" or
 * "/lang/core/Some"; toString gives it back unchanged, so parse(id.toString()) == id.
 */
class ProtoId private constructor(private val id: String) {
    /** The tag between the leading "/" and "?/", or null for an untagged id. */
    val tag: Tag? get() = TaggerUtils.tag(id)

    /** The untagged package path ("/objects/iou" for "/t?/objects/iou/Iou"), or null without one. */
    val qualifiedPath: String?
        get() = TaggerUtils.untagged(id).substringBefore('<').substringBeforeLast('/', "").ifEmpty { null }

    override fun equals(other: Any?) = other is ProtoId && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = id

    companion object {
        fun parse(s: String): ProtoId {
            require(s.isNotBlank()) { "A prototype id must not be blank" }
            return ProtoId(s)
        }
    }
}

/** A type name; a simple name is a bare identifier, without package path, tag or type arguments. */
data class TypeId(val name: String) {
    override fun toString() = name

    companion object {
        private val simpleName = Regex("[A-Za-z_][A-Za-z0-9_]*")

        fun isSimpleName(name: String) = simpleName.matches(name)

        fun parse(name: String): TypeId {
            require(name.isNotBlank()) { "A type name must not be blank" }
            return TypeId(name)
        }
    }
}
