/*
 * Turns the multinode-annotated actions of a protocol into a flat list of generated file elements.
 * fromProtocol collects the user-defined and symbol types reachable from each action's parameters
 * and result through unpackTypes, with members listed before the struct or union holding them. It
 * appends a notification built from the action signature, removes duplicates and maps each type to
 * an element through mapUserDefinedTypesToNpl. typeToNamespace is a separate public helper that
 * builds namespace strings and recurses into collection and map arguments.
 */
package com.valrenia.platform.multinode.codegen

import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.CollectionType
import com.valrenia.npl.lang.EnumType
import com.valrenia.npl.lang.FunctionType
import com.valrenia.npl.lang.IdentifierType
import com.valrenia.npl.lang.MapType
import com.valrenia.npl.lang.NotificationType
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.SymbolType
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.UnionType
import com.valrenia.npl.lang.hasMultinodeAnnotation
import com.valrenia.npl.naming.TaggerUtils
import com.valrenia.npl.naming.TypeIdUtils
import com.valrenia.npl.naming.TypeNameUtils
import com.valrenia.npl.naming.qualifiedTypeNameToNamespace
import com.valrenia.platform.multinode.codegen.poet.MultinodeEnum
import com.valrenia.platform.multinode.codegen.poet.MultinodeFile
import com.valrenia.platform.multinode.codegen.poet.MultinodeIdentifier
import com.valrenia.platform.multinode.codegen.poet.MultinodeNotification
import com.valrenia.platform.multinode.codegen.poet.MultinodeStruct
import com.valrenia.platform.multinode.codegen.poet.MultinodeSymbol
import com.valrenia.platform.multinode.codegen.poet.MultinodeUnion
import mu.KotlinLogging

/**
 * Used only to warn when an action is skipped.
 */
private val logger = KotlinLogging.logger {}

object MultinodeObjectCreator {
    /**
     * Tags are stripped from the name before any branch, so the collection, map and named-type
     * branches work on the untagged name.
     */
    fun typeToNamespace(type: Type): String {
        val untaggedTypeName = TaggerUtils.untagged(type.name)

        return when (type) {
            is CollectionType, is MapType -> {
                // Type arguments are converted recursively, so nested collections get fully built
                // ids.
                TypeIdUtils.buildTypeId(
                    untaggedTypeName,
                    type.typeArguments.map { typeToNamespace(it.resolved) },
                )
            }

            is EnumType, is ProtocolType, is StructType, is UnionType -> {
                qualifiedTypeNameToNamespace(untaggedTypeName)
            }

            else -> {
                // This fallback renders the whole type rather than untaggedTypeName, so tags are
                // not removed here.
                type.toDisplayString()
            }
        }
    }

    /**
     * Parameters are unpacked before the return type, and distinct keeps first occurrences, so the
     * result stays dependency-first. Symbol types are kept even when they fail the user-defined
     * test.
     */
    private fun getUserDefinedTypes(actionType: ActionType): List<Type> {
        val parameterTypes = actionType.parameters.map { it.type }
        val resultType = actionType.returnType
        return unpackTypes(parameterTypes + resultType)
            .filter { it.isUserDefinedType(resolveAliases = true) || it is SymbolType }
            .distinct()
    }

    /**
     * Resolves each reference and concatenates the unpacked results in input order.
     */
    private fun unpackTypes(typeRefs: List<TypeInstanceRef>): List<Type> =
        typeRefs.flatMap { unpackTypes(it.resolved) }

    /**
     * Branch order matters: a union is handled before the collection name-prefix test, while a
     * struct whose name carries that prefix would be treated as a collection.
     */
    private fun unpackTypes(type: Type): List<Type> =
        when {
            // Member types come before the union itself.
            type is UnionType -> unpackTypes(type.types) + type
            // Collections match by name prefix and contribute only their type arguments, never
            // themselves.
            type.name.startsWith("/lang/collection") -> unpackTypes(type.typeArguments)

            // Member types come before the struct itself, so dependencies precede it in the list.
            type is StructType -> unpackTypes(type.members.map { it.type }) + type

            else -> listOf(type)
        }

    /**
     * Returns null for any other type, such as collections or protocol types, and fromProtocol
     * then drops it through mapNotNull.
     */
    private fun mapUserDefinedTypesToNpl(type: Type): MultinodeFile.Element? =
        when (type) {
            is StructType -> MultinodeStruct(type.simpleName(), type.members)
            is EnumType -> MultinodeEnum(type.simpleName(), type.variants)
            is UnionType -> MultinodeUnion(type.simpleName(), type.types.map { it.resolved.simpleName() })
            is IdentifierType -> MultinodeIdentifier(type.simpleName())

            is SymbolType -> MultinodeSymbol(type.typeArguments[0].resolved.simpleName())
            is NotificationType -> {
                // Unlike the other branches, this uses the full name rather than simpleName().
                val name = type.name
                val parameters =
                    type.function.parameters.map {
                        // Each parameter becomes a pair of its name and the simple name of its
                        // type id.
                        it.name to TypeNameUtils.simpleName(it.type.typeId)
                    }

                val resultName = TypeNameUtils.simpleName(type.function.result.typeId)
                MultinodeNotification(
                    name = name,
                    arguments = parameters,
                    returnType = resultName,
                )
            }

            else -> null
        }

    /**
     * The cast throws if the proto's actual type is not a ProtocolType. Elements appear per action
     * as its types followed by its notification. The final distinct makes a type shared by several
     * actions appear once, at its first position.
     */
    fun fromProtocol(proto: ProtocolProto): List<MultinodeFile.Element> {
        val protocolType = proto.actualType as ProtocolType

        return protocolType.actions
            .filter { it.hasMultinodeAnnotation() }
            .mapNotNull { action ->
                val actionType = action.type.actualType as ActionType
                // This is the same for every action, so prefixes only ever come from the enclosing
                // protocol.
                val protocolName = protocolType.simpleName()
                // Action names get the protocol name as a prefix and a capitalised first letter,
                // e.g. protocol "Iou" with action "pay" gives "IouPay".
                val actionName = protocolName + action.name.replaceFirstChar { it.titlecase() }

                // The list is already deduplicated, with members ahead of their containers.
                val userDefinedTypes = getUserDefinedTypes(actionType)

                // A single protocol type anywhere in the parameters or result drops the whole
                // action, including its notification.
                if (userDefinedTypes.any { it is ProtocolType }) {
                    // Only this action is skipped, and the remaining annotated actions are still
                    // processed.
                    logger.warn { "Skipping unsupported generation of protocol type for action '$actionName'." }
                    null
                } else {
                    // The notification is appended after the types it refers to.
                    userDefinedTypes + NotificationType(FunctionType(actionName, actionType.parameters, actionType.returnType))
                }
            }
            .flatten().distinct()
            .mapNotNull { mapUserDefinedTypesToNpl(it) }
    }
}
