/*
 * Compiles the source files under a directory and pairs each user-defined enum, struct, identifier
 * and protocol prototype's type id with the id it should carry under a target tag. getSources
 * reads the files through Commons VFS, getPrototypes compiles them with the current tag, and
 * mapTypeId adds, strips or swaps tags on each id. Any failure during loading, compilation or
 * mapping is rethrown as UnableToMapPrototypesException, along with the input path and both raw
 * tag strings. The pairs come back grouped by prototype kind, together with both tag strings.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.EnumProto
import com.valrenia.npl.lang.IdentifierProto
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.Source
import com.valrenia.npl.lang.StructProto
import com.valrenia.npl.naming.Tag
import com.valrenia.npl.naming.TaggerUtils
import com.valrenia.npl.naming.parseForProvisioning
import java.nio.file.Path
import org.apache.commons.vfs2.FileExtensionSelector
import org.apache.commons.vfs2.VFS

fun typeId(outer: String, inner: ProtocolType.DerivedTypeId): String = inner.derivedFrom(outer)

fun mapPrototypes(
    input: Path,
    currentTag: String = "",
    targetTag: String = "",
): PrototypeIdPairs {
    // Tags are parsed outside the try block, so a tag string that fails to parse is not wrapped in
    // UnableToMapPrototypesException.
    val parsedCurrentTag: Tag? = Tag.parseForProvisioning(currentTag)
    val parsedTargetTag: Tag? = Tag.parseForProvisioning(targetTag)
    val enums = mutableListOf<IdPair>()
    val structs = mutableListOf<IdPair>()
    val identifiers = mutableListOf<IdPair>()
    val protocols = mutableListOf<IdPair>()
    try {
        getPrototypes(input, parsedCurrentTag)
            .asSequence()
            .filter { it is EnumProto || it is StructProto || it is IdentifierProto || it is ProtocolProto }
            .forEach { p ->
                val currentTypeId: String = p.actualType.typeId
                val targetTypeId: String = mapTypeId(currentTypeId, parsedCurrentTag, parsedTargetTag)
                // The filter above admits only these four kinds, so the else branch is never
                // reached.
                when (p) {
                    is EnumProto -> enums.add(IdPair(currentTypeId, targetTypeId))
                    is StructProto -> structs.add(IdPair(currentTypeId, targetTypeId))
                    is IdentifierProto -> identifiers.add(IdPair(currentTypeId, targetTypeId))
                    is ProtocolProto -> protocols.add(IdPair(currentTypeId, targetTypeId))
                    else -> {}
                }
            }
    } catch (e: Exception) {
        // The wrapper's message falls back to a fixed text when the original exception has no
        // message.
        throw UnableToMapPrototypesException(
            input = input,
            currentTag = currentTag,
            targetTag = targetTag,
            message = e.message ?: "unknown cause",
            cause = e,
        )
    }

    return PrototypeIdPairs(
        enums = enums,
        structs = structs,
        identifiers = identifiers,
        protocols = protocols,
        current = currentTag,
        target = targetTag,
    )
}

/**
 * With neither tag the id is unchanged; with no target the tag is stripped; with no current tag
 * the target is added. With both, the id must already carry the current tag, otherwise check
 * throws IllegalStateException, which mapPrototypes wraps.
 */
private fun mapTypeId(
    currentTypeId: String,
    currentTag: Tag?,
    targetTag: Tag?,
): String =
    when {
        currentTag == null && targetTag == null -> currentTypeId
        targetTag == null -> TaggerUtils.untagged(currentTypeId)
        currentTag == null -> TaggerUtils.tagWith(currentTypeId, targetTag)
        else -> {
            check(TaggerUtils.isTaggedWith(currentTypeId, currentTag)) {
                "Unexpected input: " +
                    "currentTypeId='$currentTypeId', " +
                    "currentTag='$currentTag', " +
                    "targetTag='$targetTag'"
            }
            TaggerUtils.replaceTag(currentTypeId, currentTag, targetTag)
        }
    }

private fun getPrototypes(
    input: Path,
    tag: Tag?,
) = MigrationSourceLoader.compileSources(getSources(input), tag).protos.userDefined

private fun getSources(
    dir: Path,
    extension: String = "npl",
): List<Source> {
    // The path is passed as a string, so VFS resolves it by its own name rules.
    val d = VFS.getManager().resolveFile(dir.toString())

    // The IllegalArgumentException raised here is also caught and wrapped by mapPrototypes.
    require(d.isFolder) { "$dir is not a directory" }

    // findFiles walks the folder's descendants and keeps only files with the given extension.
    val objects = d.findFiles(FileExtensionSelector(extension))
    return objects.map {
        // Each file is read as UTF-8, and the source is tagged with the VFS path of the file.
        Source.create(
            it.content.getString(Charsets.UTF_8),
            Path.of(it.name.path),
        )
    }
}
