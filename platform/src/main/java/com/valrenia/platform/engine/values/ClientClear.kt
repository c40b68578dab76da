/*
 * Stream package whose only content is a boolean property named boolean.
 */
package com.valrenia.platform.engine.values

data class ClientClear(val boolean: Boolean) : ClientStreamPackage()
