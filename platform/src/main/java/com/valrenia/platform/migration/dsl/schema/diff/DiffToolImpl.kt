/*
 * Computes a structured difference between two versions of a type, current and target, and returns
 * null when nothing differs. The entry point diff validates tags, reports a DifferentType when the
 * classes differ or when the untagged root type ids differ without a matched rename, and then
 * compares type arguments. It then hands off by kind to the protocol, struct, enum, identifier or
 * union comparer. Those comparers call diff again for member types, union alternatives and type
 * arguments, so deeper changes come back wrapped as NestedDiff entries. The optional
 * PrototypeIdPairs supplies the current and target tags and a name mapping used to recognise
 * renamed prototypes.
 */
package com.valrenia.platform.migration.dsl.schema.diff

import com.valrenia.npl.lang.EnumType
import com.valrenia.npl.lang.IdentifierType
import com.valrenia.npl.lang.Member
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.ProtocolValue
import com.valrenia.npl.lang.StatesType
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.UnionType
import com.valrenia.npl.naming.TaggerUtils.tag
import com.valrenia.npl.naming.TaggerUtils.untagged
import com.valrenia.npl.naming.TypeIdUtils.rootType
import com.valrenia.platform.migration.dsl.PrototypeIdPairs
import com.valrenia.platform.migration.dsl.schema.diff.Diff.EnumDiff
import com.valrenia.platform.migration.dsl.schema.diff.Diff.EnumVariantDiff
import com.valrenia.platform.migration.dsl.schema.diff.Diff.EnumVariantsDiff
import com.valrenia.platform.migration.dsl.schema.diff.Diff.IdentifierDiff
import com.valrenia.platform.migration.dsl.schema.diff.Diff.MemberDiff
import com.valrenia.platform.migration.dsl.schema.diff.Diff.MembersDiff
import com.valrenia.platform.migration.dsl.schema.diff.Diff.PartiesDiff
import com.valrenia.platform.migration.dsl.schema.diff.Diff.PartyDiff
import com.valrenia.platform.migration.dsl.schema.diff.Diff.ProtocolDiff
import com.valrenia.platform.migration.dsl.schema.diff.Diff.StateDiff
import com.valrenia.platform.migration.dsl.schema.diff.Diff.StatesDiff
import com.valrenia.platform.migration.dsl.schema.diff.Diff.StructDiff
import com.valrenia.platform.migration.dsl.schema.diff.Diff.TypeArgDiff
import com.valrenia.platform.migration.dsl.schema.diff.Diff.TypeArgsDiff
import com.valrenia.platform.migration.dsl.schema.diff.Diff.UnionTypeDiff
import com.valrenia.platform.migration.dsl.schema.diff.Diff.UnionTypesDiff

internal object DiffToolImpl : DiffTool {
    /**
     * Steps run in a fixed order: tag check, class check, root-id check, type arguments, then the
     * kind-specific comparison. A non-null type-argument diff returns at once, so in that case the
     * members, states, variants and so on are not compared at all.
     */
    override fun diff(
        current: Type,
        target: Type,
        overridePrototypeIdPairs: PrototypeIdPairs?,
    ): Diff? {
        // Check that the types are different
        checkTag(current, target, overridePrototypeIdPairs)

        // Check that the types are of the same class
        if (current::class != target::class) {
            return Diff.DifferentType(current, target)
        }

        // Check that the types are the same after untagging and renaming
        val isMatchedRename = renamedDiff(current, target, overridePrototypeIdPairs) != null
        // A pair whose untagged root ids differ is still compared further when renamedDiff finds
        // that the override maps the current id onto the target name. This is what lets a renamed
        // prototype yield a detailed diff instead of DifferentType.
        if (rootType(current.typeId).untagged() != rootType(target.typeId).untagged() && !isMatchedRename) {
            return Diff.DifferentType(current, target)
        }

        // Check the nested type parameters
        typeArgDiff(current, target, overridePrototypeIdPairs)?.let { return it }

        // The casts are sound because the class equality was checked above. Any kind not listed
        // here reports no difference beyond what typeArgDiff already found.
        return when (current) {
            is ProtocolType -> protocolDiff(current, target as ProtocolType, overridePrototypeIdPairs)
            is StructType -> structDiff(current, target as StructType, overridePrototypeIdPairs)
            is EnumType -> enumDiff(current, target as EnumType, overridePrototypeIdPairs)
            is IdentifierType -> identifierDiff(current, target as IdentifierType, overridePrototypeIdPairs)
            is UnionType -> unionDiff(current, target as UnionType, overridePrototypeIdPairs)
            else -> null
        }
    }

