/*
 * Unchecked exception that carries only a message, with no cause attached.
 */
package com.valrenia.platform.migration.dsl

class InvalidTokenContextBinding(msg: String) : RuntimeException(msg)
