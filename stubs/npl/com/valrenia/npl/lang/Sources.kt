// Stands in for the maker's NPL engine: NPL sources, stored source files and source locations.
package com.valrenia.npl.lang

import java.net.URL
import java.nio.file.Path
import java.util.UUID

/** NPL source text and where it comes from. */
class Source private constructor(val location: URL, val text: String) {
    companion object {
        fun create(content: String, path: Path) = Source(path.toUri().toURL(), content)

        fun create(path: Path) = Source(path.toUri().toURL(), path.toFile().readText())

        fun create(snippet: String) = create(snippet, Path.of("snippet.npl"))
    }
}

/** A stored source file: its (tagged) package path, e.g. "/demo-1.0?/objects/iou/iou.npl", and its text. */
data class SourceFile(val path: String, val content: String) {
    companion object {
        fun toSources(files: List<SourceFile>) = files.map { Source.create(it.content, Path.of(it.path)) }

        fun toContribSources(files: List<SourceFile>) = toSources(files)

        /** `urlToPackageFile` gives the package path the compiler assigned to each source location. */
        fun fromSources(sources: List<Source>, urlToPackageFile: Map<URL, String>) =
            sources.map { SourceFile(urlToPackageFile[it.location] ?: it.location.path, it.text) }
    }
}

data class SourceFileDetails(
    val sourceFile: SourceFile,
    val fileId: UUID,
    val commandId: CommandId,
    val isNplContribSource: Boolean = false,
)

data class GitSourceReference(val path: String, val commit: String)

data class Location(val file: String, val line: Int, val sourceRef: GitSourceReference? = null)

/** Spelled as the API's element types. */
enum class ElementType { Constructor, Builtin, None, Function, Action }

data class DispatchElement(val prototypeName: String, val elementType: ElementType, val protocolId: ProtocolId?) {
    val elementName: String get() = prototypeName
}

data class ElementLocation(val element: DispatchElement, val location: Location)
