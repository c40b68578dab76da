// Stands in for the maker's NPL engine: the compiler, from NPL source text of the subset to tagged prototypes.
package com.valrenia.npl.lang

import com.valrenia.npl.contrib.NplContribConfiguration
import com.valrenia.npl.naming.TaggerUtils
import com.valrenia.npl.naming.TypeNameUtils
import com.valrenia.npl.stdlib.TYPE_ID_NONE
import com.valrenia.npl.stdlib.TYPE_ID_OPTIONAL
import com.valrenia.npl.stdlib.StdlibGenericType
import com.valrenia.npl.stdlib.stdlibProtos
import com.valrenia.platform.values.serialization.CompiledType
import java.net.URL
import java.net.URLDecoder

/**
 * `tag` tags every user-defined type id; `migrationSourceTag` does the same for test sources. The
 * contrib configuration may come under either name. Flags and `validate` change nothing here.
 */
data class CompilerConfiguration(
    val tag: String? = null,
    val validate: Boolean = false,
    val compilerFlags: Set<CompilerFlag> = emptySet(),
    val nplContribConfiguration: NplContribConfiguration = NplContribConfiguration(),
    val migrationSourceTag: String? = null,
    val verbose: Boolean = false,
    val contribConfig: NplContribConfiguration? = null,
)

enum class CompilerFlag { COMPILER_OPTIMISATIONS }

/** One value per origin of a prototype: the standard library, the two contrib kinds, and the user's sources. */
data class CompileGroups<out T>(val stdlib: T, val nplNativeContrib: T, val nplContrib: T, val userDefined: T)

sealed class CompileResult {
    /** The success, or a CompilationException listing every error. */
    abstract fun throwOnError(): CompileSuccess
}

class CompileSuccess(
    val protos: CompileGroups<List<Proto<Type>>>,
    val types: CompileGroups<Set<CompiledType>>,
    /** The tagged package file path of each source: "/<tag>?/<package path>/<file name>". */
    val urlToPackageFile: Map<URL, String>,
    val entries: EntryContainer,
    val warnings: List<Throwable>,
    /** The `@test` functions, run by the test executor. */
    val tests: List<TestFunction> = emptyList(),
) : CompileResult() {
    override fun throwOnError() = this
}

class CompileFailure(val errors: List<CompileErrorException>) : CompileResult() {
    override fun throwOnError(): CompileSuccess = throw CompilationException(errors)
}

data class SourceInfo(val location: URL, val line: Int)

class CompileErrorException(val description: String, val sourceInfo: SourceInfo) :
    RuntimeException("${sourceInfo.location.path}:${sourceInfo.line}: $description")

class CompilationException(val errors: List<CompileErrorException>) :
    RuntimeException("Compilation failed:\n" + errors.joinToString("\n") { it.message.orEmpty() })

/** Raised as a warning where a declaration names a type declared with `@deprecated`. */
class DeprecationWarningException(val description: String, val sourceInfo: SourceInfo) :
    RuntimeException("${sourceInfo.location.path}:${sourceInfo.line}: $description")

/** The user-defined prototypes of a compilation; later compilations (tests) resolve names against them. */
data class EntryContainer(val protos: List<Proto<Type>> = emptyList())

private fun <T> groups(stdlib: T, empty: T, userDefined: T) = CompileGroups(stdlib, empty, empty, userDefined)

private fun List<Proto<Type>>.compiledTypes() = map { CompiledType(it.actualType.typeId, it.actualType) }.toSet()

fun getEmptyCompileSuccess() =
    CompileSuccess(groups(emptyList(), emptyList(), emptyList()), groups(emptySet(), emptySet(), emptySet()), emptyMap(), EntryContainer(), emptyList())

/** A `@test` function: `function name(test: Test) -> { ... }`. */
class TestFunction internal constructor(
    val name: String,
    val location: URL,
    internal val decl: FunctionDecl,
    internal val typeNames: Map<String, String>,
)

/** What the runtime runs for a protocol: field initialisers, actions, and the type names its bodies use. */
internal class ProtocolCode(val decl: ProtocolDecl, val typeNames: Map<String, String>) {
    val actions = decl.actions.associateBy { it.name }
    val initialState: String? = (decl.states.firstOrNull { it.initial } ?: decl.states.firstOrNull())?.name
}

