// Stands in for the maker's NPL engine: the syntax tree and recursive-descent parser of the NPL subset it reads.
package com.valrenia.npl.lang

import java.math.BigDecimal

/**
 * Turns NPL source text into a syntax tree in two passes: a lexer splits the text into identifier,
 * number, string and punctuation tokens, skipping whitespace and comments, tagging each with its
 * line and ending with an end-of-file token; the Parser then walks that list with one cursor, by
 * recursive descent, into declarations, statements and expressions collected in a ParsedFile.
 * Keyword and punctuation checks ignore string tokens, so a quoted "var" is never read as a
 * keyword. Binary operators bind by level, from || loosest to * and / tightest, then prefix ! and
 * -, then trailing member access and calls. Lexing and parsing errors throw ParseException with
 * the current line. The cursor is never reset, so a second parseFile call on the same Parser finds
 * only the end token and returns an empty file.
 */
internal sealed class Expr { abstract val line: Int }
internal data class Lit(val value: Value, override val line: Int) : Expr()
internal data class Name(val name: String, override val line: Int) : Expr()
internal data class This(override val line: Int) : Expr()
internal data class Dot(val target: Expr, val name: String, override val line: Int) : Expr()

/** `target[parties](args)`; `parties` is null without brackets. */
internal data class Call(val target: Expr, val parties: List<Expr>?, val args: List<Arg>, override val line: Int) : Expr()
internal data class Unary(val op: String, val expr: Expr, override val line: Int) : Expr()
internal data class Binary(val op: String, val left: Expr, val right: Expr, override val line: Int) : Expr()
internal data class Arg(val name: String?, val expr: Expr)

internal sealed class Stmt { abstract val line: Int }
internal data class VarStmt(val name: String, val type: TypeExpr?, val expr: Expr, override val line: Int) : Stmt()
internal data class Assign(val target: Expr, val expr: Expr, override val line: Int) : Stmt()
internal data class Become(val state: String, override val line: Int) : Stmt()
internal data class Return(val expr: Expr?, override val line: Int) : Stmt()
internal data class Require(val cond: Expr, val message: String, override val line: Int) : Stmt()
internal data class Notify(val name: String, val args: List<Arg>, val resume: String?, override val line: Int) : Stmt()
internal data class ExprStmt(val expr: Expr, override val line: Int) : Stmt()

internal data class TypeExpr(val name: String, val args: List<TypeExpr>, val line: Int)
internal data class Param(val name: String, val type: TypeExpr, val isVar: Boolean = false)

internal sealed class Decl {
    abstract val name: String
    abstract val annotations: Set<String>
    abstract val line: Int
}

internal data class StructDecl(override val name: String, val fields: List<Param>, override val annotations: Set<String>, override val line: Int) : Decl()
internal data class EnumDecl(override val name: String, val variants: List<String>, override val annotations: Set<String>, override val line: Int) : Decl()
internal data class IdentifierDecl(override val name: String, override val annotations: Set<String>, override val line: Int) : Decl()
internal data class SymbolDecl(override val name: String, override val annotations: Set<String>, override val line: Int) : Decl()
internal data class UnionDecl(override val name: String, val types: List<TypeExpr>, override val annotations: Set<String>, override val line: Int) : Decl()
internal data class NotificationDecl(
    override val name: String, val params: List<Param>, val returns: TypeExpr?, override val annotations: Set<String>, override val line: Int,
) : Decl()
internal data class FunctionDecl(
    override val name: String, val params: List<Param>, val body: List<Stmt>, override val annotations: Set<String>, override val line: Int,
) : Decl()

internal data class FieldDecl(val name: String, val type: TypeExpr, val init: Expr, val line: Int)
internal data class StateDecl(val name: String, val initial: Boolean, val final: Boolean)

/** A permission or, with a deadline, an obligation; `otherwise` is the state it becomes when the deadline passes. */
internal data class ActionDecl(
    val name: String,
    val annotations: Set<String>,
    val parties: List<String>,
    val params: List<Param>,
    val returns: TypeExpr?,
    val states: List<String>,
    val deadline: Expr?,
    val otherwise: String?,
    val body: List<Stmt>,
    val line: Int,
)

internal data class ProtocolDecl(
    override val name: String,
    val parties: List<String>,
    val params: List<Param>,
    val fields: List<FieldDecl>,
    val states: List<StateDecl>,
    val actions: List<ActionDecl>,
    override val annotations: Set<String>,
    override val line: Int,
) : Decl()

internal data class ParsedFile(val packageName: String, val decls: List<Decl>)

internal class ParseException(message: String, val line: Int) : RuntimeException(message)

private data class Token(val kind: Char, val text: String, val line: Int) // kind: i(dent) n(umber) s(tring) p(unct) e(nd)

private val punctuation = listOf("->", "==", "!=", "<=", ">=", "&&", "||") + "{}()[],;:.=<>+-*/!|@?".map { it.toString() }