    private fun protocolDiff(
        current: ProtocolType,
        target: ProtocolType,
        overridePrototypeIdPairs: PrototypeIdPairs?,
    ): ProtocolDiff? {
        // Predefined protocol member names are filtered out on both sides, so only user-declared
        // fields are compared.
        val membersCurrent = current.fields.filter { !ProtocolValue.predefinedMemberNames.contains(it.name) }
        val membersTarget = target.fields.filter { !ProtocolValue.predefinedMemberNames.contains(it.name) }
        // Each part is null when it found nothing, so the protocol diff exists only if at least
        // one of rename, members, states or parties changed.
        return listOfNotNull(
            renamedDiff(current, target, overridePrototypeIdPairs),
            membersDiff(membersCurrent, membersTarget, overridePrototypeIdPairs),
            statesDiff(current, target)?.let { StatesDiff(it) },
            partiesDiff(current, target)?.let { PartiesDiff(it) },
        ).toSet()
            .takeIf { it.isNotEmpty() }
            ?.let { ProtocolDiff(current, target, it) }
    }

    private fun statesDiff(
        current: ProtocolType,
        target: ProtocolType,
    ): Set<StateDiff>? {
        // If the resolved states type is not a StatesType, that side counts as having no states. A
        // missing current side then makes every target state count as Added.
        val currentStatesType: StatesType? = current.states.resolved as? StatesType
        val targetStatesType: StatesType? = target.states.resolved as? StatesType
        // Example: current states {a, b} and target {b, c} give Added(c) and Removed(a); b is
        // unchanged and produces nothing.
        val addedStates =
            targetStatesType?.values?.let { values ->
                setDiff(values, currentStatesType?.values).map { StateDiff.Added(it) }.toSet()
            } ?: emptySet()
        val removedStates =
            currentStatesType?.values?.let { values ->
                setDiff(values, targetStatesType?.values).map { StateDiff.Removed(it) }.toSet()
            } ?: emptySet()
        return (addedStates + removedStates).takeIf { it.isNotEmpty() }
    }

    private fun partiesDiff(
        current: ProtocolType,
        target: ProtocolType,
    ): Set<PartyDiff>? {
        // Parties are compared by equality, so a changed party shows up as one Removed and one
        // Added entry.
        val addedParties =
            setDiff(target.parties, current.parties).map { PartyDiff.Added(it) }.toSet()
        val removedParties =
            setDiff(current.parties, target.parties).map { PartyDiff.Removed(it) }.toSet()
        return (addedParties + removedParties).takeIf { it.isNotEmpty() }
    }

    private fun structDiff(
        current: StructType,
        target: StructType,
        overridePrototypeIdPairs: PrototypeIdPairs?,
    ) = listOfNotNull(
        renamedDiff(current, target, overridePrototypeIdPairs),
        membersDiff(current.members, target.members, overridePrototypeIdPairs),
    ).toSet().takeIf { it.isNotEmpty() }?.let { StructDiff(current, target, it) }

    /**
     * Members are matched by name only. A renamed member therefore appears as Removed plus Added,
     * while a same-named member whose type changed gets a NestedDiff from the recursive diff. With
     * duplicate names, associateBy keeps the last member.
     */
    private fun membersDiff(
        current: List<Member>,
        target: List<Member>,
        overridePrototypeIdPairs: PrototypeIdPairs?,
    ): MembersDiff? {
        val mapCurrent = current.associateBy { it.name }
        val mapTarget = target.associateBy { it.name }

        val added =
            (mapTarget.keys - mapCurrent.keys).mapNotNull { mapTarget[it] }.map { MemberDiff.Added(it) }
                .toSet()
        val removed =
            (mapCurrent.keys - mapTarget.keys).mapNotNull { mapCurrent[it] }.map { MemberDiff.Removed(it) }
                .toSet()
        val nestedDiffs =
            mapCurrent.keys.intersect(mapTarget.keys)
                .associateWith { name ->
                    mapCurrent[name]?.let { currentMember ->
                        mapTarget[name]?.let { targetMember -> currentMember to targetMember }
                    }
                }
                .mapNotNull { (_, memberPair) ->
                    val (currentMember, targetMember) = memberPair ?: return@mapNotNull null
                    // The types are resolved before recursing, so the comparison sees the
                    // referenced types rather than the references.
                    diff(
                        currentMember.type.resolved,
                        targetMember.type.resolved,
                        overridePrototypeIdPairs,
                    )?.let { MemberDiff.NestedDiff(it) }
                }
                .toSet()

        return (added + removed + nestedDiffs).takeIf { it.isNotEmpty() }?.let { MembersDiff(it) }
    }

