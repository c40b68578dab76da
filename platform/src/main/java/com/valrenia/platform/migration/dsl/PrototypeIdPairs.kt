package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.naming.DerivedTypeNameUtils
import com.valrenia.npl.naming.Tag
import com.valrenia.npl.naming.TaggerUtils
import com.valrenia.npl.naming.parseForProvisioning

class PrototypeIdPairs(
    val enums: List<IdPair> = emptyList(),
    val structs: List<IdPair> = emptyList(),
    val identifiers: List<IdPair> = emptyList(),
    val protocols: List<IdPair> = emptyList(),
    val current: String,
    val target: String,
) {

    val currentTag: Tag? = Tag.parseForProvisioning(current)
    val targetTag: Tag? = Tag.parseForProvisioning(target)

    /**
     * Resolves id pairs by their type ID.
     * Derived types are excluded from the search by default (use [includeDerivedTypes] to change this if necessary).
     * @param description a description of the criteria used for matching, e.g. "on name '<name>'"
     * @param includeDerivedTypes whether to include derived types in the search
     * @param matcher matcher to use that compares a type ID with the desired value
     */
    fun match(
        description: String = "using <lambda>",
        includeDerivedTypes: Boolean = false,
        matcher: (String) -> Boolean,
    ): IdPair {
        // The sequence is lazy, so count, the error message and single each re-run the filters and
        // the matcher. A pair whose target is void matches on its source id alone.
        val candidates =
            sequenceOf(protocols, structs, identifiers, enums).flatten()
                .filterNot { p -> !includeDerivedTypes && (DerivedTypeNameUtils.isDerivedTypeName(TaggerUtils.untagged(p.current)) || DerivedTypeNameUtils.isDerivedTypeName(TaggerUtils.untagged(p.target))) }
                .filter { p -> (matcher(p.current) || matcher(TaggerUtils.untagged(p.current))) && (p.target.isEmpty() || matcher(p.target) || matcher(TaggerUtils.untagged(p.target))) }

        val cnt = candidates.count()
        // No match, or more than one, throws IllegalArgumentException that lists the candidates.
        require(cnt == 1) {
            "'match' $description returned $cnt results (${candidates.toList()}), expected exactly 1."
        }

        return candidates.single()
    }

    /**
     * Helper to resolve derived types via the name of their respective parent and their [ProtocolType.DerivedTypeId].
     */
    fun match(
        outer: String,
        inner: ProtocolType.DerivedTypeId,
    ): IdPair {
        // Derived ids would be filtered out by default, so this lookup must include derived types.
        val typeId = typeId(outer, inner)
        return match(typeId, includeDerivedTypes = true)
    }

    /**
     * Resolves id pairs by their type name.
     * Derived types are excluded from the search by default (use [includeDerivedTypes] to change this if necessary).
     */
    fun match(
        name: String,
        includeDerivedTypes: Boolean = false,
    ): IdPair = match("on name '$name'", includeDerivedTypes) { it == name }
}
