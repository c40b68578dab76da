/*
 * Signals that held claims are too weak for a requested token operation.
 */
package com.valrenia.platform.engine.services.multinode

internal class InsufficientClaimsException : Exception("Claims insufficient for token operation.")
