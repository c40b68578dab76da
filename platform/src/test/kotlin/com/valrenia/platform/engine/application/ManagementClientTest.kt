/*
 * Runs the management HTTP client against a fresh engine. First it deploys three plain sources
 * under tag "v1" and checks that the deprecated struct is reported where a protocol uses it. It
 * then reads the deployment metadata and wipes the application contents. Last it deploys a
 * migration bundle and confirms that only the new deployment's metadata remains. createIou is the
 * probe for whether a tagged Iou prototype exists at any point.
 */
package com.valrenia.platform.engine.application

import com.valrenia.platform.client.engine.ApplicationHttpClient
import com.valrenia.platform.client.engine.ManagementHttpClient
import com.valrenia.platform.engine.values.ClientException
import com.valrenia.platform.engine.values.ClientNumberValue
import com.valrenia.platform.engine.values.ClientPartyValue
import java.math.BigDecimal
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** The management client against the engine: deploy with and without migrations, analysis, deployment metadata, clear. */
class ManagementClientTest {
    private val engine = RunningEngine()
    private val management = ManagementHttpClient(engine.url)
    private val app = ApplicationHttpClient(engine.url)
    private val alice = engine.user("alice")

    @AfterTest
    fun stop() {
        management.close()
        app.close()
        engine.close()
    }

    /**
     * Creates an Iou of 5 between alice and bob from the prototype under [tag]; it throws if that
     * prototype is not deployed.
     */
    private fun createIou(tag: String) =
        app.createProtocol(prototypeId(tag, "/demo/Iou"), listOf(ClientPartyValue("alice"), ClientPartyValue("bob")), listOf(ClientNumberValue(BigDecimal(5))), alice)

    @Test
    fun `deploy, analyse, read metadata, clear`() {
        // Three files: the IOU source, a struct Old marked @deprecated, and a protocol Uses whose
        // parameter has type Old.
        management.deploySourcesWithoutMigrations(
            directory("demo/iou.npl" to IOU, "demo/old.npl" to "package demo;\n\n@deprecated struct Old { a: Number };\n", "demo/uses.npl" to "package demo;\n\nprotocol[p] Uses(o: Old) {\n    initial state s;\n}\n").toString(),
            alice,
            "v1",
        )
        createIou("v1")

        // forceAnalysis runs the analysis now. Only uses.npl refers to the deprecated struct,
        // hence a single report.
        val report = management.analysis(forceAnalysis = true, authorizationProvider = alice).analysisReports.single()
        // The reported name is the tag, a "?", then the path inside the archive.
        assertEquals("/v1?/demo/uses.npl", report.filename)
        assertEquals(listOf(3), report.deprecationReports.map { it.line })

        assertEquals("alice", management.getLatestDeploymentMetadata(alice).userId)
        // Just the one deployment so far.
        assertEquals(1, management.getDeploymentMetadata(alice).size)

        management.clearApplicationContents(alice)
        // Clearing removed the "v1" prototypes, so creating from them fails as an unknown item.
        assertFailsWith<ClientException.NoSuchItemException> { createIou("v1") }

        // A bundle: its descriptor loads the folder npl of changeset m1 (npl-m1/) under the tag "<system>-<changeset>".
        val bundle = directory("migration.yml" to "systemUnderAudit: demo\nchangesets:\n  - name: m1\n    changes:\n      - nplLoad: { dir: [npl] }\n", "npl-m1/demo/iou.npl" to IOU)
        management.deploySourcesWithMigrations(bundle.toString(), alice)
        createIou("demo-m1")
        // Clearing dropped the metadata of the first deployment.
        assertEquals(1, management.getDeploymentMetadata(alice).size)
    }
}