    private fun unionDiff(
        current: UnionType,
        target: UnionType,
        overridePrototypeIdPairs: PrototypeIdPairs?,
    ): UnionTypesDiff? {
        // Union alternatives are keyed by their untagged name, so the same alternative under
        // different tags is matched across versions.
        val currentTypes =
            current.types.map { it.resolved }
                .associateBy { it.name.untagged() }
        val targetTypes =
            target.types.map { it.resolved }
                .associateBy { it.name.untagged() }

        // Shared names that have an override mapping are dropped here. They fall into removed
        // instead, and are then compared against their override target below.
        val untaggedIntersectTypes =
            (currentTypes.keys intersect targetTypes.keys)
                .filter { overridePrototypeIdPairs?.tryMatch(it) == null }
                .toSet()

        val added = (targetTypes.keys - untaggedIntersectTypes)
        // Target names that some current alternative maps onto through the override are not
        // reported as Added. Example: current {A, B} and target {A, C}, with an override B to C.
        // Then added is {C} and addedFiltered is {C}, so there is no Added entry.
        val addedFiltered =
            added.filter { addedName ->
                overridePrototypeIdPairs != null && currentTypes.keys.any { overridePrototypeIdPairs.tryMatch(it)?.target?.untagged() == addedName }
            }.toSet()

        val removed = (currentTypes.keys - untaggedIntersectTypes)
        val overriddenNames =
            removed.associateWith { untaggedClassName ->
                overridePrototypeIdPairs?.tryMatch(untaggedClassName)?.target?.untagged()
            }

        val addedDiffs =
            (added - addedFiltered).mapNotNull { targetTypes[it] }
                .map { UnionTypeDiff.Added(it) }
                .toSet()

        // Continuing the example, removed is {B} and overriddenNames maps B to C. B has a target,
        // so no Removed entry is made. Only names without an override target are reported as
        // removed.
        val removedFiltered = removed - overriddenNames.filterValues { it != null }.keys

        val removedDiffs =
            removedFiltered.mapNotNull { currentTypes[it] }
                .map { UnionTypeDiff.Removed(it) }
                .toSet()

        // untaggedIntersectTypes are the same type in current and target protocol even in the presence of override.
        // however, they might contain nested differences.
        val nested =
            (untaggedIntersectTypes + overriddenNames.keys)
                .mapNotNull {
                    // For an overridden name, the lookup uses the override target. In the example,
                    // B is compared with C, which gives a NestedDiff only if their contents
                    // differ.
                    val targetName = overriddenNames[it] ?: it
                    val currentType = currentTypes[it]
                    val targetType = targetTypes[targetName]
                    if (currentType != null && targetType != null) {
                        diff(currentType, targetType, overridePrototypeIdPairs)?.let {
                            UnionTypeDiff.NestedDiff(it)
                        }
                    } else {
                        null
                    }
                }.toSet()

        return (addedDiffs + removedDiffs + nested)
            .takeIf { it.isNotEmpty() }
            ?.let { UnionTypesDiff(it) }
    }

    private fun enumDiff(
        current: EnumType,
        target: EnumType,
        overridePrototypeIdPairs: PrototypeIdPairs?,
    ): EnumDiff? {
        // Variants are compared by equality, so a renamed variant is reported as Removed plus
        // Added, not as a rename.
        val added = setDiff(target.variants, current.variants).map { EnumVariantDiff.Added(it) }.toSet()
        val removed = setDiff(current.variants, target.variants).map { EnumVariantDiff.Removed(it) }.toSet()
        val variants = (added + removed).takeIf { it.isNotEmpty() }?.let { EnumVariantsDiff(it) }

        return listOfNotNull(
            renamedDiff(current, target, overridePrototypeIdPairs),
            variants,
        ).toSet()
            .takeIf { it.isNotEmpty() }
            ?.let { EnumDiff(current, target, it) }
    }

    private fun identifierDiff(
        current: IdentifierType,
        target: IdentifierType,
        overridePrototypeIdPairs: PrototypeIdPairs?,
    ): IdentifierDiff? {
        // An identifier type only reports a rename; no other property is compared.
        return setOfNotNull(renamedDiff(current, target, overridePrototypeIdPairs)).takeIf { it.isNotEmpty() }
            ?.let { IdentifierDiff(current, target, it) }
    }

