/*
 * Builds a test engine around one in-memory kernel. The execution, tag, code store and API
 * services all share that kernel and one set of party rules, so a protocol deployed through the
 * code store is visible to the API service. deploy packs source, ORDER by default, into a zip
 * archive for the code store. tx wraps calls in a read-write transaction and read in a read-only
 * one.
 */
package com.valrenia.platform.nplapi

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.runtime.SessionConfiguration
import com.valrenia.npl.migration.NPLMigrationService
import com.valrenia.platform.engine.services.ExecutionService
import com.valrenia.platform.engine.services.SynchronizedExecutionService
import com.valrenia.platform.engine.services.config.NPLMigrationConfiguration
import com.valrenia.platform.engine.services.management.CodeStoreService
import com.valrenia.platform.engine.services.management.TagService
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.MemoryKernel
import com.valrenia.platform.storage.nonpersistent.MemoryKernelManagement
import com.valrenia.platform.storage.nonpersistent.MemoryKernelPartyRules
import com.valrenia.platform.storage.nonpersistent.MemoryTransactionManager
import java.net.URI
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.commons.vfs2.VFS

/** An order between a seller and a buyer: the buyer pays, the seller closes; `note` is not in the API. */
internal val ORDER =
    """
    package shop;

    struct Item { name: Text, price: Number };

    enum Size { small, large };

    @api
    protocol[seller, buyer] Order(var item: Item, var size: Size) {
        var paid: Number = 0;
        initial state open;
        final state closed;

        @api permission[buyer] pay(x: Number) returns Number | open {
            paid = paid + x;
            return item.price - paid;
        }

        @api permission[seller] close() | open {
            become closed;
        }

        permission[seller] note() | open {
            become closed;
        }
    }
    """.trimIndent()

/** NplApiService over one MemoryKernel, with the services joined as the engine joins them. */
internal class NplApiEngine {
    val kernel = MemoryKernel()
    val transactionManager = MemoryTransactionManager()
    val partyRules = MemoryKernelPartyRules()
    val execution: ExecutionService = SynchronizedExecutionService(kernel, SessionConfiguration(), partyRules)
    val tagService = TagService(kernel)
    // Takes the tag service declared above. Kotlin initializes properties in declaration order, so
    // it must stay after it.
    val codeStore =
        CodeStoreService(kernel, MemoryKernelManagement(kernel.stores), tagService, NPLMigrationService(kernel), NPLMigrationConfiguration("migrations", ""), "test")
    val api = NplApiService(ApiConfiguration(URI("http://127.0.0.1:12400")), kernel, tagService, codeStore, execution, partyRules)

    fun <T> tx(block: (Transaction) -> T): T = transactionManager.run(block)

    /** A read-only transaction, as for the GET routes. */
    fun <T> read(block: (Transaction) -> T): T = transactionManager.read(block)

    /** Deploys [text] as shop/order.npl under [tag]. */
    fun deploy(text: String = ORDER, tag: String = "v1") {
        val file = Files.createTempFile("npl", ".zip")
        // use closes the stream, which writes the zip's central directory before the archive is
        // resolved below.
        ZipOutputStream(Files.newOutputStream(file)).use { zip ->
            zip.putNextEntry(ZipEntry("shop/order.npl"))
            zip.write(text.toByteArray())
        }
        // Resolves the temporary file as a zip file system through Commons VFS, so the code store
        // reads the archive's entries as source files.
        tx { codeStore.deploySourcesWithoutMigration(it, VFS.getManager().resolveFile("zip:${file.toUri()}"), tag) }
    }
}

internal fun agent(name: String) = MultiAgent(name, Claims(mapOf("party" to setOf(name))))

/**
 * Parses with the API's own object mapper, so expected bodies are read with its settings.
 */
internal fun json(text: String) = nplApiObjectMapper.readTree(text)
