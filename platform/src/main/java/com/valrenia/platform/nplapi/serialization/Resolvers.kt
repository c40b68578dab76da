/*
 * Provides the functions that turn a TypeRef into a Type. One simply reads the ref's own resolved
 * type, and the other runs inside a transaction and looks proto refs up in a kernel.
 */
package com.valrenia.platform.nplapi.serialization

import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeRef
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.Proto
import com.valrenia.platform.storage.Kernel
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.getExistingProto

typealias TypeRefResolver = (TypeRef) -> Type

val SimpleTypeRefResolver: TypeRefResolver = { it.resolved }

// Proto references are looked up in the kernel; all other refs resolve directly.
fun Transaction.kernelTypeRefResolver(kernel: Kernel): TypeRefResolver = { typeRef ->
    when (typeRef) {
        is ProtoRef -> {
            val protoId = typeRef.protoId
            // The lookup runs in the receiver transaction, and the stored proto's actualType is
            // returned instead of the ref's own resolved value.
            kernel.getExistingProto<Proto<*>>(this, protoId).actualType
        }
        else -> typeRef.resolved
    }
}
