/*
 * Declares an empty Storage interface with no members of its own.
 */
package com.valrenia.platform.storage

interface Storage