private val builtinTypes: Map<String, Type> =
    listOf(TextType, NumberType, BooleanType, DateTimeType, LocalDateType, DurationType, PeriodType, PartyType, UnitType, BlobType, AnyType, TestType)
        .associateBy { it.name }

private const val DEPRECATED = "deprecated"
private const val SYMBOL_PREFIX = "symbol:"

internal fun symbolTypeId(typeName: String): String? = typeName.takeIf { it.startsWith(SYMBOL_PREFIX) }?.removePrefix(SYMBOL_PREFIX)

/**
 * Compiles all given sources as one program, together with the standard library. `entries` are the
 * prototypes of an earlier compilation that names may also resolve to.
 */
class Loader(private val config: CompilerConfiguration, private val entries: EntryContainer = EntryContainer()) {
    private class Declared(val typeId: String, val decl: Decl, val source: Source, val pkgPath: String)

    private val errors = mutableListOf<CompileErrorException>()
    private val warnings = mutableListOf<Throwable>()
    private val declared = LinkedHashMap<String, Declared>()
    private val types = HashMap<String, Type>()
    private val tag get() = config.tag ?: config.migrationSourceTag

    private fun error(source: Source, line: Int, message: String) {
        errors += CompileErrorException(message, SourceInfo(source.location, line))
    }

    private fun typeId(pkgPath: String, name: String) = TypeNameUtils.buildTypeName(pkgPath, name).let { id -> tag?.let { TaggerUtils.tagWith(id, it) } ?: id }

    fun loadPackages(sources: List<Source>): CompileResult {
        errors.clear(); warnings.clear(); declared.clear(); types.clear()
        val files = sources.mapNotNull { source ->
            try {
                source to Parser(source.text).parseFile()
            } catch (e: ParseException) {
                error(source, e.line, e.message.orEmpty())
                null
            }
        }
        val urlToPackageFile = files.associate { (source, file) ->
            source.location to typeId(pkgPath(file.packageName), URLDecoder.decode(source.location.path.substringAfterLast('/'), Charsets.UTF_8))
        }
        files.forEach { (source, file) ->
            file.decls.filter { it !is FunctionDecl }.forEach { decl ->
                val id = typeId(pkgPath(file.packageName), decl.name)
                if (declared.put(id, Declared(id, decl, source, pkgPath(file.packageName))) != null) error(source, decl.line, "'${decl.name}' is declared twice")
            }
        }
        val userDefined = declared.values.flatMap { protos(it) }
        val tests = files.flatMap { (source, file) ->
            file.decls.filterIsInstance<FunctionDecl>().filterNot { "test" in it.annotations }.forEach { error(source, it.line, "Only @test functions are supported") }
            file.decls.filterIsInstance<FunctionDecl>().filter { "test" in it.annotations }.map { fn ->
                val params = fn.params.map { it.name }.toSet()
                TestFunction(fn.name, source.location, fn, bodyTypeNames(fn.body, params, pkgPath(file.packageName), source))
            }
        }
        if (errors.isNotEmpty()) return CompileFailure(errors.toList())
        return CompileSuccess(
            groups(stdlibProtos, emptyList(), userDefined),
            groups(stdlibProtos.compiledTypes(), emptySet(), userDefined.compiledTypes()),
            urlToPackageFile,
            EntryContainer(userDefined),
            warnings.toList(),
            tests,
        )
    }

    private fun pkgPath(packageName: String) = if (packageName.isEmpty()) "" else "/" + packageName.replace('.', '/')

    /** The id a type name refers to from a package: declared in it, declared once anywhere, qualified, or an entry. */
    private fun resolve(name: String, pkgPath: String): String? {
        if ('.' in name) return typeId(pkgPath(name.substringBeforeLast('.')), name.substringAfterLast('.')).takeIf { it in declared }
        typeId(pkgPath, name).takeIf { it in declared }?.let { return it }
        declared.values.filter { it.decl.name == name }.singleOrNull()?.let { return it.typeId }
        return entries.protos.map { it.actualType.typeId }
            .singleOrNull { TypeNameUtils.simpleName(TaggerUtils.untagged(it)) == name }
    }

