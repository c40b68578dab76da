/*
 * One interface that combines the read, mutating and terminal DSL stages.
 */
package com.valrenia.platform.migration.dsl

interface Operations :
    ReadOperations,
    MutatingOperations,
    NoOperations
