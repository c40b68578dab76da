/*
 * Sealed root of debugger events, itself a ClientStreamPackage, so a when over it needs no else
 * branch.
 */
package com.valrenia.platform.engine.values

public sealed class ClientDebuggerEvent : ClientStreamPackage()
