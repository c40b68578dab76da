/*
 * Sealed base for where reading starts: first offset, after the last offset, a given offset or a
 * timestamp.
 */
package com.valrenia.platform.storage

sealed class OffsetParam