    // Check the nested type parameters
    // The types are the same and of the same class.
    // But they may be of a generic container of type X<T1,..., Tn>
    // check differences in the nested parameters T1-Tn
    private fun typeArgDiff(
        current: Type,
        target: Type,
        overridePrototypeIdPairs: PrototypeIdPairs?,
    ): TypeArgsDiff? {
        // The index in Added and Removed counts from the first extra argument, not from the start
        // of the list. Example: current X<T1> and target X<T1, T2, T3> give Added(T2, 0) and
        // Added(T3, 1).
        val added =
            if (current.typeArguments.size < target.typeArguments.size) {
                target.typeArguments.subList(current.typeArguments.size, target.typeArguments.size)
                    .mapIndexed { index, typeArg -> TypeArgDiff.Added(typeArg.name, index) }
                    .toSet()
            } else {
                setOf()
            }
        val removed =
            if (current.typeArguments.size > target.typeArguments.size) {
                current.typeArguments.subList(target.typeArguments.size, current.typeArguments.size)
                    .mapIndexed { index, typeArg -> TypeArgDiff.Removed(typeArg.name, index) }
                    .toSet()
            } else {
                setOf()
            }

        // zip stops at the shorter list, so only positions present on both sides are compared
        // recursively. Here the index is the absolute position.
        val nested =
            current.typeArguments.zip(target.typeArguments)
                .mapIndexedNotNull { index, (currentTypeArg, targetTypeArg) ->
                    diff(currentTypeArg.resolved, targetTypeArg.resolved, overridePrototypeIdPairs)?.let {
                        TypeArgDiff.NestedDiff(
                            index,
                            it,
                        )
                    }
                }
                .toSet()

        return (added + removed + nested)
            .takeIf { it.isNotEmpty() }
            ?.let { TypeArgsDiff(it) }
    }

    /**
     * Any exception from match is turned into null, which every caller treats as no override for
     * that name.
     */
    private fun PrototypeIdPairs.tryMatch(str: String) =
        try {
            match(str, false)
        } catch (e: Exception) {
            null
        }

    /**
     * Because diff recurses, this check also runs for each nested pair. Whenever both ids are
     * tagged, they must differ, and any override must carry exactly those two tags. Otherwise an
     * IllegalArgumentException ends the whole diff.
     */
    private fun checkTag(
        current: Type,
        target: Type,
        overridePrototypeIdPairs: PrototypeIdPairs?,
    ) {
        val currentTag = current.typeId.tag()
        val targetTag = target.typeId.tag()
        // only tagged types are checked
        if (currentTag == null || targetTag == null) {
            return
        }
        // tags must be different
        if (currentTag == targetTag) {
            throw IllegalArgumentException("Type tags must be different: ${current.typeId} and ${target.typeId}")
        }
        // if override is in place, it must have different tags
        if (overridePrototypeIdPairs != null) {
            if (overridePrototypeIdPairs.currentTag == overridePrototypeIdPairs.targetTag) {
                throw IllegalArgumentException("overridePrototypeIdPairs must have different current and target tags")
            }
            // if override is in place, its tags must match the current and target types' tags
            if (overridePrototypeIdPairs.currentTag != currentTag) {
                throw IllegalArgumentException("overridePrototypeIdPairs must have the same current tag as the current type")
            }
            if (overridePrototypeIdPairs.targetTag != targetTag) {
                throw IllegalArgumentException("overridePrototypeIdPairs must have the same target tag as the target type")
            }
        }
    }

    /**
     * Yields MatchedRename only when the untagged names differ and the override maps the current
     * type id exactly onto target.name. Identical untagged names, an unmatched id or a different
     * override target all give null.
     */
    private fun renamedDiff(
        current: Type,
        target: Type,
        overridePrototypeIdPairs: PrototypeIdPairs?,
    ): Diff? {
        return if (current.name.untagged() != target.name.untagged()) {
            val override = overridePrototypeIdPairs?.tryMatch(current.typeId)
            if (override == null || override.target != target.name) {
                null
            } else {
                Diff.MatchedRename
            }
        } else {
            null
        }
    }

    /**
     * A null list counts as empty. Converting to sets drops order and duplicates, so the result
     * holds the distinct elements of list that are absent from other.
     */
    private fun <T> setDiff(
        list: List<T>?,
        other: List<T>?,
    ): Set<T> {
        val first = list.orEmpty().toSet()
        val second = other.orEmpty().toSet()
        return first - second
    }
}