private fun lex(text: String): List<Token> {
    val tokens = mutableListOf<Token>()
    var i = 0
    var line = 1
    while (i < text.length) {
        val c = text[i]
        when {
            c == '\n' -> { line++; i++ }
            c.isWhitespace() -> i++
            text.startsWith("//", i) -> while (i < text.length && text[i] != '\n') i++
            text.startsWith("/*", i) -> {
                val end = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                line += text.substring(i, end).count { it == '\n' }
                i = end
            }
            c.isLetter() || c == '_' -> {
                val start = i
                while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                tokens += Token('i', text.substring(start, i), line)
            }
            c.isDigit() -> {
                val start = i
                while (i < text.length && (text[i].isDigit() || (text[i] == '.' && i + 1 < text.length && text[i + 1].isDigit()))) i++
                tokens += Token('n', text.substring(start, i), line)
            }
            c == '"' -> {
                val sb = StringBuilder()
                i++
                while (i < text.length && text[i] != '"') {
                    if (text[i] == '\\' && i + 1 < text.length) {
                        i++
                        sb.append(when (text[i]) { 'n' -> '\n'; 't' -> '\t'; else -> text[i] })
                    } else {
                        sb.append(text[i])
                    }
                    i++
                }
                if (i >= text.length) throw ParseException("Unterminated string", line)
                i++
                tokens += Token('s', sb.toString(), line)
            }
            else -> {
                val p = punctuation.firstOrNull { text.startsWith(it, i) } ?: throw ParseException("Unexpected character '$c'", line)
                tokens += Token('p', p, line)
                i += p.length
            }
        }
    }
    tokens += Token('e', "<end of file>", line)
    return tokens
}

/** Parses one NPL source file of the subset (see README, "NPL engine stand-in"). */
internal class Parser(text: String) {
    private val tokens = lex(text)
    private var pos = 0
    private val peek get() = tokens[pos]
    private val line get() = peek.line

    private fun at(text: String, offset: Int = 0) = tokens.getOrNull(pos + offset)?.let { it.text == text && it.kind != 's' } == true
    private fun accept(text: String) = at(text).also { if (it) pos++ }
    private fun expect(text: String) {
        if (!accept(text)) fail("Expected '$text' but found '${peek.text}'")
    }
    private fun fail(message: String): Nothing = throw ParseException(message, line)
    private fun ident(): String = peek.takeIf { it.kind == 'i' }?.also { pos++ }?.text ?: fail("Expected a name but found '${peek.text}'")
    private fun <T> list(close: String, sep: String = ",", item: () -> T): List<T> {
        val items = mutableListOf<T>()
        while (!accept(close)) {
            items += item()
            if (!accept(sep)) { expect(close); break }
        }
        return items
    }

    fun parseFile(): ParsedFile {
        var pkg = ""
        if (accept("package")) {
            pkg = qualifiedName()
            accept(";")
        }
        val decls = mutableListOf<Decl>()
        while (peek.kind != 'e') decls += declaration()
        return ParsedFile(pkg, decls)
    }

    private fun qualifiedName(): String {
        val parts = mutableListOf(ident())
        while (accept(".")) parts += ident()
        return parts.joinToString(".")
    }

    private fun annotations(): Set<String> {
        val result = mutableSetOf<String>()
        while (accept("@")) result += ident()
        return result
    }

    private fun declaration(): Decl {
        val annotations = annotations()
        val line = line
        val decl = when (val keyword = ident()) {
            "struct" -> {
                val name = ident()
                expect("{")
                StructDecl(name, list("}") { param() }, annotations, line)
            }
            "enum" -> {
                val name = ident()
                expect("{")
                EnumDecl(name, list("}") { ident() }, annotations, line)
            }
            "identifier" -> IdentifierDecl(ident(), annotations, line)
            "symbol" -> SymbolDecl(ident(), annotations, line)
            "union" -> {
                val name = ident()
                expect("{")
                UnionDecl(name, list("}") { type() }, annotations, line)
            }
            "notification" -> {
                val name = ident()
                expect("(")
                NotificationDecl(name, list(")") { param() }, if (accept("returns")) type() else null, annotations, line)
            }
            "function" -> {
                val name = ident()
                expect("(")
                val params = list(")") { param() }
                if (accept("returns")) type()
                expect("->")
                FunctionDecl(name, params, block(), annotations, line)
            }
            "protocol" -> protocol(annotations, line)
            else -> fail("Unknown declaration '$keyword'")
        }
        accept(";")
        return decl
    }

    private fun param(): Param {
        val isVar = accept("var")
        val name = ident()
        expect(":")
        return Param(name, type(), isVar)
    }

    private fun type(): TypeExpr {
        val line = line
        val name = qualifiedName()
        return TypeExpr(name, if (accept("<")) list(">") { type() } else emptyList(), line)
    }

    private fun partyList(): List<String> {
        expect("[")
        return list("]", if (at("|", 1)) "|" else ",") { ident() }
    }

