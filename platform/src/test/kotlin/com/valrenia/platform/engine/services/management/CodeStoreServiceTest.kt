/*
 * Tests CodeStoreService through TestEngine. The first test deploys the IOU under v1 and then v2
 * without migrations. It checks the current tag, the stored sources, the protocol prototypes in a
 * package and the deployment metadata. It then clears all deployments and finds the tag, sources
 * and metadata gone. The second test deploys a zip holding a migration descriptor and sources, and
 * finds them stored under a tag built from the descriptor.
 */
package com.valrenia.platform.engine.services.management

import com.valrenia.platform.engine.services.IOU
import com.valrenia.platform.engine.services.TestEngine
import com.valrenia.platform.engine.services.zip
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Sources deploy under a tag, TagService reports it, deployment metadata is kept, clearing empties the store; a bundle deploys through the runner. */
class CodeStoreServiceTest {
    @Test
    fun `deploy without migrations under a tag, keep metadata, clear`() {
        val engine = TestEngine()
        val codeStore = engine.codeStore

        engine.deploy("v1", "demo/iou.npl" to IOU)
        // The metadata is saved for alice with a git path, a commit and an upload origin, and is
        // read back by the same user.
        engine.tx { codeStore.saveDeploymentMetadata(it, "alice", "repo/npl", "abc123", "upload") }

        engine.tx { tx ->
            assertEquals("v1", engine.tagService.getCurrentTag(tx))
            assertEquals(listOf(IOU), codeStore.getSources(tx, "v1").map { it.sourceFile.content })
            // Only Iou is a protocol in /demo, so the two notifications are not listed.
            assertEquals(listOf("Iou"), codeStore.getProtocolProtosInPackage(tx, "/demo").map { it.actualType.simpleName() })
            val metadata = codeStore.getLatestDeploymentMetadata(tx, "alice")!!
            assertEquals(listOf("repo/npl", "abc123", "upload"), listOf(metadata.gitPath, metadata.gitCommit, metadata.uploadOrigin))
            // One save gives a list holding exactly that one record, equal to the latest.
            assertEquals(listOf(metadata), codeStore.getAllDeploymentMetadata(tx, "alice"))
        }

        engine.deploy("v2", "demo/iou.npl" to IOU)
        // A later deploy becomes the current tag.
        assertEquals("v2", engine.tx { engine.tagService.getCurrentTag(it) })

        // Clearing runs in its own transaction, so the reads that follow see the emptied store.
        engine.tx { codeStore.clearDeployments(it) }
        engine.tx { tx ->
            assertNull(engine.tagService.getCurrentTag(tx))
            assertEquals(emptyList(), codeStore.getSources(tx, "v2"))
            assertNull(codeStore.getLatestDeploymentMetadata(tx, "alice"))
        }
    }

    @Test
    fun `deploy with migrations runs the bundle through the runner`() {
        val engine = TestEngine()
        // The descriptor has one changeset, v1, whose nplLoad names dir npl. The source sits under
        // npl-v1/ in the archive, and the checks below find it stored for demo-v1.
        val bundle = "systemUnderAudit: demo\nchangesets:\n  - name: v1\n    changes:\n      - nplLoad: { dir: [npl] }\n"
        engine.tx { engine.codeStore.deploySourcesWithMigration(it, zip("migration.yml" to bundle, "npl-v1/demo/iou.npl" to IOU)) }

        // The tag is demo-v1: the system under audit, a hyphen, then the changeset name.
        engine.tx { tx ->
            assertEquals("demo-v1", engine.tagService.getCurrentTag(tx))
            assertEquals(listOf(IOU), engine.codeStore.getSources(tx, "demo-v1").map { it.sourceFile.content })
        }
    }
}
