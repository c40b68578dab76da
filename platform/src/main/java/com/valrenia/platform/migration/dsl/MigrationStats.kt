/*
 * Counts migration outcomes per proto id string: created, replaced as old-to-new proto pairs, and
 * modified.
 */
package com.valrenia.platform.migration.dsl

import kotlin.collections.groupingBy

data class MigrationStats(val created: Map<String, Int> = emptyMap(), val replaced: Map<Pair<String, String>, Int> = emptyMap(), val modified: Map<String, Int> = emptyMap()){
    /**
     * Modified leaves out any entry that was also created or appears on either side of a
     * replacement. For example, m={a,b} and c={a} count only b.
     */
    constructor(c: Set<ProtocolIdAndProtoId>, r: Set<Pair<ProtocolIdAndProtoId, ProtocolIdAndProtoId>>, m: Set<ProtocolIdAndProtoId>) : this(
        c.groupingBy { it.protoId.toString() }.eachCount(),
        r.groupingBy { pair -> pair.first.protoId.toString() to pair.second.protoId.toString() }.eachCount(),
        m.minus(c).minus(r.map { it.first }.toSet()).minus(r.map { it.second }.toSet()).groupingBy { it.protoId.toString() }.eachCount()
    )
}
