/*
 * Compiles a current and a target source bundle, pairs each user-defined prototype of the current
 * bundle with one in the target, diffs every pair and returns only the diffs judged incompatible.
 * getProtosForMigration drives the flow: getProtos compiles each bundle, protoMapper matches
 * prototypes and collects id pairs per kind, DiffToolImpl.diff compares each matched pair using
 * all collected id pairs, and filterCompatibleDiffs drops diffs whose changes are all additive.
 * Matching runs protocols first, then enums, structs and identifiers, and derived types depend on
 * pairs already recorded by earlier matches.
 */
package com.valrenia.platform.migration.dsl.schema.compatibility

import com.valrenia.npl.contrib.NplContribConfiguration
import com.valrenia.npl.lang.EnumType
import com.valrenia.npl.lang.IdentifierType
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.Type
import com.valrenia.npl.naming.DerivedTypeNameUtils
import com.valrenia.npl.naming.Tag
import com.valrenia.npl.naming.TaggerUtils
import com.valrenia.platform.migration.dsl.IdPair
import com.valrenia.platform.migration.dsl.MigrationSourceLoader
import com.valrenia.platform.migration.dsl.PrototypeIdPairs
import com.valrenia.platform.migration.dsl.SourceBundle
import com.valrenia.platform.migration.dsl.UnableToMatchProtosInBundleException
import com.valrenia.platform.migration.dsl.schema.diff.Diff
import com.valrenia.platform.migration.dsl.schema.diff.DiffToolImpl

internal object CompatibilityToolImpl : CompatibilityTool {
    override fun getProtosForMigration(
        currentBundle: SourceBundle,
        targetBundle: SourceBundle,
        currentTag: Tag,
        targetTag: Tag,
        overrideEnums: List<IdPair>,
        overrideStructs: List<IdPair>,
        overrideProtocols: List<IdPair>,
        overrideIdentifiers: List<IdPair>,
    ): List<Diff> {
        // Compilation errors from either bundle propagate out of this method before any matching
        // starts.
        val currentUserDefinedTypes = getProtos(currentBundle)
        val targetUserDefinedTypes = getProtos(targetBundle)

        val mappedProtos =
            protoMapper(
                currentUserDefinedTypes = currentUserDefinedTypes,
                targetUserDefinedTypes = targetUserDefinedTypes,
                currentTag = currentTag,
                targetTag = targetTag,
                overrideEnums = overrideEnums,
                overrideStructs = overrideStructs,
                overrideProtocols = overrideProtocols,
                overrideIdentifiers = overrideIdentifiers,
            )

        // Pairs for which diff returns null produce no entry, so schemaDiffs only holds pairs that
        // actually differ.
        val schemaDiffs =
            mappedProtos.protoPairs.mapNotNull { pair ->
                DiffToolImpl.diff(pair.first.actualType, pair.second.actualType, mappedProtos.protoIdPairs)
            }
        // The result keeps only incompatible diffs; an empty list means every matched pair is
        // either identical or changed only in ways isCompatible accepts.
        return filterCompatibleDiffs(schemaDiffs)
    }

    /**
     * protoPairs holds current-to-target pairs in matching order, and protoIdPairs holds the same
     * matches as type id pairs grouped by kind, tagged with both bundle tags.
     */
    data class ProtoMapperResult(
        val protoPairs: List<Pair<Proto<Type>, Proto<Type>>>,
        val protoIdPairs: PrototypeIdPairs,
    )

