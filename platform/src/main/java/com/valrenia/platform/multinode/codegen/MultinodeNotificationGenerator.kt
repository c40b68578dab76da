package com.valrenia.platform.multinode.codegen

import com.google.common.collect.Multimap
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.Type
import com.valrenia.npl.naming.NamespaceUtils
import com.valrenia.platform.multinode.codegen.poet.MultinodeFile
import java.net.URL

object MultinodeNotificationGenerator {
    private fun moduleName(type: Type): String {
        return NamespaceUtils.base(MultinodeObjectCreator.typeToNamespace(type))
    }

    /**
     * Emits one file per module and source file name.
     */
    @JvmStatic
    fun generateFiles(protos: Multimap<URL, Proto<Type>>): List<MultinodeFile> {
        // The directory part of each URL is dropped, so same-named sources in one module merge
        // into one file, which declares a type that several protocols use once. Non-protocol
        // prototypes are ignored, and groups that yield no objects produce no file.
        return protos.asMap().entries
            .flatMap { (url, prototypes) ->
                prototypes
                    .filterIsInstance<ProtocolProto>()
                    .map { proto ->
                        Name(moduleName(proto.actualType), url.file.substringAfterLast('/')) to
                            MultinodeObjectCreator.fromProtocol(proto)
                    }
            }.groupBy { (key, _) -> key }
            .mapValues { (_, nameToObjects) -> nameToObjects.flatMap { it.second }.distinctBy { it.toString() } }
            .filterValues { it.isNotEmpty() }
            .map { (name, objects) ->
                MultinodeFile(name.filePath, name.moduleName, objects)
            }
    }
}