    private fun protocol(annotations: Set<String>, line: Int): ProtocolDecl {
        val parties = partyList()
        val name = ident()
        expect("(")
        val params = list(")") { param() }
        expect("{")
        val fields = mutableListOf<FieldDecl>()
        val states = mutableListOf<StateDecl>()
        val actions = mutableListOf<ActionDecl>()
        while (!accept("}")) {
            val memberAnnotations = annotations()
            val memberLine = this.line
            when {
                accept("var") -> {
                    val fieldName = ident()
                    expect(":")
                    val type = type()
                    expect("=")
                    fields += FieldDecl(fieldName, type, expression(), memberLine)
                    expect(";")
                }
                at("initial") || at("final") || at("state") -> {
                    var initial = false
                    var final = false
                    while (!accept("state")) {
                        when (ident()) { "initial" -> initial = true; "final" -> final = true; else -> fail("Expected 'state'") }
                    }
                    states += StateDecl(ident(), initial, final)
                    expect(";")
                }
                at("permission") || at("obligation") -> actions += action(memberAnnotations, memberLine)
                else -> fail("Unexpected '${peek.text}' in protocol $name")
            }
        }
        return ProtocolDecl(name, parties, params, fields, states, actions, annotations, line)
    }

    private fun action(annotations: Set<String>, line: Int): ActionDecl {
        val obligation = ident() == "obligation"
        val parties = partyList()
        val name = ident()
        expect("(")
        val params = list(")") { param() }
        val returns = if (accept("returns")) type() else null
        val deadline = if (obligation) { expect("before"); expression() } else null
        val states = mutableListOf<String>()
        if (accept("|")) {
            do states += ident() while (accept(","))
        }
        val body = block()
        val otherwise = if (obligation) {
            expect("otherwise")
            expect("become")
            ident().also { accept(";") }
        } else {
            null
        }
        return ActionDecl(name, annotations, parties, params, returns, states, deadline, otherwise, body, line)
    }

    private fun block(): List<Stmt> {
        expect("{")
        val statements = mutableListOf<Stmt>()
        while (!accept("}")) statements += statement()
        return statements
    }

    private fun statement(): Stmt {
        val line = line
        val stmt = when {
            accept("var") -> {
                val name = ident()
                val type = if (accept(":")) type() else null
                expect("=")
                VarStmt(name, type, expression(), line)
            }
            accept("become") -> Become(ident(), line)
            accept("return") -> Return(if (at(";")) null else expression(), line)
            accept("require") -> {
                expect("(")
                val cond = expression()
                expect(",")
                val message = peek.takeIf { it.kind == 's' }?.also { pos++ }?.text ?: fail("Expected a text message")
                expect(")")
                Require(cond, message, line)
            }
            accept("notify") -> {
                val name = ident()
                expect("(")
                val args = list(")") { argument() }
                Notify(name, args, if (accept("resume")) ident() else null, line)
            }
            else -> {
                val expr = expression()
                if (accept("=")) {
                    if (expr !is Name && !(expr is Dot && expr.target is This)) fail("Cannot assign to this expression")
                    Assign(expr, expression(), line)
                } else {
                    ExprStmt(expr, line)
                }
            }
        }
        expect(";")
        return stmt
    }

    private fun argument(): Arg =
        if (peek.kind == 'i' && at("=", 1) && !at("==", 1)) Arg(ident().also { expect("=") }, expression()) else Arg(null, expression())

    private fun expression(): Expr = binary(0)

    private val levels = listOf(listOf("||"), listOf("&&"), listOf("==", "!=", "<", "<=", ">", ">="), listOf("+", "-"), listOf("*", "/"))

    private fun binary(level: Int): Expr {
        if (level == levels.size) return unary()
        var left = binary(level + 1)
        while (peek.kind == 'p' && peek.text in levels[level]) {
            val line = line
            val op = tokens[pos++].text
            left = Binary(op, left, binary(level + 1), line)
        }
        return left
    }

    private fun unary(): Expr {
        val line = line
        return when {
            accept("!") -> Unary("!", unary(), line)
            accept("-") -> Unary("-", unary(), line)
            else -> postfix(primary())
        }
    }

    private fun postfix(start: Expr): Expr {
        var expr = start
        while (true) {
            val line = line
            expr = when {
                accept(".") -> Dot(expr, ident(), line)
                at("[") || at("(") -> {
                    val parties = if (accept("[")) list("]") { expression() } else null
                    expect("(")
                    Call(expr, parties, list(")") { argument() }, line)
                }
                else -> return expr
            }
        }
    }

    private fun primary(): Expr {
        val token = peek
        pos++
        return when {
            token.kind == 'n' -> Lit(NumberValue(BigDecimal(token.text)), token.line)
            token.kind == 's' -> Lit(TextValue(token.text), token.line)
            token.kind == 'i' && token.text == "true" -> Lit(BooleanValue(true), token.line)
            token.kind == 'i' && token.text == "false" -> Lit(BooleanValue(false), token.line)
            token.kind == 'i' && token.text == "this" -> This(token.line)
            token.kind == 'i' -> Name(token.text, token.line)
            token.text == "(" -> expression().also { expect(")") }
            else -> { pos--; fail("Unexpected '${token.text}'") }
        }
    }
}
