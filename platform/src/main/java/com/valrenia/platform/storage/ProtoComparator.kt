/*
 * Orders protos by the segments of their actual type id, comparing them one by one.
 */
package com.valrenia.platform.storage

import com.valrenia.npl.lang.Proto
import com.valrenia.npl.naming.TypeNameUtils

class ProtoComparator : Comparator<Proto<*>> {
    override fun compare(a: Proto<*>, b: Proto<*>): Int {
        val pathA = TypeNameUtils.parts(a.actualType.typeId)
        val pathB = TypeNameUtils.parts(b.actualType.typeId)

        val minSize = minOf(pathA.size, pathB.size)
        for (i in 0 until minSize) {
            val c = pathA[i].compareTo(pathB[i])
            if (c != 0) {
                return c
            }
        }

        // When one path is a prefix of the other, the shorter path sorts first: two segments
        // against three gives 2 - 3 = -1.
        return pathA.size - pathB.size
    }
}
