/*
 * Models the result of comparing a current schema type against a target one as a tree of immutable
 * values. Type-level cases keep both compared types plus a set of child diffs. Collection cases
 * hold sets of Added and Removed entries. NestedDiff entries wrap another Diff, so differences
 * inside members, union types or type arguments recurse to any depth.
 */
package com.valrenia.platform.migration.dsl.schema.diff

import com.valrenia.npl.lang.EnumType
import com.valrenia.npl.lang.IdentifierType
import com.valrenia.npl.lang.Member
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.StateValue
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.Type
import kotlin.reflect.KClass

/**
 * Because the hierarchy is sealed, a `when` over Diff must handle every case. DifferentType's two
 * class fields default to the runtime classes of its types, e.g. a StructType against an EnumType.
 */
sealed class Diff {
    /**
     * Top-level diff cases
     */
    data class DifferentType(
        val current: Type,
        val target: Type,
        val currentClass: KClass<*> = current::class,
        val targetClass: KClass<*> = target::class,
    ) : Diff()

    data class TypeArgsDiff(
        val diffs: Set<TypeArgDiff>,
    ) : Diff()

    /**
     * Flag to indicate that the current and target schemas match but are known to not be identical
     * (yet are still considered to match).
     */
    data object MatchedRename : Diff()

    /**
     * Data-class equality covers current, target and diffs, so in a set, diffs of different type
     * pairs never merge.
     */
    data class IdentifierDiff(
        val current: IdentifierType,
        val target: IdentifierType,
        val diffs: Set<Diff>,
    ) : Diff()

    data class StructDiff(
        val current: StructType,
        val target: StructType,
        val diffs: Set<Diff>,
    ) : Diff()

    data class ProtocolDiff(
        val current: ProtocolType,
        val target: ProtocolType,
        val diffs: Set<Diff>,
    ) : Diff()

    /**
     * StateDiff does not extend Diff, so its entries appear only inside a StatesDiff, not as a
     * stand-alone diff.
     */
    sealed class StateDiff {
        data class Added(val state: StateValue) : StateDiff()
        data class Removed(val state: StateValue) : StateDiff()
    }

    data class StatesDiff(
        val diffs: Set<StateDiff>,
    ) : Diff()

    sealed class PartyDiff {
        data class Added(val name: String) : PartyDiff()
        data class Removed(val name: String) : PartyDiff()
    }

    data class PartiesDiff(
        val diffs: Set<PartyDiff>,
    ) : Diff()

    data class EnumDiff(
        val current: EnumType,
        val target: EnumType,
        val diffs: Set<Diff>,
    ) : Diff()

    sealed class EnumVariantDiff {
        data class Added(val name: String) : EnumVariantDiff()
        data class Removed(val name: String) : EnumVariantDiff()
    }

    data class EnumVariantsDiff(
        val diffs: Set<EnumVariantDiff>,
    ) : Diff()

    /**
     * Sub-diff cases
     */

    sealed class MemberDiff {
        data class Added(val member: Member) : MemberDiff()
        data class Removed(val member: Member) : MemberDiff()
        /**
         * Holds any Diff, including another MembersDiff, which is what makes member diffs
         * recursive.
         */
        data class NestedDiff(val diff: Diff) : MemberDiff()
    }

    data class MembersDiff(
        val diffs: Set<MemberDiff>,
    ) : Diff()

    sealed class UnionTypeDiff {
        data class Added(val type: Type) : UnionTypeDiff()
        data class Removed(val type: Type) : UnionTypeDiff()
        data class NestedDiff(val diff: Diff) : UnionTypeDiff()
    }

    data class UnionTypesDiff(
        val diffs: Set<UnionTypeDiff>,
    ) : Diff()

    /**
     * Every case carries an index, so identical names at different positions stay distinct entries
     * in a TypeArgsDiff set.
     */
    sealed class TypeArgDiff {
        data class Added(
            val name: String,
            val index: Int,
        ) : TypeArgDiff()

        data class Removed(
            val name: String,
            val index: Int,
        ) : TypeArgDiff()

        data class NestedDiff(
            val index: Int,
            val diff: Diff,
        ) : TypeArgDiff()
    }
}
