/*
 * Combines proto writing, string-keyed proto reading and Closeable into one store type.
 */
package com.valrenia.platform.storage

import com.valrenia.dpl.lang.Proto
import com.valrenia.dpl.lang.Type
import java.io.Closeable

interface ProtoTypeStore : ProtoTypeStoreWriter, StoreReader<String, Proto<out Type>>, Closeable