    private fun protoMapper(
        currentUserDefinedTypes: List<Proto<Type>>,
        targetUserDefinedTypes: List<Proto<Type>>,
        currentTag: Tag,
        targetTag: Tag,
        overrideEnums: List<IdPair>,
        overrideStructs: List<IdPair>,
        overrideProtocols: List<IdPair>,
        overrideIdentifiers: List<IdPair>,
    ): ProtoMapperResult {
        val enums = mutableListOf<IdPair>()
        val structs = mutableListOf<IdPair>()
        val identifiers = mutableListOf<IdPair>()
        val protocols = mutableListOf<IdPair>()

        /**
         * Target lookup ignores tags; if two target prototypes share an untagged id, associateBy
         * keeps the last one.
         */
        val targetProtos = targetUserDefinedTypes.associateBy { TaggerUtils.untagged(it.actualType.typeId) }

        /**
         * Shared by all four mapProtos calls, so a derived type can only reuse an outer type's
         * pair if that outer type was matched earlier, in a previous call or earlier in the same
         * list.
         */
        val protoPairs = mutableListOf<Pair<Proto<Type>, Proto<Type>>>()

        /**
         * Each prototype in currentProtos either gets recorded in protoPairs and result, or
         * matching stops with UnableToMatchProtosInBundleException for that prototype.
         */
        fun mapProtos(
            currentProtos: List<Proto<Type>>,
            overrideProtos: List<IdPair>?,
            result: MutableList<IdPair>,
        ) {
            currentProtos.forEach {
                try {
                    val currentProtoId = TaggerUtils.untagged(it.actualType.typeId)

                    // A derived type is mapped via the already matched pair of its outer type.
                    if (DerivedTypeNameUtils.isDerivedTypeName(currentProtoId)) {
                        val outerTypeName = DerivedTypeNameUtils.outerTypeName(currentProtoId)
                        // If the outer type has no pair yet, matching continues below with the
                        // derived type's own untagged id.
                        protoPairs.firstOrNull { pair ->
                            TaggerUtils.untagged(pair.first.actualType.typeId) == outerTypeName
                        }?.let { pair ->
                            val targetFullTypeName =
                                DerivedTypeNameUtils.buildDerivedTypeName(
                                    pair.second.actualType.typeId,
                                    DerivedTypeNameUtils.innerTypeName(it.actualType.typeId),
                                )
                            // getValue throws when the target bundle lacks the derived name; the
                            // catch below turns that into UnableToMatchProtosInBundleException
                            // carrying the lookup's message.
                            protoPairs.add(
                                it to targetProtos.getValue(TaggerUtils.untagged(targetFullTypeName)),
                            )
                            result.add(IdPair(it.actualType.typeId, targetFullTypeName))
                            // Skips direct and override matching for this prototype once its
                            // derived pair is recorded.
                            return@forEach
                        }
                    }

                    // A target with the same untagged id always wins, and override lists are
                    // consulted only when no such target exists.
                    targetProtos[currentProtoId]?.let { targetProto ->
                        protoPairs.add(it to targetProto)
                        result.add(IdPair(it.actualType.typeId, targetProto.actualType.typeId))
                    } ?: run {
                        if (overrideProtos != null) {
                            // The override is matched on the full tagged current id, while its
                            // target id is untagged before the lookup.
                            val pair = overrideProtos.firstOrNull { pair -> pair.current == it.actualType.typeId }
                            if (pair != null) {
                                targetProtos[TaggerUtils.untagged(pair.target)]?.let { targetProto ->
                                    protoPairs.add(it to targetProto)
                                    result.add(IdPair(it.actualType.typeId, targetProto.actualType.typeId))
                                }
                                return@forEach
                            }
                        }
                        // This exception is caught by the handler below and rethrown with the same
                        // id, tags and message.
                        throw UnableToMatchProtosInBundleException(
                            it.actualType.typeId,
                            currentTag.toString(),
                            targetTag.toString(),
                            "No matching prototype found",
                        )
                    }
                } catch (e: Exception) {
                    // Wraps any failure, including lookup errors, so callers see one exception
                    // type naming the prototype that failed; a null message becomes "unknown
                    // cause".
                    throw UnableToMatchProtosInBundleException(
                        it.actualType.typeId,
                        currentTag.toString(),
                        targetTag.toString(),
                        e.message ?: "unknown cause",
                    )
                }
            }
        }

        /**
         * Protocols are matched first, and identifiers last, so derived types of earlier kinds can
         * find their outer pairs in protoPairs.
         */
        mapProtos(currentUserDefinedTypes.filter { it.actualType is ProtocolType }, overrideProtocols, protocols)
        mapProtos(currentUserDefinedTypes.filter { it.actualType is EnumType }, overrideEnums, enums)
        mapProtos(currentUserDefinedTypes.filter { it.actualType is StructType }, overrideStructs, structs)
        mapProtos(currentUserDefinedTypes.filter { it.actualType is IdentifierType }, overrideIdentifiers, identifiers)

        return ProtoMapperResult(
            protoPairs = protoPairs,
            protoIdPairs =
                PrototypeIdPairs(
                    enums = enums,
                    structs = structs,
                    identifiers = identifiers,
                    protocols = protocols,
                    current = currentTag.toString(),
                    target = targetTag.toString(),
                ),
        )
    }

