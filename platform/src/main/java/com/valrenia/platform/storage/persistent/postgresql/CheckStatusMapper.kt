/*
 * Declares a mapper whose only call, check, returns an integer.
 */
package com.valrenia.platform.storage.persistent.postgresql

interface CheckStatusMapper {
    fun check(): Int
}