    private fun warnIfDeprecated(id: String, from: Source, line: Int) {
        val target = declared[id] ?: return
        if (DEPRECATED in target.decl.annotations) {
            warnings += DeprecationWarningException("'${target.decl.name}' is deprecated", SourceInfo(from.location, line))
        }
    }

    private fun typeRef(t: TypeExpr, owner: Declared): TypeInstanceRef {
        fun arg(i: Int) = t.args.getOrNull(i)?.let { typeRef(it, owner) } ?: AnyTypeRef
        return when (t.name) {
            "List" -> ListType(arg(0)).typeInstanceRef()
            "Set" -> SetType(arg(0)).typeInstanceRef()
            "Map" -> MapType(arg(0), arg(1)).typeInstanceRef()
            "Optional" -> optionalType(arg(0)).typeInstanceRef()
            "Symbol" -> arg(0)
            else -> builtinTypes[t.name]?.typeInstanceRef() ?: run {
                val id = resolve(t.name, owner.pkgPath)
                when {
                    id == null -> AnyTypeRef.also { error(owner.source, t.line, "Unknown type '${t.name}'") }
                    declared[id]?.decl is SymbolDecl -> SymbolType(NameType(id).typeInstanceRef()).typeInstanceRef()
                    // A protocol is referred to through its proto; other declarations directly, as compiled members are.
                    id in declared -> ProtoRef(ProtoId.parse(id), { typeOf(id) }, true).let { if (declared[id]?.decl is ProtocolDecl) it else DirectTypeInstanceRef(it) }
                        .also { warnIfDeprecated(id, owner.source, t.line) }
                    else -> entries.protos.first { it.actualType.typeId == id }.toRef()
                }
            }
        }
    }

    private fun optionalType(element: TypeInstanceRef) =
        UnionType(TYPE_ID_OPTIONAL, listOf(StdlibGenericType.SOME.type.typeInstanceRef(), StructType(TYPE_ID_NONE, emptyList()).typeInstanceRef()), listOf(element))

    private fun params(params: List<Param>, owner: Declared) = params.map { Parameter(it.name, typeRef(it.type, owner)) }

    private fun typeOf(id: String): Type = types[id] ?: buildType(declared.getValue(id)).also { types[id] = it }

    private fun buildType(d: Declared): Type = when (val decl = d.decl) {
        is StructDecl -> StructType(d.typeId, decl.fields.map { FieldMember(it.name, typeRef(it.type, d)) })
        is EnumDecl -> EnumType(d.typeId, decl.variants)
        is IdentifierDecl -> IdentifierType(d.typeId)
        is SymbolDecl -> NameType(d.typeId)
        is UnionDecl -> UnionType(d.typeId, decl.types.map { typeRef(it, d) })
        is NotificationDecl ->
            NotificationType(FunctionType(d.typeId, params(decl.params, d), decl.returns?.let { typeRef(it, d) } ?: UnitType.typeInstanceRef()), decl.annotations)
        is FunctionDecl -> error("functions have no type")
        is ProtocolDecl -> {
            val parameters = params(decl.params, d)
            ProtocolType(
                d.typeId,
                decl.parties,
                parameters,
                parameters.filterIndexed { i, _ -> decl.params[i].isVar }.map { FieldMember(it.name, it.type) } + decl.fields.map { FieldMember(it.name, typeRef(it.type, d)) },
                decl.actions.map { a ->
                    val type = ActionType(TypeNameUtils.buildTypeName(d.typeId, a.name), params(a.params, d), a.returns?.let { typeRef(it, d) } ?: UnitType.typeInstanceRef(), a.parties)
                    Action(a.name, type.typeInstanceRef(), a.annotations)
                },
                StatesType(ProtocolType.DerivedTypeId.States.derivedFrom(d.typeId), decl.states.map { StateValue(it.name) }).typeInstanceRef(),
                decl.annotations,
            )
        }
    }

    private fun protos(d: Declared): List<Proto<Type>> = when (val decl = d.decl) {
        is StructDecl -> listOf(StructProto(typeOf(d.typeId) as StructType))
        is EnumDecl -> listOf(EnumProto(typeOf(d.typeId) as EnumType))
        is IdentifierDecl -> listOf(IdentifierProto(typeOf(d.typeId) as IdentifierType))
        is UnionDecl -> listOf(UnionProto(typeOf(d.typeId) as UnionType))
        is NotificationDecl -> listOf(NotificationProto(typeOf(d.typeId) as NotificationType))
        is SymbolDecl, is FunctionDecl -> emptyList()
        is ProtocolDecl -> protocolProtos(d, decl)
    }

