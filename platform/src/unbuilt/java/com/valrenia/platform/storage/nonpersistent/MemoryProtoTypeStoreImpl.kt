/*
 * Backs ProtoTypeStore with the inherited map of String keys to Proto values.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.dpl.lang.Proto
import com.valrenia.dpl.lang.Type
import com.valrenia.platform.storage.ProtoTypeStore

class MemoryProtoTypeStoreImpl : ProtoTypeStore, AbstractMemoryStoreImpl<String, Proto<out Type>>()
