/*
 * Plain value pair of a current id string and a target id string.
 */
package com.valrenia.platform.migration.dsl

data class IdPair(val current: String, val target: String)
