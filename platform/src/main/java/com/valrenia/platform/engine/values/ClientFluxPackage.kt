/*
 * Empty sealed base; Kotlin keeps its subclasses in this package and module, so when-checks can be
 * exhaustive.
 */
package com.valrenia.platform.engine.values

sealed class ClientFluxPackage
