/*
 * Collects the exposed actions of a list of protocols and every named type those actions and
 * protocols reach. It then drops any type that depends on an unsupported type, and any action that
 * uses a dropped type. gatherTypes seeds a type set through resolveAll from protocol parameters,
 * exposed fields, and action return and parameter types. gatherRecursively widens that set until
 * nothing new appears, and excludeRecursively repeats its check the same way. Results come back
 * sorted in a TypeInfo.
 */
package com.valrenia.platform.nplapi.openapi

import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.DisjointType
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeRef
import com.valrenia.npl.lang.UnionType
import com.valrenia.platform.nplapi.isBuiltinType
import com.valrenia.platform.nplapi.isExposedAction
import com.valrenia.platform.nplapi.isExposedField
import com.valrenia.platform.nplapi.isUnsupportedType

object TypeGatherer {

    // This returns all protocols, and the action + types they use.
    internal fun gatherTypes(input: List<ProtocolProto>): TypeInfo {
        // Converting to a set removes duplicate protocols before their members are flattened.
        val protocols = input.toSet()

        // Actions: all exposed actions in protocols.
        val actions = protocols
            .flatMap { it.actualType.actions }
            .filter { it.isExposedAction() }
            .map { it.type.actualType as ActionType }
            .toSet()

        // Types of protocol parameters
        val protocolParameterTypes =
            protocols
                .flatMap { p -> p.actualType.parameters }
                .flatMap { resolveAll(it.type) }.toSet()

        // Exposed fields in protocols.
        val fields = protocols
            .flatMap { it.actualType.fields }
            .filter { it.isExposedField() }
            .toSet()

        val fieldTypes = fields.flatMap { resolveAll(it.type) }.toSet()

        // Types for action return types.
        val returnTypes = actions.flatMap { action -> resolveAll(action.returnType) }.toSet()

        // Types for action parameter types.
        val actionParameterTypes = actions.flatMap { it.parameters }.flatMap { param -> resolveAll(param.type) }.toSet()

        // Builtin types are removed only after gathering, so their type arguments have already
        // been walked.
        val namedTypes = gatherRecursively(protocolParameterTypes + fieldTypes + returnTypes + actionParameterTypes)
            .filterNot { it.isBuiltinType() }
            .toSet()

        // excludeRecursively returns only the excluded types, so they are subtracted here to leave
        // the kept set.
        val excludedNamedTypes = excludeRecursively(namedTypes)

        val filteredTypes = namedTypes - excludedNamedTypes

        // Only each action's top-level resolved return type and parameter types are compared
        // against the excluded set.
        val filteredActions = actions
            .filterNot { excludedNamedTypes.contains(it.returnType.resolved) }
            .filterNot { action -> action.parameters.map { it.type.resolved }.any { excludedNamedTypes.contains(it) } }
            .toSet()

        return TypeInfo(
            protocols.toSortedSet { p1, p2 -> p1.type.typeId.compareTo(p2.type.typeId) },
            filteredActions.toSortedSet(),
            filteredTypes.toSortedSet(),
        )
    }

    /**
     * A protocol reference yields nothing. Any other reference yields its resolved type, then the
     * flattened results of its type arguments and, for a disjoint type, of each alternative.
     */
    private fun resolveAll(typeRef: TypeRef): List<Type> =
        when (typeRef) {
            is ProtoRef -> emptyList()
            else -> {
                val mainType = typeRef.resolved
                val typeArguments = mainType.typeArguments.flatMap { resolveAll(it) }
                val subTypes = if (mainType is DisjointType) {
                    mainType.types.flatMap { resolveAll(it) }
                } else {
                    emptyList()
                }
                listOf(mainType) + typeArguments + subTypes
            }
        }

    /**
     * Each pass inspects only the types found in the previous pass, and recursion stops once a
     * pass finds nothing new.
     */
    private fun gatherRecursively(known: Set<Type>, toInspect: Set<Type> = known): Set<Type> {
        if (toInspect.isEmpty()) return known.toSet()
        val recursiveTypes = toInspect
            .flatMap {
                when (it) {
                    is UnionType -> {
                        it.types.flatMap { type -> resolveAll(type) }
                    }

                    is StructType -> {
                        it.members.flatMap { member -> resolveAll(member.type) }
                    }

                    else -> {
                        it.typeArguments.flatMap { arg -> resolveAll(arg) }
                    }
                }
            }
            .toSet()

        val allTypes = recursiveTypes + known
        // Subtracting known keeps already inspected types out of the next pass, so cycles between
        // types still end.
        return gatherRecursively(allTypes, recursiveTypes - known)
    }

    /**
     * Excludes any named types if they involve unsupported types or unions involving them.
     */
    private fun excludeRecursively(candidates: Set<Type>, alreadyExcluded: Set<Type> = setOf()): Set<Type> {
        // A reference counts against a candidate if it is unsupported or was excluded in an
        // earlier pass.
        val shouldExclude = { it: TypeRef -> it.resolved.isUnsupportedType() || alreadyExcluded.contains(it.resolved) }

        val toExclude = candidates
            .filter {
                when (it) {
                    is UnionType -> {
                        it.types.any { shouldExclude(it) }
                    }

                    is StructType -> {
                        // Struct members are checked at the member type and one level into that
                        // type's arguments.
                        it.members.any { shouldExclude(it.type) || it.type.resolved.typeArguments.any { shouldExclude(it) } }
                    }

                    else -> {
                        it.typeArguments.any { shouldExclude(it) }
                    }
                }
            }
            .toSet()
        if (toExclude.isEmpty()) return alreadyExcluded
        // Excluding one type can make others excludable. For example, if struct S has a member of
        // union U and U includes an unsupported type, the first pass excludes U and the second
        // pass excludes S.
        return excludeRecursively(candidates - toExclude, alreadyExcluded + toExclude)
    }
}
