/*
 * Common sealed base for the stream packages, so matching on package kind can be exhaustive.
 */
package com.valrenia.platform.engine.values

sealed class ClientStreamPackage