    /**
     * A diff is kept only when isCompatible returns false for it.
     */
    private fun filterCompatibleDiffs(diffs: List<Diff>) =
        diffs.filterNot { diff ->
            isCompatible(diff)
        }

    /**
     * DifferentType and MatchedRename are always incompatible, while container diffs are
     * compatible only if every child is compatible, so an empty child list counts as compatible.
     */
    private fun isCompatible(diff: Diff): Boolean =
        when (diff) {
            is Diff.DifferentType -> false
            is Diff.TypeArgsDiff -> diff.diffs.all { typeArgsDiff -> isCompatible(typeArgsDiff) }
            is Diff.MatchedRename -> false
            is Diff.IdentifierDiff -> diff.diffs.all { isCompatible(it) }
            is Diff.StructDiff -> diff.diffs.all { isCompatible(it) }
            is Diff.ProtocolDiff -> diff.diffs.all { isCompatible(it) }
            is Diff.StatesDiff -> diff.diffs.all { isCompatible(it) }
            is Diff.PartiesDiff -> diff.diffs.all { isCompatible(it) }
            is Diff.EnumDiff -> diff.diffs.all { isCompatible(it) }
            is Diff.EnumVariantsDiff -> diff.diffs.all { isCompatible(it) }
            is Diff.MembersDiff -> diff.diffs.all { isCompatible(it) }
            is Diff.UnionTypesDiff -> diff.diffs.all { isCompatible(it) }
        }

    /**
     * Adding a type argument is accepted, removing one is not, and a nested change is judged by
     * the diff it wraps.
     */
    private fun isCompatible(diff: Diff.TypeArgDiff): Boolean =
        when (diff) {
            is Diff.TypeArgDiff.Added -> true
            is Diff.TypeArgDiff.Removed -> false
            is Diff.TypeArgDiff.NestedDiff -> isCompatible(diff.diff)
        }

    /**
     * Adding a state is compatible, and removing one is not.
     */
    private fun isCompatible(diff: Diff.StateDiff): Boolean =
        when (diff) {
            is Diff.StateDiff.Added -> true
            is Diff.StateDiff.Removed -> false
        }

    /**
     * Adding a party is compatible, and removing one is not.
     */
    private fun isCompatible(diff: Diff.PartyDiff): Boolean =
        when (diff) {
            is Diff.PartyDiff.Added -> true
            is Diff.PartyDiff.Removed -> false
        }

    /**
     * Adding an enum variant is compatible, and removing one is not.
     */
    private fun isCompatible(diff: Diff.EnumVariantDiff): Boolean =
        when (diff) {
            is Diff.EnumVariantDiff.Added -> true
            is Diff.EnumVariantDiff.Removed -> false
        }

    /**
     * Unlike the other lists, both adding and removing a member are incompatible, so only nested
     * member changes can pass.
     */
    private fun isCompatible(diff: Diff.MemberDiff) =
        when (diff) {
            is Diff.MemberDiff.Added -> false
            is Diff.MemberDiff.Removed -> false
            is Diff.MemberDiff.NestedDiff -> isCompatible(diff.diff)
        }

    /**
     * Adding a union member type is compatible, removing one is not, and nested changes recurse.
     */
    private fun isCompatible(diff: Diff.UnionTypeDiff) =
        when (diff) {
            is Diff.UnionTypeDiff.Added -> true
            is Diff.UnionTypeDiff.Removed -> false
            is Diff.UnionTypeDiff.NestedDiff -> isCompatible(diff.diff)
        }

    private fun getProtos(sourceBundle: SourceBundle): List<Proto<Type>> {
        val compilationResult = MigrationSourceLoader.compileBundle(sourceBundle, false, NplContribConfiguration())
        // Only user-defined prototypes are returned, so other prototypes never take part in
        // matching or diffing.
        return compilationResult.protos.userDefined
    }
}
