/*
 * Tests the migration schema diff tools: DiffToolImpl on single struct and union types, and
 * CompatibilityToolImpl on two Iou bundles tagged v1 and v2. Identical types give no diff, and a
 * dropped struct member gives a StructDiff. An added union member is reported even when an
 * override maps the existing member. A protocol that drops a field or a state yields one protocol
 * diff that names exactly that field or state.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.FieldMember
import com.valrenia.npl.lang.NumberType
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.TextType
import com.valrenia.npl.lang.UnionType
import com.valrenia.platform.migration.dsl.schema.compatibility.CompatibilityToolImpl
import com.valrenia.platform.migration.dsl.schema.diff.Diff
import com.valrenia.platform.migration.dsl.schema.diff.DiffToolImpl
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CompatibilityTest {
    /**
     * Compares a v1 Iou that has a note field with the given target source as v2, and returns the
     * protocol diffs.
     */
    private fun diffs(target: String) =
        CompatibilityToolImpl.getProtosForMigration(bundle(iouSource(fields = "var note: Text = \"\";"), "v1"), bundle(target, "v2"), "v1", "v2")

    @Test
    fun `a compatible change gives no diff, a removed field or state gives one`() {
        val item = StructType("/demo/Item", listOf(FieldMember("name", TextType.typeInstanceRef()), FieldMember("price", NumberType.typeInstanceRef())))
        // A copy with equal members gives null, meaning no difference.
        assertNull(DiffToolImpl.diff(item, item.copy(), null))
        // Keeping only name drops price, which is reported as a StructDiff.
        assertTrue(DiffToolImpl.diff(item, item.copy(members = item.members.take(1)), null) is Diff.StructDiff)

        // A union member added beside one that an override maps is still reported.
        val seal = StructType("/demo/Seal", emptyList())
        // Maps /demo/Item to itself from v1 to v2.
        val overrides = PrototypeIdPairs(structs = listOf(IdPair("/demo/Item", "/demo/Item")), current = "v1", target = "v2")
        val union = UnionType("/demo/U", listOf(item.typeInstanceRef()))
        // The diff holds only Seal, marked Added; the mapped Item contributes no entry.
        assertEquals(
            Diff.UnionTypesDiff(setOf(Diff.UnionTypeDiff.Added(seal))),
            DiffToolImpl.diff(union, union.copy(types = union.types + seal.typeInstanceRef()), overrides),
        )

        // This target keeps note and declares the states late and settled, and the result is an
        // empty list.
        assertEquals(emptyList(), diffs(iouSource(fields = "var note: Text = \"\";", states = "state late; final state settled;")))

        // Dropping note gives one protocol diff whose member diffs are removals naming only note.
        val removedField = diffs(iouSource()).single() as Diff.ProtocolDiff
        assertEquals(setOf("note"), removedField.diffs.filterIsInstance<Diff.MembersDiff>().single().diffs.map { (it as Diff.MemberDiff.Removed).member.name }.toSet())

        // An empty states argument drops settled, which is the one removed state reported.
        val removedState = diffs(iouSource(fields = "var note: Text = \"\";", states = "")).single() as Diff.ProtocolDiff
        assertEquals(setOf("settled"), removedState.diffs.filterIsInstance<Diff.StatesDiff>().single().diffs.map { (it as Diff.StateDiff.Removed).state.name }.toSet())
    }
}
