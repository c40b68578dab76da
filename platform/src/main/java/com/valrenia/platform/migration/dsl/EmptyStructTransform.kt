/*
 * Supplies a struct transform that leaves the given transformer untouched.
 */
package com.valrenia.platform.migration.dsl

private object EmptyStructTransform : (StructTransformer) -> Unit {
    override fun invoke(transformer: StructTransformer) {
        // do nothing
    }
}
