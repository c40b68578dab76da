/*
 * Origin with no identifiable source; its code is always zero.
 */
package com.valrenia.platform.engine.values

class UnknownOrigin : Origin() {
    override val code: Int = 0
}
