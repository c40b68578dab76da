package com.valrenia.platform.engine.services.management

import com.valrenia.npl.contrib.NplContribConfiguration
import com.valrenia.platform.engine.services.TestEngine
import kotlin.test.Test
import kotlin.test.assertEquals

/** Deprecated usage in deployed sources is reported, once per use (a `var` parameter is a parameter and a field). */
class CodeAnalyserServiceTest {
    @Test
    fun `deprecated usage is reported per source file`() {
        val engine = TestEngine()
        engine.deploy(
            "v1",
            "demo/old.npl" to "package demo;\n\n@deprecated struct Old { a: Number };\n",
            "demo/uses.npl" to "package demo;\n\nprotocol[p] Uses(var o: Old) {\n    initial state s;\n}\n",
        )
        val analyser = CodeAnalyserService(engine.tagService, engine.codeStore, NplContribConfiguration())

        val report = engine.tx { analyser.deprecations(it, forceAnalysis = true) }

        assertEquals(listOf("/v1?/demo/uses.npl"), report.keys.map { it.sourceFile.path })
        assertEquals(listOf(3), report.values.single().map { it.sourceInfo.line })

        // A report handed out stays as it was while a later analysis replaces the service's own.
        engine.deploy("v2", "demo/uses.npl" to "package demo;\n\nprotocol[p] Uses() {\n    initial state s;\n}\n")
        assertEquals(emptyMap(), engine.tx { analyser.deprecations(it, forceAnalysis = true) })
        assertEquals(listOf("/v1?/demo/uses.npl"), report.keys.map { it.sourceFile.path })
    }
}
