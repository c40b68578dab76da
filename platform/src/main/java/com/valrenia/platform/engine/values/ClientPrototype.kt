/*
 * Sealed base for client prototypes, so subclasses stay in this module and each supplies a name.
 */
package com.valrenia.platform.engine.values

sealed class ClientPrototype {
    abstract val name: String
}
