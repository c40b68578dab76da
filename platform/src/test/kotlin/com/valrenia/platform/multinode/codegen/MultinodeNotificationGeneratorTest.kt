/*
 * Generates notification declarations from a compiled package's protocols, then compiles the
 * written file again. generate compiles the source and groups its user-defined prototypes under
 * the source's location. It expects exactly one generated file for the package, writes it under an
 * out directory and returns its text. The tests check that text and read it back through the
 * compiler.
 */
package com.valrenia.platform.multinode.codegen

import com.google.common.collect.ArrayListMultimap
import com.valrenia.npl.lang.CompilerConfiguration
import com.valrenia.npl.lang.Loader
import com.valrenia.npl.lang.NotificationProto
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.Source
import com.valrenia.npl.lang.SymbolType
import com.valrenia.npl.lang.Type
import java.net.URL
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Notification declarations for the @multinode actions of a protocol, read back by the compiler. */
class MultinodeNotificationGeneratorTest {
    private val trade =
        """
        package trade;

        struct Item { name: Text, price: Number };
        enum Size { small, large };
        identifier Ref;
        union Choice { Item, Size };

        @api
        protocol[buyer, seller] Trade() {
            initial state open;

            @multinode permission[seller] quote(item: Item, size: Size) returns Number | open {
                return item.price;
            }

            @multinode permission[seller] offer(item: Item, ref: Ref, choice: Choice) | open {
            }

            permission[seller] close() | open {
            }
        }

        protocol[buyer] Refund() {
            initial state open;

            @multinode permission[buyer] claim(item: Item) | open {
            }
        }
        """.trimIndent()

    private fun compile(vararg sources: Source) = Loader(CompilerConfiguration()).loadPackages(sources.toList()).throwOnError()

    private fun generate(text: String, dir: Path): String {
        val source = Source.create(text, dir.resolve("src/trade.npl"))
        // The generator takes prototypes keyed by the URL of the source they came from.
        val protos = ArrayListMultimap.create<URL, Proto<Type>>().apply { putAll(source.location, compile(source).protos.userDefined) }
        val file = MultinodeNotificationGenerator.generateFiles(protos).single()
        // The path is relative to the output root: the package name as directory and as file name.
        assertEquals(Path.of("trade", "trade.npl"), file.filePath)
        file.write(dir.resolve("out"))
        return dir.resolve("out/trade/trade.npl").readText()
    }

    @Test
    fun `generateFiles writes the notifications and the types they use, and the compiler reads the file back`(@TempDir dir: Path) {
        val text = generate(trade, dir)

        assertTrue(text.startsWith("package trade"))
        assertTrue("@multinode\nnotification TradeQuote(item: Item, size: Size) returns Number" in text, text)
        assertTrue("@multinode\nnotification TradeOffer(item: Item, ref: Ref, choice: Choice) returns Unit" in text, text)
        listOf("struct Item { name: Text, price: Number };", "enum Size { small, large };", "identifier Ref;", "union Choice { Item, Size };")
            .forEach { assertEquals(1, text.split(it).size - 1, "$it in\n$text") }
        // Actions without @multinode produce no notification.
        assertTrue("close" !in text)

        val readBack = compile(Source.create(dir.resolve("out/trade/trade.npl")))
        val declared = readBack.protos.userDefined.associateBy { it.actualType.typeId }
        // Each notification name joins the protocol name with the capitalized action name, so
        // quote in Trade becomes TradeQuote. Refund's claim is written into the same package file.
        assertEquals(setOf("/trade/Item", "/trade/Size", "/trade/Ref", "/trade/Choice", "/trade/TradeQuote", "/trade/TradeOffer", "/trade/RefundClaim"), declared.keys)
        val quote = declared.getValue("/trade/TradeQuote") as NotificationProto
        assertTrue("multinode" in quote.actualType.annotations)
        assertEquals(listOf("item", "size"), quote.actualType.function.parameters.map { it.name })
        assertEquals("Number", quote.actualType.function.returnType.typeId)
    }

    @Test
    fun `collections and symbols are written as the compiler reads them, with the types they use`(@TempDir dir: Path) {
        // One-line source in which a symbol type is used by two actions and a struct is used only
        // inside a list.
        val text = generate("package trade;\nsymbol chf;\nstruct Seal { by: Text };\nprotocol[p] Trade() { initial state s; @multinode permission[p] pay(seals: List<Seal>, fee: chf) | s {} @multinode permission[p] charge(a: chf) | s {} }", dir)

        // A symbol parameter is written as Symbol<chf>, which the compiler reads back as a
        // SymbolType.
        assertTrue("notification TradePay(seals: List<Seal>, fee: Symbol<chf>) returns Unit" in text, text)
        assertEquals(1, text.split("\nsymbol chf;\n").size - 1, text)
        val declared = compile(Source.create(dir.resolve("out/trade/trade.npl"))).protos.userDefined.associateBy { it.actualType.typeId }
        assertEquals(setOf("/trade/Seal", "/trade/TradePay", "/trade/TradeCharge"), declared.keys)
        val pay = (declared.getValue("/trade/TradePay") as NotificationProto).actualType.function
        assertTrue(pay.parameters[1].type.resolved is SymbolType)
    }
}
