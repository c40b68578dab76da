package com.valrenia.platform.engine.values

/**
 * Marks a client class that must stay public, because callers outside this module build and read it.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class MustBePublic
