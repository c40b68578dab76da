/*
 * Contract for types that expose a read-only prototype id string.
 */
package com.valrenia.platform.engine.values

interface ClientMeta {
    val prototypeId: String
}
