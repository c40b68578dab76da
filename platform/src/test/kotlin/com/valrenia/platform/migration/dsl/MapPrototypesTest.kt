/*
 * Checks that mapPrototypes reads the protocol files in a directory and pairs the protocol, struct
 * and enum ids under the first tag with the same ids under the second tag, and that match finds a
 * pair by its untagged path.
 */
package com.valrenia.platform.migration.dsl

import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class MapPrototypesTest {
    @Test
    fun `prototype ids map from one tag to another`(@TempDir dir: Path) {
        dir.resolve("iou.npl").writeText(iouSource())

        val pairs = mapPrototypes(dir, "v1", "v2")

        assertEquals(listOf(IdPair("/v1?/demo/Iou", "/v2?/demo/Iou")), pairs.protocols)
        assertEquals(listOf(IdPair("/v1?/demo/Item", "/v2?/demo/Item")), pairs.structs)
        assertTrue(IdPair("/v1?/demo/Color", "/v2?/demo/Color") in pairs.enums)
        assertEquals(IdPair("/v1?/demo/Iou", "/v2?/demo/Iou"), pairs.match("/demo/Iou"))
        // Without a second tag, the target of each pair is the untagged id.
        assertEquals(IdPair("/v1?/demo/Iou", "/demo/Iou"), mapPrototypes(dir, "v1").protocols.single())
    }
}
