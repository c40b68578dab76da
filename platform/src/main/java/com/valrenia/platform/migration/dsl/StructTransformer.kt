/*
 * Binds the generic Transformer to StructValue and StructType, adding no members of its own.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.StructValue

abstract class StructTransformer(valueTransformer: ValueTransformer, instanceCreator: InstanceCreator) :
    Transformer<StructValue, StructType>(valueTransformer, instanceCreator)
