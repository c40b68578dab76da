/*
 * Wires the engine's services over one in-memory kernel and transaction manager, and holds the IOU
 * source used across the tests. deploy zips the given files into a temp archive and hands it to
 * CodeStoreService under a tag. iou deploys IOU as v1 and creates an Iou as alice, and pay then
 * exercises pay as alice. Every write goes through tx, one transaction per call. read wraps waits
 * that poll while other threads write.
 */
package com.valrenia.platform.engine.services

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.DateTimeValue
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.runtime.SessionConfiguration
import com.valrenia.npl.migration.NPLMigrationService
import com.valrenia.npl.naming.TaggerUtils
import com.valrenia.platform.engine.services.config.NPLMigrationConfiguration
import com.valrenia.platform.engine.services.management.CodeStoreService
import com.valrenia.platform.engine.services.management.TagService
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.MemoryKernel
import com.valrenia.platform.storage.nonpersistent.MemoryKernelManagement
import com.valrenia.platform.storage.nonpersistent.MemoryKernelPartyRules
import com.valrenia.platform.storage.nonpersistent.MemoryTransactionManager
import java.math.BigDecimal
import java.nio.file.Files
import java.time.ZonedDateTime
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.commons.vfs2.FileObject
import org.apache.commons.vfs2.VFS

/** An IOU between an issuer and a payee: paying notifies, `settle` is an obligation, `ask` goes to another node. */
internal val IOU =
    """
    package demo;

    notification Paid(amount: Number);

    @multinode notification Quote(amount: Number) returns Number;

    @api
    protocol[issuer, payee] Iou(var amount: Number, due: DateTime) {
        var paid: Number = 0;
        var quote: Number = 0;
        initial state unpaid;
        state quoted;
        final state settled;
        final state late;

        @api permission[issuer] pay(x: Number) returns Number | unpaid {
            require(x > 0, "Amount must be positive");
            paid = paid + x;
            notify Paid(x);
            return amount - paid;
        }

        permission[issuer] forgive() | unpaid {
            become settled;
        }

        obligation[issuer] settle() before due | unpaid {
            become settled;
        } otherwise become late;

        @api permission[payee] ask(x: Number) | unpaid {
            notify Quote(x) resume onQuote;
        }

        @api permission[payee] onQuote(r: Any) | unpaid {
            quote = r.result;
            become quoted;
        }
    }
    """.trimIndent()

/** The engine's services over one MemoryKernel, joined as the engine joins them. */
internal class TestEngine {
    // Store, listener and party-rule lookups all come from this one kernel. Every service below is
    // built on it, so they all see the same data.
    val kernel = MemoryKernel()
    val transactionManager = MemoryTransactionManager()
    val partyRules = MemoryKernelPartyRules()
    val sessionConfiguration = SessionConfiguration()
    // Execution goes through the synchronized service. TaskScheduler is handed the same session
    // configuration and party rules in its test.
    val execution: ExecutionService = SynchronizedExecutionService(kernel, sessionConfiguration, partyRules)
    val tagService = TagService(kernel)
    val management = MemoryKernelManagement(kernel.stores)
    // The code store is built over the kernel, the in-memory management, the tag service and a
    // migration service on the same kernel. deploy below bypasses migrations; CodeStoreServiceTest
    // also calls the migration path.
    val codeStore =
        CodeStoreService(kernel, management, tagService, NPLMigrationService(kernel), NPLMigrationConfiguration("migrations", ""), "test")

    // Runs block in one writing transaction and returns its result. Each helper below that writes
    // opens its own transaction through this.
    fun <T> tx(block: (Transaction) -> T): T = transactionManager.run(block)

    /** A read-only transaction: it never makes a writing one that overlaps it fail. */
    fun <T> read(block: (Transaction) -> T): T = transactionManager.read(block)

    /** Deploys the files (path in the archive to NPL text) under [tag], without migrations. */
    fun deploy(tag: String, vararg files: Pair<String, String>) = tx { codeStore.deploySourcesWithoutMigration(it, zip(*files), tag) }

    /** Deploys [IOU] under "v1" and creates an Iou of [amount] due at [due] between alice and bob. */
    fun iou(amount: Int = 100, due: ZonedDateTime = ZonedDateTime.now().plusDays(1)): ProtocolId {
        // This deploys on every call, so a second iou() deploys v1 again before creating a further
        // Iou.
        deploy("v1", "demo/iou.npl" to IOU)
        return tx {
            // Alice is the creating agent. The parties fill issuer and payee in order, so alice is
            // issuer and bob is payee. The args follow the constructor (amount, due).
            val ref = execution.createProtocol(it, agent("alice"), protoId("v1", "/demo/Iou"), listOf(party("alice"), party("bob")), args = listOf(NumberValue(BigDecimal(amount)), DateTimeValue(due)))
            (ref.value as ProtocolReferenceValue).id
        }
    }

    /** Alice, the issuer, pays [amount] on the Iou [id]. */
    fun pay(id: ProtocolId, amount: Int) =
        tx { execution.exerciseAction(it, agent("alice"), protocolId = id, actionName = "pay", args = listOf(NumberValue(BigDecimal(amount)))) }
}

/**
 * Tags a name and parses the result. For example, protoId("v1", "/demo/Iou") is the Iou prototype
 * of the v1 deployment.
 */
internal fun protoId(tag: String, name: String) = ProtoId.parse(TaggerUtils.tagWith(name, tag))

/**
 * A party is a claims map with the single claim "party" holding the one name.
 */
internal fun party(name: String) = PartyValue(Claims(mapOf("party" to setOf(name))))

/**
 * The agent carries exactly its party's claims, so agent("bob") matches bob as the payee of an
 * Iou.
 */
internal fun agent(name: String) = MultiAgent(name, party(name).claims)

internal fun zip(vararg files: Pair<String, String>): FileObject {
    // Each call creates a new temp file.
    val file = Files.createTempFile("npl", ".zip")
    // Closing the stream through use finishes the archive before VFS reads it.
    ZipOutputStream(Files.newOutputStream(file)).use { zip ->
        files.forEach { (path, text) ->
            zip.putNextEntry(ZipEntry(path))
            // The text is written as UTF-8, which is Kotlin's default for toByteArray.
            zip.write(text.toByteArray())
        }
    }
    // The zip: scheme makes commons-vfs expose the archive's entries as a file tree.
    return VFS.getManager().resolveFile("zip:${file.toUri()}")
}
