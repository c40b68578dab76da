// Stands in for the maker's NPL engine: naming of packages, types and tags.
package com.valrenia.npl.naming

/**
 * A deployment tag. Tagged ids read "/<tag>?<untagged id>", e.g. "/demo-1.0?/objects/iou/Iou".
 * Call sites use a tag as a String, so it is one; `Tag.parseForProvisioning` and
 * `Tag.checkEnforceTag` are extensions on String's companion and must be imported.
 */
typealias Tag = String

/** A blank tag means "no tag". */
fun String.Companion.parseForProvisioning(s: String): Tag? = s.trim().ifEmpty { null }?.also { checkEnforceTag(it) }

/** No tag is allowed; a tag must not hold the characters that delimit it in an id. */
fun String.Companion.checkEnforceTag(tag: Tag?) {
    require(tag == null || (tag.isNotBlank() && '/' !in tag && '?' !in tag)) { "Invalid tag '$tag'" }
}

object TaggerUtils {
    private const val MARK = "?/"

    fun tag(s: String): Tag? =
        if (s.startsWith("/") && s.contains(MARK)) s.substring(1, s.indexOf(MARK)).takeIf { '/' !in it } else null

    @JvmName("tagOf")
    fun String.tag(): Tag? = tag(this)

    fun untagged(s: String): String = tag(s)?.let { s.substring(it.length + 2) } ?: s

    @JvmName("untaggedOf")
    fun String.untagged(): String = untagged(this)

    fun tagWith(id: String, tag: Tag): String = "/$tag?${untagged(id)}"

    fun isTaggedWith(id: String, tag: Tag): Boolean = tag(id) == tag

    fun replaceTag(id: String, from: Tag, to: Tag): String {
        check(isTaggedWith(id, from)) { "'$id' is not tagged with '$from'" }
        return tagWith(id, to)
    }
}

object TypeNameUtils {
    fun buildTypeName(path: String, name: String) = "${path.trimEnd('/')}/$name"

    fun parts(typeId: String): List<String> = typeId.split('/').filter { it.isNotEmpty() }

    /** The simple names of the type and of its type arguments: "/lang/collection/List</demo/Seal>" gives "List<Seal>". */
    fun simpleName(typeId: String): String =
        TypeIdUtils.buildTypeId(TypeIdUtils.rootType(typeId).substringAfterLast('/'), TypeIdUtils.typeArgumentIds(typeId).map(::simpleName))
}

/** A type id is the type name followed by its type argument ids: "/lang/core/Some<Text>". */
object TypeIdUtils {
    fun buildTypeId(name: String, typeArgIds: List<String>): String =
        if (typeArgIds.isEmpty()) name else typeArgIds.joinToString(",", "$name<", ">")

    fun rootType(typeId: String): String = typeId.substringBefore('<')

    /** "Map<Text,List<Number>>" gives ["Text", "List<Number>"]. */
    fun typeArgumentIds(typeId: String): List<String> {
        val args = typeId.substringAfter('<', "").removeSuffix(">").ifEmpty { return emptyList() }
        var depth = 0
        var start = 0
        val result = mutableListOf<String>()
        args.forEachIndexed { i, c ->
            when {
                c == '<' -> depth++
                c == '>' -> depth--
                c == ',' && depth == 0 -> {
                    result += args.substring(start, i)
                    start = i + 1
                }
            }
        }
        return result + args.substring(start)
    }
}

/** A derived type is named after its outer type: "/demo/Iou.States". */
object DerivedTypeNameUtils {
    private const val SEP = '.'

    fun buildDerivedTypeName(outer: String, inner: String) = "$outer$SEP$inner"

    fun isDerivedTypeName(name: String) = SEP in TypeNameUtils.simpleName(name)

    fun innerTypeName(name: String) = name.substringAfterLast(SEP)

    fun outerTypeName(name: String) = name.substringBeforeLast(SEP)
}

object NamespaceUtils {
    fun base(namespace: String) = namespace.substringBeforeLast('.', "")
}

object PackagePathUtils {
    fun buildPackagePath(base: String, sub: String) = if (sub.isBlank()) base else "$base/${sub.trim('/')}"
}

/** "objects/iou" and "/objects/iou/" give "objects.iou". */
fun packagePathToNamespace(packagePath: String): String = packagePath.trim('/').replace('/', '.')

@JvmName("packagePathToNamespaceOf")
fun String.packagePathToNamespace(): String = packagePathToNamespace(this)

/** "objects.iou" gives the relative path "objects/iou". */
fun namespaceToPackagePath(namespace: String): String = namespace.replace('.', '/')

/** "/objects/iou/Iou" gives "objects.iou.Iou". */
fun qualifiedTypeNameToNamespace(typeName: String): String = packagePathToNamespace(typeName)
