/*
 * Helpers for matching Roaster method return types and for locating this Maven module's
 * directories from one of its loaded classes.
 */
package com.valrenia.platform.api.postprocessor

import java.nio.file.Path
import java.nio.file.Paths
import kotlin.text.MatchResult
import kotlin.text.Regex
import org.jboss.forge.roaster.model.source.JavaInterfaceSource
import org.jboss.forge.roaster.model.source.MethodSource

/**
 * Returns null unless the regex matches the whole generic return type.
 */
fun MethodSource<JavaInterfaceSource>.destructuredReturnType(regex: Regex): MatchResult.Destructured? =
    regex.matchEntire(this.returnType.qualifiedNameWithGenerics)?.destructured

/**
 * Throws when no method has that name or when it is overloaded.
 */
fun JavaInterfaceSource.getSingleMethod(name: String): MethodSource<JavaInterfaceSource> =
    methods.single { it.name == name }

// The class is loaded from <module>/target/classes, two levels below the module root
fun mavenModuleRoot(c: Class<*>): Path =
    Paths.get(c.protectionDomain.codeSource.location.toURI()).resolve("../..").normalize()

fun mavenModuleTarget(c: Class<*>) = mavenModuleRoot(c).resolve("target")
