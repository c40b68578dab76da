/*
 * Combines state writing, string-keyed ProtocolState reading and Closeable in one store type.
 */
package com.valrenia.platform.storage

import com.valrenia.dpl.lang.ProtocolState
import java.io.Closeable

interface StateStore : StateStoreWriter, StoreReader<String, ProtocolState>, Closeable