    private fun protocolProtos(d: Declared, decl: ProtocolDecl): List<Proto<Type>> {
        val type = typeOf(d.typeId) as ProtocolType
        val stateNames = decl.states.map { it.name }.toSet()
        fun checkState(name: String, line: Int) {
            if (name !in stateNames) error(d.source, line, "Protocol '${decl.name}' has no state '$name'")
        }
        val slots = decl.parties + decl.params.map { it.name } + decl.fields.map { it.name }
        val typeNames = mutableMapOf<String, String>()
        val notifies = mutableSetOf<String>()
        decl.fields.forEach { f -> typeNames += bodyTypeNames(listOf(ExprStmt(f.init, f.line)), slots.toSet(), d.pkgPath, d.source) }
        decl.actions.forEach { a ->
            (a.parties - decl.parties.toSet()).forEach { error(d.source, a.line, "Action '${a.name}' names unknown party '$it'") }
            a.states.forEach { checkState(it, a.line) }
            a.otherwise?.let { checkState(it, a.line) }
            val stmts = a.body + listOfNotNull(a.deadline?.let { ExprStmt(it, a.line) })
            walk(stmts) { s -> if (s is Become) checkState(s.state, s.line) }
            walk(stmts) { s ->
                if (s is Notify) {
                    val id = resolve(s.name, d.pkgPath)
                    if (id == null || declared[id]?.decl !is NotificationDecl) {
                        error(d.source, s.line, "Unknown notification '${s.name}'")
                    } else {
                        notifies += id
                        typeNames[s.name] = id
                        warnIfDeprecated(id, d.source, s.line)
                    }
                }
            }
            typeNames += bodyTypeNames(stmts, slots.toSet() + a.params.map { it.name }, d.pkgPath, d.source)
        }
        val proto = ProtocolProto(type, notifies.map { ProtoId.parse(it) })
        proto.code = ProtocolCode(decl, typeNames)
        val states = type.states.resolved as StatesType
        return listOf(proto, StatesProto(states)) + decl.actions.map { a ->
            ActionProto(type.actions.first { it.name == a.name }.type.resolved as ActionType, a.states, a.deadline != null)
        }
    }

    /** The type names a body uses, to their type ids ("symbol:<id>" for a symbol); unknown names are left to the runtime. */
    private fun bodyTypeNames(stmts: List<Stmt>, slots: Set<String>, pkgPath: String, source: Source): Map<String, String> {
        val result = mutableMapOf<String, String>()
        val symbols = mutableSetOf<String>()
        val locals = mutableSetOf<String>()
        walk(stmts) { if (it is VarStmt) locals += it.name }
        walkNames(stmts) { name ->
            if (name.name !in slots && name.name !in locals && name.name !in result) {
                resolve(name.name, pkgPath)?.let { id ->
                    result[name.name] = id
                    if (declared[id]?.decl is SymbolDecl) symbols += name.name
                    warnIfDeprecated(id, source, name.line)
                }
            }
        }
        return result.mapValues { (n, id) -> if (n in symbols) SYMBOL_PREFIX + id else id }
    }

    private fun walk(stmts: List<Stmt>, f: (Stmt) -> Unit) = stmts.forEach(f)

    private fun walkNames(stmts: List<Stmt>, f: (Name) -> Unit) {
        fun expr(e: Expr?) {
            when (e) {
                is Name -> f(e)
                is Dot -> expr(e.target)
                is Call -> { expr(e.target); e.parties?.forEach { expr(it) }; e.args.forEach { expr(it.expr) } }
                is Unary -> expr(e.expr)
                is Binary -> { expr(e.left); expr(e.right) }
                is Lit, is This, null -> Unit
            }
        }
        stmts.forEach { s ->
            when (s) {
                is VarStmt -> expr(s.expr)
                is Assign -> expr(s.expr)
                is Return -> expr(s.expr)
                is Require -> expr(s.cond)
                is Notify -> s.args.forEach { expr(it.expr) }
                is ExprStmt -> expr(s.expr)
                is Become -> Unit
            }
        }
    }
}
